package app.peldator.kidwrite;

import static app.peldator.kidwrite.PageShadow.bridge;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.job.JobInfo;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInstaller;
import android.net.Uri;
import android.os.Looper;
import android.os.PersistableBundle;
import android.os.Process;

import app.speech.AppUtils;
import stubs.SpeechServer;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowJobService;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    private final Context app = RuntimeEnvironment.getApplication();
    private final byte[] apk = "PK\3\4 new version".getBytes();
    private SpeechServer server;

    @Before
    public void startServer() throws Exception {
        Path file = Files.createTempFile("app", ".apk");
        Files.write(file, apk);
        server = SpeechServer.start(0, file, 2, "1.1");
        System.setProperty("kidwrite.server", server.base());
        AppUtils.updateUrl = null;
    }

    @After
    public void stopServer() {
        server.stop();
        System.clearProperty("kidwrite.server");
    }

    private static void importance(int importance) {
        ActivityManager.RunningAppProcessInfo info = new ActivityManager.RunningAppProcessInfo();
        info.pid = Process.myPid();
        info.importance = importance;
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(ActivityManager.class)).setProcesses(List.of(info));
    }

    private static MainActivity pageLoaded() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main.web).getWebViewClient().onPageFinished(main.web, "file:///android_asset/web/index.html");
        PageShadow.settle();
        return main;
    }

    /** The APK was downloaded and handed to a committed installer session that reports to InstallReceiver. */
    private void assertInstalled() throws Exception {
        assertArrayEquals(apk, Files.readAllBytes(new File(app.getCacheDir(), "update.apk").toPath()));
        PackageInstaller installer = app.getPackageManager().getPackageInstaller();
        List<PackageInstaller.SessionInfo> sessions = installer.getAllSessions();
        assertEquals(1, sessions.size());
        shadowOf(installer).setSessionSucceeds(sessions.get(0).getSessionId());
        Intent status = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(InstallReceiver.class.getName(), status.getComponent().getClassName());
    }

    @Test
    public void checkAfterThePageLoads() {
        assertEquals(List.of("update=1.1"), PageShadow.voices(pageLoaded()));
        assertEquals(server.base() + "/app.apk", AppUtils.updateUrl);
    }

    @Test
    public void checkIgnoresTheSameVersionAndNoServer() throws Exception {
        server.stop();
        server = SpeechServer.start(0, server.apk, 1, "1.0");
        System.setProperty("kidwrite.server", server.base());
        assertEquals(List.of(), PageShadow.voices(pageLoaded()));
        server.stop();
        assertEquals(List.of(), PageShadow.voices(pageLoaded()));
        assertNull(AppUtils.updateUrl);
    }

    @Test
    public void installFromThePage() throws Exception {
        MainActivity main = pageLoaded();
        bridge(main).installUpdate();
        PageShadow.settle();
        assertEquals(List.of("update=1.1", "updating=100"), PageShadow.voices(main));
        assertInstalled();

        AppUtils.updateUrl = server.base() + "/gone.apk";
        bridge(main).installUpdate();
        PageShadow.settle();
        assertEquals("update=error:HTTP 404", PageShadow.voices(main).get(2));
    }

    @Test
    public void installReceiverBranches() throws Exception {
        Intent confirm = new Intent("android.content.pm.action.CONFIRM_INSTALL");
        Intent pending = new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_PENDING_USER_ACTION)
                .putExtra(Intent.EXTRA_INTENT, confirm);
        importance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
        new InstallReceiver().onReceive(app, new Intent().putExtra(PackageInstaller.EXTRA_STATUS, PackageInstaller.STATUS_SUCCESS));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        new InstallReceiver().onReceive(app, pending);
        assertEquals(confirm, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

        // No confirm screen: the VIEW fallback through the app's provider, which serves the file.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Uri content = Uri.parse("content://app.peldator.kidwrite.updateapk/update.apk");
        Intent view = new Intent(Intent.ACTION_VIEW).setDataAndType(content, "application/vnd.android.package-archive");
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(view, new android.content.pm.ResolveInfo());
        new InstallReceiver().onReceive(app, pending);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
        Files.write(new File(app.getCacheDir(), "update.apk").toPath(), apk);
        new InstallReceiver().onReceive(app, pending);
        assertEquals(content, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getData());
        try (InputStream in = app.getContentResolver().openInputStream(content)) {
            assertArrayEquals(apk, in.readAllBytes());
        }

        importance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE);
        new InstallReceiver().onReceive(app, pending);
        assertEquals(1, app.getSharedPreferences("self_update", 0).getLong("needs_tap_at", 0));
    }

    @Test
    public void backgroundUpdate() throws Exception {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppUtils.updateUrl = server.base() + "/app.apk";
        importance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        JobInfo job = app.getSystemService(JobScheduler.class).getPendingJob(UpdateJob.JOB_ID);
        assertEquals(server.base() + "/app.apk", job.getExtras().getString("url"));
        assertNull(AppUtils.updateUrl);

        UpdateJob service = Robolectric.buildService(UpdateJob.class).create().get();
        assertTrue(service.onStartJob(params(job.getExtras())));
        PageShadow.settle();
        assertTrue(shadowOf(service).getIsJobFinished());
        assertFalse(shadowOf(service).getIsRescheduleNeeded());
        assertInstalled();
    }

    private static JobParameters params(PersistableBundle extras) {
        return new JobParameters(null, null, UpdateJob.JOB_ID, extras, null, null, 0, false, false, false, null, null, null);
    }

    @Test
    public void backgroundBranches() {
        // A rotation, and an app still visible, schedule nothing.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        AppUtils.updateUrl = server.base() + "/app.apk";
        importance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        controller.recreate();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(app.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());
        importance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_VISIBLE);
        controller.pause().stop();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(app.getSystemService(JobScheduler.class).getAllPendingJobs().isEmpty());

        UpdateJob service = Robolectric.buildService(UpdateJob.class).create().get();
        assertFalse(service.onStartJob(params(new PersistableBundle())));
        PersistableBundle extras = new PersistableBundle();
        extras.putString("url", AppUtils.updateUrl);
        assertTrue(service.onStartJob(params(extras)));
        PageShadow.settle();
        ShadowJobService job = shadowOf(service);
        assertTrue(job.getIsJobFinished() && job.getIsRescheduleNeeded());
        assertFalse(new File(app.getCacheDir(), "update.apk").exists());
    }
}
