/*
 * Exercises MainActivity's self-update flow under Robolectric: offering a release with
 * enqueueUpdateDownload, reading progress with getUpdateStatus, checking the file with
 * verifyDownloadedUpdate and starting the installer with installDownloadedUpdate. Each test starts
 * from a freshly set-up activity, its DownloadManager, its update SharedPreferences and the bytes
 * of a prepared update package read from disk. The deliver helpers write content at the path the
 * activity recorded, and row reads the shadowed download request by the stored id. Tests assert on
 * log lines under Failures.TAG, stored preferences, request rows and started intents.
 */
package com.pelrorix.instructor;

import static java.util.concurrent.TimeUnit.MILLISECONDS;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.net.Uri;
import android.os.Environment;

import errors.Failures;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

/**
 * The runner gives each test a simulated Android runtime whose system services are in-memory
 * shadows that shadowOf can inspect and change.
 */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String URL = "https://get.acme.example/acme-trainer.apk";

    private MainActivity activity;
    private DownloadManager downloads;
    private SharedPreferences preferences;
    /**
     * Treated as a package of this app with version code 43: delivered with code 43 it passes
     * verification, with 44 it fails the version check.
     */
    private byte[] updateApk;

    @Before
    public void setUp() throws Exception {
        // setup() runs create, start, resume and visible, so the activity is fully running before
        // any test body.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        downloads = activity.getSystemService(DownloadManager.class);
        preferences = activity.getUpdatePreferences();
        // Read relative to the working directory, so the file must exist before tests run or every
        // test fails here.
        updateApk = Files.readAllBytes(Paths.get("target/apks/update.apk"));
    }

    private static String sha256(byte[] content) throws Exception {
        // Gives 64 lower-case hex characters, the form the activity stores even when handed upper
        // case.
        return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256").digest(content));
    }

    private List<String> logs() {
        List<String> messages = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Failures.TAG)) {
            // item.type is the Android log priority: 3 is DEBUG and 6 is ERROR, hence the "3 " and
            // "6 " prefixes in expected lines.
            messages.add(item.type + " " + item.msg);
        }
        return messages;
    }

    private ShadowDownloadManager.ShadowRequest row() {
        // The id defaults to -1 when none was stored; the outer shadowOf exposes the row's URI and
        // destination and lets tests set status and byte counts.
        return shadowOf(shadowOf(downloads).getRequest(preferences.getLong("download_id", -1)));
    }

    /** Offers a release, then puts the content where the system would have downloaded it. */
    private File deliver(byte[] content, long versionCode, String sha256, long size) throws Exception {
        // Enqueueing first makes the activity record download_path; the shadowed DownloadManager
        // fetches nothing, so the file is written there directly.
        activity.enqueueUpdateDownload(URL, "1.4.3", versionCode, sha256, size);
        File file = new File(preferences.getString("download_path", ""));
        Files.write(file.toPath(), content);
        return file;
    }

    private File deliver(byte[] content) throws Exception {
        // Passes the content's own hash and length with code 43, so only the package contents can
        // fail verification.
        return deliver(content, 43, sha256(content), content.length);
    }

    @Test
    public void debugTaskIsPostedOnceAfterTheFirstResumeOfADebuggableBuild() {
        // Drains tasks posted during setUp; that activity is not debuggable, so nothing is logged.
        ShadowLooper.idleMainLooper(5, SECONDS);
        assertEquals(List.of(), logs());

        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).create();
        // Set after create but before resume, since the debug task is posted from onResume.
        controller.get().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
        controller.start().postCreate(null).resume().visible();
        // Nothing at 1100 ms but a line by 1300 ms: the post delay lies between the two.
        ShadowLooper.idleMainLooper(1100, MILLISECONDS);
        assertEquals(List.of(), logs());
        ShadowLooper.idleMainLooper(200, MILLISECONDS);
        assertEquals(List.of("3 Debug task ran."), logs());

        // A second resume posts nothing more, so the task runs once per activity instance.
        controller.pause().resume();
        ShadowLooper.idleMainLooper(5, SECONDS);
        assertEquals(1, logs().size());
    }

    @Test
    public void goodOfferIsEnqueuedAndRecordedAndReplacesTheEarlierDownload() throws Exception {
        String hash = sha256(updateApk);
        // The upper-case hash is accepted and stored lower-case; 504 is only the declared size,
        // since nothing verifies the file here.
        File first = deliver(updateApk, 43, hash.toUpperCase(Locale.ROOT), 504);
        long firstId = preferences.getLong("download_id", -1);

        // The download lands in the app's external Downloads directory under updates, named by
        // version code.
        File expected = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "updates/acme-trainer-43.apk");
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertEquals(Uri.fromFile(expected), row().getDestination());
        assertEquals(Uri.parse(URL), row().getUri());
        // Exactly these seven keys are stored, with download_verified starting false.
        assertEquals(Map.of("download_id", firstId, "download_path", expected.getAbsolutePath(),
                "download_version", "1.4.3", "download_version_code", 43L, "download_sha256", hash,
                "download_expected_size", 504L, "download_verified", false), preferences.getAll());

        // A newer offer removes the earlier request and its file, leaving one download at a time.
        activity.enqueueUpdateDownload(URL, "1.4.4", 44, hash, 504);
        assertNull(shadowOf(downloads).getRequest(firstId));
        assertEquals(1, shadowOf(downloads).getRequestCount());
        assertFalse(first.exists());
        assertEquals("1.4.4", preferences.getString("download_version", null));
    }

    @Test
    public void refusedOffersAreLoggedAndStoreNothing() throws Exception {
        String hash = sha256(updateApk);
        // Code 42 equals the installed code shown by the status defaults, so an equal code is
        // refused as not newer.
        activity.enqueueUpdateDownload(URL, "1.4.2", 42, hash, 504);
        // Still 64 characters, but "g" is not hex, so length alone does not pass the checksum
        // test.
        activity.enqueueUpdateDownload(URL, "1.4.3", 43, hash.substring(1) + "g", 504);
        activity.enqueueUpdateDownload("http://get.acme.example/a.apk", "1.4.3", 43, hash, 504);
        // Both an http scheme and a different host are refused with the same message.
        activity.enqueueUpdateDownload("https://cdn.acme.example/a.apk", "1.4.3", 43, hash, 504);

        assertEquals(List.of("6 This update is not newer than the installed app.",
                "6 The update checksum is invalid.", "6 The update address is not trusted.",
                "6 The update address is not trusted."), logs());
        // A refused offer writes no preferences and enqueues no request.
        assertEquals(Map.of(), preferences.getAll());
        assertEquals(0, shadowOf(downloads).getRequestCount());
    }

    @Test
    public void statusBeforeAnyDownloadHoldsTheDefaultsInOrder() throws Exception {
        Map<?, ?> status = activity.getUpdateStatus();
        // Compared through keySet order, so the status map must iterate in insertion order.
        assertEquals(List.of("installedVersion", "installedVersionCode", "lastCheckedAt", "dismissedVersionCode",
                "downloadVersion", "downloadVersionCode", "downloadSha256", "downloadExpectedSize",
                "downloadStatus", "downloadedBytes", "downloadTotalBytes"), new ArrayList<>(status.keySet()));
        assertEquals(Arrays.asList("1.4.2", 42L, 0L, 0L, "", 0L, "", 0L, "none", 0L, 0L),
                new ArrayList<>(status.values()));
    }

    @Test
    public void statusFollowsTheDownloadRow() throws Exception {
        activity.enqueueUpdateDownload(URL, "1.4.3", 43, sha256(updateApk), 5242880);
        row().setStatus(DownloadManager.STATUS_PENDING);
        // Unknown counts (-1) read as 0 downloaded, and the total falls back to the declared size
        // 5242880.
        row().setBytesSoFar(-1);
        row().setTotalSize(-1);
        Map<?, ?> status = activity.getUpdateStatus();
        assertEquals("pending", status.get("downloadStatus"));
        assertEquals(0L, status.get("downloadedBytes"));
        assertEquals(5242880L, status.get("downloadTotalBytes"));
        assertEquals("1.4.3", status.get("downloadVersion"));

        row().setStatus(DownloadManager.STATUS_RUNNING);
        row().setBytesSoFar(1000);
        row().setTotalSize(5000);
        status = activity.getUpdateStatus();
        assertEquals(List.of("running", 1000L, 5000L), List.of(status.get("downloadStatus"),
                status.get("downloadedBytes"), status.get("downloadTotalBytes")));
        row().setStatus(DownloadManager.STATUS_PAUSED);
        assertEquals("paused", activity.getUpdateStatus().get("downloadStatus"));

        row().setStatus(DownloadManager.STATUS_FAILED);
        status = activity.getUpdateStatus();
        assertEquals("failed", status.get("downloadStatus"));
        // downloadError is absent from the default keys; it appears with a failed status.
        assertEquals("The update download failed. Please try again.", status.get("downloadError"));

        // Once the row is gone the stored id matches nothing, which reads as failed with its own
        // message.
        downloads.remove(preferences.getLong("download_id", -1));
        status = activity.getUpdateStatus();
        assertEquals("failed", status.get("downloadStatus"));
        assertEquals("The system can no longer find this download.", status.get("downloadError"));
    }

    @Test
    public void goodDownloadIsVerifiedOnceAndReadsAsDownloaded() throws Exception {
        activity.enqueueUpdateDownload(URL, "1.4.3", 43, sha256(updateApk), updateApk.length);
        // verifyDownloadedUpdate returns null on success and an error message otherwise; here the
        // file is not yet written.
        assertEquals("The downloaded update file is missing.", activity.verifyDownloadedUpdate());

        File file = deliver(updateApk);
        // Reading the status of a successful row runs verification and records download_verified.
        row().setStatus(DownloadManager.STATUS_SUCCESSFUL);
        assertEquals("downloaded", activity.getUpdateStatus().get("downloadStatus"));
        assertTrue(preferences.getBoolean("download_verified", false));

        Files.write(file.toPath(), new byte[] {1});
        assertNull(activity.verifyDownloadedUpdate());
    }

    private void verifyRefusesAndDeletes(String message, File file) throws Exception {
        assertEquals(message, activity.verifyDownloadedUpdate());
        assertFalse(file.exists());
    }

    @Test
    public void badDownloadsAreRefusedAndDeletedButAnUnreadableOneIsKept() throws Exception {
        String hash = sha256(updateApk);
        byte[] otherApk = Files.readAllBytes(Paths.get("target/apks/other.apk"));
        // Each case fails one check in turn (size, hash, package, version code) and its file is
        // deleted.
        verifyRefusesAndDeletes("The downloaded update has an unexpected size.",
                deliver(updateApk, 43, hash, updateApk.length + 1));
        verifyRefusesAndDeletes("The downloaded update failed its security check.",
                deliver(updateApk, 43, sha256(otherApk), updateApk.length));
        // The other package carries its own hash and length, so it passes size and hash and fails
        // on the package.
        verifyRefusesAndDeletes("The downloaded file belongs to another app.", deliver(otherApk));
        verifyRefusesAndDeletes("The downloaded app version does not match the release manifest.",
                deliver(updateApk, 44, hash, updateApk.length));

        byte[] notApk = "not an apk".getBytes();
        // Passes size and hash but cannot be read as a package; status reports failed and the file
        // is kept.
        File file = deliver(notApk, 45, sha256(notApk), notApk.length);
        row().setStatus(DownloadManager.STATUS_SUCCESSFUL);
        Map<?, ?> status = activity.getUpdateStatus();
        assertEquals("failed", status.get("downloadStatus"));
        assertEquals("Android could not read the downloaded update.", status.get("downloadError"));
        assertTrue(file.exists());
    }

    @Test
    public void installNeedsAVerifiedFileAndThePermissionThenLaunchesTheInstaller() throws Exception {
        // A refused install returns null, starts nothing and logs through failInstall.
        assertNull(activity.installDownloadedUpdate());
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertEquals(List.of("6 The update was not installed: The downloaded update file is missing."), logs());

        File file = deliver(updateApk);
        // With a valid file but no install permission, the settings screen for this package opens
        // and the result is "permission_required".
        assertEquals("permission_required", activity.installDownloadedUpdate());
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals("android.settings.MANAGE_UNKNOWN_APP_SOURCES", settings.getAction());
        assertEquals(Uri.parse("package:com.pelrorix.instructor"), settings.getData());

        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);
        assertEquals("launched", activity.installDownloadedUpdate());
        Intent install = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        // The content URI joins the provider authority, the root name updates and the file name.
        assertEquals(Uri.parse("content://com.pelrorix.instructor.updates/updates/acme-trainer-43.apk"), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());
        // Read permission is granted to the installer, which starts in a new task.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_ACTIVITY_NEW_TASK, install.getFlags());

        Files.write(file.toPath(), new byte[] {1});
        // Install re-checks the file, so the one-byte file fails on size.
        assertNull(activity.installDownloadedUpdate());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Index 1 because the missing-file refusal was logged first.
        assertEquals("6 The update was not installed: The downloaded update has an unexpected size.", logs().get(1));
    }

    @Test
    public void installRefusesAFileOutsideTheConfiguredRoots() throws Exception {
        // The cache directory is outside every configured root, which covers only
        // external-files-path entries.
        File outside = new File(activity.getCacheDir(), "acme-trainer-43.apk");
        Files.write(outside.toPath(), updateApk);
        preferences.edit().putString("download_path", outside.getPath()).putString("download_sha256", sha256(updateApk))
                .putLong("download_version_code", 43).commit();
        shadowOf(activity.getPackageManager()).setCanRequestPackageInstalls(true);

        assertNull(activity.installDownloadedUpdate());
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Building the content URI fails with this message, so the installer never starts.
        assertEquals(List.of("6 Failed to find configured root that contains " + outside.getCanonicalPath()), logs());
    }
}
