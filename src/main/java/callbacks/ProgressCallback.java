package callbacks;

/** Receives percent progress of a long transfer. */
public interface ProgressCallback {
    void onProgress(Integer percent);
}
