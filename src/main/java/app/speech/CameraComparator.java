/*
 * Orders camera ids so back-facing lenses come before any other lens, by reading each id's
 * LENS_FACING from the activity's CameraManager. The comparison never distinguishes two cameras on
 * the same side. A CameraAccessException from the lookup escapes unchecked and aborts the sort.
 */
package app.speech;

import android.hardware.camera2.CameraCharacteristics;

import app.peldator.kidwrite.RecordActivity;

import java.util.Comparator;

public final class CameraComparator implements Comparator {
    @Override
    public final int compare(Object cameraId2, Object cameraId1) {
        try {
            String s = (String) cameraId2;
            CameraCharacteristics characteristics2 = this.activity.getCameraManager().getCameraCharacteristics(s);
            CameraCharacteristics.Key<Integer> key = CameraCharacteristics.LENS_FACING;
            Integer num = characteristics2.get(key);

            // true when the lens is not back-facing, so back cameras sort first
            Boolean notBack2 = num == null || num.intValue() != 1;
            String cameraId1Str = (String) cameraId1;
            CameraCharacteristics characteristics1 = this.activity.getCameraManager().getCameraCharacteristics(cameraId1Str);
            Integer num2 = characteristics1.get(key);
            Boolean notBack1 = num2 == null || num2.intValue() != 1;

            // Boolean.compareTo ranks false before true, so back (false) against front (true)
            // gives -1 and puts the back camera first. Equal flags return 0, so same-facing
            // cameras keep their relative order under a stable sort. Autoboxing yields the cached
            // Boolean.TRUE or FALSE, so != compares the values here.
            return notBack2 != notBack1 ? notBack2.compareTo(notBack1) : 0;
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }

    public final RecordActivity activity;

    public CameraComparator(RecordActivity recordActivity) {
        this.activity = recordActivity;
    }

    // Rethrows checked exceptions (such as CameraAccessException) without declaring them
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
