/*
 * Runs a self-update flow for this app. enqueueUpdateDownload checks an offered release's version
 * code, checksum format and address, then hands the download to the system DownloadManager and
 * records its id, path, version and expected hash in private SharedPreferences. getUpdateStatus
 * combines those preferences with the live download row into an ordered status map.
 * verifyDownloadedUpdate checks the finished file's size, SHA-256, package name and version code,
 * and caches success in a flag. installDownloadedUpdate needs a full, passing verification, then
 * builds a content URI for the file and launches the system installer; the methods share state only
 * through getUpdatePreferences, so a download must be enqueued before the others find anything.
 */
package com.pelrorix.instructor;

import android.app.DownloadManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.FileProvider;

import base.BaseActivity;

import checks.Equality;

import compat.PackageFlags;

import data.KeyValue;

import debug.DebugRunnable;

import errors.Failures;

import files.FileErrors;

import hex.ByteFormatter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Pattern;

import provider.PathStrategy;

import support.ArrayStrings;
import support.MapCapacity;
import support.Utils;

public final class MainActivity extends BaseActivity {
    public static final int DEFAULT_STATE = 0;

    public final String updateCachePath = "com.pelrorix.instructor/app_updates";
    /**
     * Set once in onResume so the delayed debug task is posted at most once for this activity
     * instance.
     */
    public boolean updateCheckScheduled;

    public MainActivity() {
        super();
    }

    /**
     * Returns "launched" when the installer was started, "permission_required" when the user was
     * sent to the unknown-sources settings screen, or null after reporting a failure through
     * Failures.
     */
    public final String installDownloadedUpdate() throws IOException, NoSuchAlgorithmException {
        // Verification runs first, with the cached flag cleared, so that an unverified or altered
        // file never reaches the installer; a non-null value is the user-facing reason.
        this.getUpdatePreferences().edit().putBoolean("download_verified", false).apply();
        String errorMessage = this.verifyDownloadedUpdate();
        String message;
        if (errorMessage != null) {
            Failures.failInstall(errorMessage);
            return null;
        } else {
            // On API 26 and later, installing needs this app's unknown-sources permission; without
            // it the settings screen for this package opens and the method returns, so the caller
            // can retry after the user grants it.
            if (Build.VERSION.SDK_INT >= 26 && !this.getPackageManager().canRequestPackageInstalls()) {
                this.startActivity(new Intent(
                        "android.settings.MANAGE_UNKNOWN_APP_SOURCES",
                        Uri.parse("package:" + this.getPackageName())
                ));
                return "permission_required";
            } else {
                // The path written by enqueueUpdateDownload; verification has already confirmed
                // that a regular file exists there.
                String path = this.getUpdatePreferences().getString("download_path", "");
                File apkFile = new File(path != null ? path : "");
                // The authority is the package name plus ".updates"; the returned strategy
                // supplies the configured roots and the authority used to build the URI below.
                PathStrategy pathStrategy = FileProvider.getPathStrategy(this, this.getPackageName() + ".updates", 0);
                String canonicalPath;
                try {
                    // The canonical form resolves links and ".." segments so that the prefix test
                    // against the roots compares real locations.
                    canonicalPath = apkFile.getCanonicalPath();
                } catch (IOException e) {
                    FileErrors.fail(apkFile, "Failed to resolve canonical path for ");
                    message = null;
                    return message;
                }
                // Pick the most specific configured root that contains the file.
                Iterator rootIterator = pathStrategy.roots.entrySet().iterator();
                Map.Entry matchedRoot = null;
                while (rootIterator.hasNext()) {
                    Map.Entry root = (Map.Entry) rootIterator.next();
                    String canonicalRootPath = ((File) root.getValue()).getPath();
                    String trimmedFilePath = FileProvider.removeTrailingSlash(canonicalPath);
                    String trimmedRootPath = FileProvider.removeTrailingSlash(canonicalRootPath);
                    // A root matches when it equals the file path or is a parent directory, and
                    // appending "/" stops a root "/a/up" from matching "/a/updates/x.apk". Among
                    // matches the longest root path wins, so "/d/files/updates" beats "/d/files".
                    if ((trimmedFilePath.equals(trimmedRootPath) || trimmedFilePath.startsWith(trimmedRootPath.concat("/"))) && (matchedRoot == null || canonicalRootPath.length() > ((File) matchedRoot.getValue()).getPath().length())) {
                        matchedRoot = root;
                    }
                }

                if (matchedRoot != null) {
                    // Strips the root prefix and its separator: root "/x/dl" and file
                    // "/x/dl/updates/a.apk" give "updates/a.apk"; a root already ending in "/" has
                    // no separator to skip.
                    String rootPath = ((File) matchedRoot.getValue()).getPath();
                    String relativePath;
                    if (rootPath.endsWith("/")) {
                        relativePath = canonicalPath.substring(rootPath.length());
                    } else {
                        relativePath = canonicalPath.substring(rootPath.length() + 1);
                    }

                    // The root's name is fully encoded, while the relative part keeps "/"
                    // unescaped, so root name "dl" and "updates/a.apk" give the path
                    // "dl/updates/a.apk".
                    String encodedPath = Uri.encode((String) matchedRoot.getKey()) + "/" + Uri.encode(relativePath, "/");
                    Uri uri = new Uri.Builder()
                            .scheme("content")
                            .authority(pathStrategy.authority)
                            .encodedPath(encodedPath)
                            .build();
                    Intent installIntent = new Intent("android.intent.action.VIEW");
                    installIntent.setDataAndType(uri, "application/vnd.android.package-archive");
                    // The read grant lets the installer read the content URI.
                    installIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    installIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    this.startActivity(installIntent);
                    message = "launched";
                    return message;
                }

                // Reached only when no configured root contains the file, so no content URI can be
                // built.
                Failures.fail("Failed to find configured root that contains " + canonicalPath);
                message = null;
                return message;
            }
        }
    }

    /**
     * API 33 and later use the flags overload supplied by PackageFlags; older releases pass plain
     * 0.
     */
    public final PackageInfo getInstalledPackageInfo() throws PackageManager.NameNotFoundException {
        return Build.VERSION.SDK_INT >= 33
                ? (PackageInfo) this.getPackageManager().getPackageInfo(this.getPackageName(), PackageFlags.defaultFlags())
                : (PackageInfo) this.getPackageManager().getPackageInfo(this.getPackageName(), 0);
    }

    /**
     * Each failed check reports through Failures and returns without touching stored state; only
     * after every check passes is the previous download discarded and replaced.
     */
    public final void enqueueUpdateDownload(final String downloadUrl, final String latestVersion, final long latestVersionCode, final String sha256, final long expectedSize) throws PackageManager.NameNotFoundException {
        PackageInfo packageInfoObject = this.getInstalledPackageInfo();
        long installedVersionCode;
        // getLongVersionCode exists from API 28; earlier releases only have the int versionCode.
        if (Build.VERSION.SDK_INT >= 28) {
            installedVersionCode = ((PackageInfo) packageInfoObject).getLongVersionCode();
        } else {
            installedVersionCode = (long) ((PackageInfo) packageInfoObject).versionCode;
        }
        // An equal or lower code is refused, e.g. installed 42 and offered 42 fails.
        if (latestVersionCode <= installedVersionCode) {
            Failures.fail("This update is not newer than the installed app.");
        } else {
            // Exactly 64 hex characters in either case, the length of a SHA-256 hex digest; it is
            // lowercased before being stored.
            if (!Pattern.compile("^[a-fA-F0-9]{64}$").matcher(sha256).matches()) {
                Failures.fail("The update checksum is invalid.");
            } else {
                Uri uri = Uri.parse(downloadUrl);
                Collection trustedHosts = Utils.collectionOf(new String[] { "get.acme.example", "acme.example" });
                // The scheme must be exactly "https" and the host one of the two listed names; a
                // missing scheme or host fails, and unlisted subdomains are refused.
                if (!Equality.areEqual(uri.getScheme(), "https") || !trustedHosts.contains(uri.getHost())) {
                    Failures.fail("The update address is not trusted.");
                } else {
                    DownloadManager downloadManager = (DownloadManager) this.getSystemService(DownloadManager.class);
                    SharedPreferences preferences = this.getUpdatePreferences();
                    // App-specific external storage; null when that storage is unavailable.
                    File externalDownloadsDir = this.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
                    if (externalDownloadsDir == null) {
                        Failures.fail("External app storage is unavailable.");
                    } else {
                        File updateDir = new File(externalDownloadsDir, "updates");
                        if (!updateDir.exists() && !updateDir.mkdirs()) {
                            Failures.fail("The update folder could not be created.");
                        } else {
                            // Only one download is tracked: any earlier one (-1 means none) is
                            // cancelled and its file deleted, so stale packages do not pile up and
                            // the status never reads an old id.
                            long previousId = preferences.getLong("download_id", -1L);
                            if (previousId >= 0L) {
                                downloadManager.remove(previousId);
                            }

                            String previousPath = preferences.getString("download_path", null);
                            if (previousPath != null) {
                                new File(previousPath).delete();
                            }

                            // The name carries the version code, giving each release its own file;
                            // a leftover file of the same name is removed so the download starts
                            // from an empty destination.
                            File destinationFile = new File(updateDir, "acme-trainer-" + latestVersionCode + ".apk");
                            if (destinationFile.exists()) {
                                destinationFile.delete();
                            }

                            // Roaming downloads are disallowed, and visibility 1 keeps the
                            // notification shown while running and after completion.
                            DownloadManager.Request request = new DownloadManager.Request(uri)
                                    .setTitle("Acme Trainer ".concat(latestVersion))
                                    .setDescription("Downloading app update")
                                    .setMimeType("application/vnd.android.package-archive")
                                    .setAllowedOverRoaming(false)
                                    .setNotificationVisibility(1)
                                    .setDestinationUri(Uri.fromFile(destinationFile));
                            long downloadId = downloadManager.enqueue(request);
                            // Records the state that getUpdateStatus and verifyDownloadedUpdate
                            // read later; apply writes asynchronously.
                            SharedPreferences.Editor editor = preferences.edit().putLong("download_id", downloadId)
                                    .putString("download_path", destinationFile.getAbsolutePath())
                                    .putString("download_version", latestVersion)
                                    .putLong("download_version_code", latestVersionCode);
                            String lowerSha256 = sha256.toLowerCase(Locale.ROOT);
                            // Resetting the verified flag to false forces a full check of the new
                            // file instead of reusing an earlier result.
                            editor.putString("download_sha256", lowerSha256)
                                    .putLong("download_expected_size", expectedSize)
                                    .putBoolean("download_verified", false)
                                    .apply();
                        }
                    }
                }
            }
        }
    }

    public final SharedPreferences getUpdatePreferences() {
        // Mode 0 is MODE_PRIVATE; every update key used in this class lives in this one file.
        return this.getSharedPreferences("pelrorix_instructor_updates", 0);
    }

    @Override
    public final void onResume() {
        super.onResume();
        // Only for debuggable builds (ApplicationInfo.FLAG_DEBUGGABLE).
        if (!this.updateCheckScheduled && (this.getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0) {
            this.updateCheckScheduled = true;
            // Posting to the decor view runs the task on the main thread about 1.2 seconds later.
            this.getWindow().getDecorView().postDelayed(new DebugRunnable(), 1200L);
        }
    }

    /**
     * Fills every key with a default in a fixed insertion order, then overwrites the progress and
     * status fields from DownloadManager when a download id is recorded.
     */
    public final LinkedHashMap getUpdateStatus() throws PackageManager.NameNotFoundException, IOException, NoSuchAlgorithmException {
        Long downloadedBytes = 0L;
        PackageInfo packageInfo = this.getInstalledPackageInfo();
        SharedPreferences sharedPreferences = this.getUpdatePreferences();
        String downloadVersion = sharedPreferences.getString("download_version", "");
        String downloadSha256 = sharedPreferences.getString("download_sha256", "");
        // Defaults are status "none" and zero for both byte counts; "downloadError" is added only
        // when a failure is found.
        KeyValue[] map = new KeyValue[]{
                new KeyValue("installedVersion", packageInfo.versionName == null ? "" : packageInfo.versionName),
                new KeyValue("installedVersionCode", Build.VERSION.SDK_INT >= 28 ? packageInfo.getLongVersionCode() : (long) packageInfo.versionCode),
                new KeyValue("lastCheckedAt", sharedPreferences.getLong("last_checked_at", 0L)),
                new KeyValue("dismissedVersionCode", sharedPreferences.getLong("dismissed_version_code", 0L)),
                new KeyValue("downloadVersion", downloadVersion == null ? "" : downloadVersion),
                new KeyValue("downloadVersionCode", sharedPreferences.getLong("download_version_code", 0L)),
                new KeyValue("downloadSha256", downloadSha256 == null ? "" : downloadSha256),
                new KeyValue("downloadExpectedSize", sharedPreferences.getLong("download_expected_size", 0L)),
                new KeyValue("downloadStatus", "none"),
                new KeyValue("downloadedBytes", downloadedBytes),
                new KeyValue("downloadTotalBytes", downloadedBytes)
        };
        // The initial capacity is derived from the entry count.
        LinkedHashMap status = new LinkedHashMap(MapCapacity.forSize(map.length));
        for (int i = 0; i < map.length; i++) {
            KeyValue entry = map[i];
            status.put(entry.key, entry.value);
        }
        long downloadId = sharedPreferences.getLong("download_id", -1L);
        if (downloadId >= 0L) {
            DownloadManager downloadManager = (DownloadManager) this.getSystemService(DownloadManager.class);
            DownloadManager.Query query = new DownloadManager.Query().setFilterById(downloadId);
            Cursor cursor = downloadManager.query(query);
            if (cursor != null) {
                try {
                    if (cursor.moveToFirst()) {
                        int downloadStatus = cursor.getInt(cursor.getColumnIndexOrThrow("status"));
                        long bytesSoFar = cursor.getLong(cursor.getColumnIndexOrThrow("bytes_so_far"));
                        long totalBytes = cursor.getLong(cursor.getColumnIndexOrThrow("total_size"));
                        // A negative byte count is clamped to 0, and a total that is still unknown
                        // (0 or less) falls back to the release's expected size, e.g. total -1 and
                        // expected 5242880 give 5242880.
                        status.put("downloadedBytes", bytesSoFar < 0L ? 0L : bytesSoFar);
                        status.put("downloadTotalBytes", totalBytes > 0L ? totalBytes : sharedPreferences.getLong("download_expected_size", 0L));
                        // The codes are DownloadManager's pending, running, paused, successful and
                        // failed statuses; any other value leaves "none".
                        switch (downloadStatus) {
                            case DownloadManager.STATUS_PENDING:
                                status.put("downloadStatus", "pending");
                                break;
                            case DownloadManager.STATUS_RUNNING:
                                status.put("downloadStatus", "running");
                                break;
                            case DownloadManager.STATUS_PAUSED:
                                status.put("downloadStatus", "paused");
                                break;
                            case DownloadManager.STATUS_SUCCESSFUL:
                                // A completed download still has to pass verification, which may
                                // delete the file; a failed check is shown as "failed" with its
                                // reason.
                                String downloadError = this.verifyDownloadedUpdate();
                                if (downloadError == null) {
                                    status.put("downloadStatus", "downloaded");
                                } else {
                                    status.put("downloadStatus", "failed");
                                    status.put("downloadError", downloadError);
                                }
                                break;
                            case DownloadManager.STATUS_FAILED:
                                status.put("downloadStatus", "failed");
                                status.put("downloadError", "The update download failed. Please try again.");
                                break;
                        }
                    } else {
                        // An empty cursor means the system no longer has a row for this id.
                        status.put("downloadStatus", "failed");
                        status.put("downloadError", "The system can no longer find this download.");
                    }
                } catch (Throwable failure) {
                    // Closes the cursor while keeping the original failure, then rethrows it; the
                    // normal path closes it below.
                    Utils.closeWith(cursor, failure);
                    throw failure;
                }
                cursor.close();
            }
        }

        return status;
    }

    /**
     * Returns null when the file passes, otherwise a user-facing message; every failed content
     * check except an unreadable archive deletes the file, so it has to be downloaded again.
     */
    public final String verifyDownloadedUpdate() throws IOException, NoSuchAlgorithmException {
        SharedPreferences preferences = this.getUpdatePreferences();
        String path = preferences.getString("download_path", "");
        File file = new File(path != null ? path : "");
        if (!file.isFile()) {
            return "The downloaded update file is missing.";
        } else if (preferences.getBoolean("download_verified", false)) {
            return null;
        } else {
            long expectedSize = preferences.getLong("download_expected_size", 0L);
            // A stored size of 0 or less disables the size check.
            if (expectedSize > 0L && file.length() != expectedSize) {
                file.delete();
                return "The downloaded update has an unexpected size.";
            } else {
                String storedSha256 = preferences.getString("download_sha256", "");
                if (storedSha256 == null) {
                    storedSha256 = "";
                }
                MessageDigest digest = MessageDigest.getInstance("SHA-256");
                FileInputStream stream = new FileInputStream(file);
                try {
                    // Reads in 8 KiB chunks so a large package is never held in memory at once.
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = stream.read(buffer)) > 0) {
                        digest.update(buffer, 0, read);
                    }
                } catch (Throwable failure) {
                    Utils.closeWith(stream, failure);
                    throw failure;
                }
                stream.close();

                PackageInfo packageInfo;
                // The digest bytes are joined with no separator through ByteFormatter and compared
                // ignoring case against the stored hash.
                if (!ArrayStrings.join(digest.digest(), "", new ByteFormatter(), 30).equalsIgnoreCase(storedSha256)) {
                    file.delete();
                    return "The downloaded update failed its security check.";
                } else {
                    if (Build.VERSION.SDK_INT >= 33) {
                        packageInfo = this.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), PackageFlags.defaultFlags());
                    } else {
                        packageInfo = this.getPackageManager().getPackageArchiveInfo(file.getAbsolutePath(), 0);
                    }

                    // This case returns without deleting the file.
                    if (packageInfo == null) {
                        return "Android could not read the downloaded update.";
                    } else if (!Equality.areEqual(packageInfo.packageName, this.getPackageName())) {
                        file.delete();
                        return "The downloaded file belongs to another app.";
                    } else {
                        long expectedVersionCode = preferences.getLong("download_version_code", 0L);
                        long archiveVersionCode;
                        if (Build.VERSION.SDK_INT >= 28) {
                            archiveVersionCode = packageInfo.getLongVersionCode();
                        } else {
                            archiveVersionCode = (long) packageInfo.versionCode;
                        }

                        // The package must carry exactly the version code given when the download
                        // was enqueued, so a different build served under the same address is
                        // rejected.
                        if (archiveVersionCode != expectedVersionCode) {
                            file.delete();
                            return "The downloaded app version does not match the release manifest.";
                        } else {
                            // Caches success so later calls return at once until the next enqueue
                            // or install resets the flag.
                            preferences.edit().putBoolean("download_verified", true).apply();
                            return null;
                        }
                    }
                }
            }
        }
    }
}
