/*
 * Robolectric tests of the update check started from drawer item 1. The test points the
 * "pref_update_url" preference at a local file, and the reply is read on the test thread. The
 * reply leads either to a download prompt, then a DownloadManager request and, after the
 * completion broadcast, an install prompt, or to one of three toasts. Each test gets a freshly
 * started MainActivity, so first-run dialogs are showing too, and every dialog is found by its
 * message rather than by position.
 */
package com.prirolor.callblocker.main;

import static com.prirolor.callblocker.main.StartTest.dialogWithMessage;
import static com.prirolor.callblocker.main.StartTest.press;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DownloadManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;

import androidx.appcompat.app.AlertDialog;

import com.prirolor.callblocker.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {

    private MainActivity activity;

    @Before
    public void start() {
        // The update check runs at once on the test's thread; its result comes back on the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        activity = StartTest.start();
    }

    private void checkForUpdate(String reply) throws Exception {
        File file = new File("stubs/update-server/latest.json");
        if (reply != null) {
            // Any given body, even non-JSON, is written to a temporary file so it is served
            // exactly as given.
            file = File.createTempFile("reply", ".json");
            Files.write(file.toPath(), reply.getBytes("UTF-8"));
        }
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putString("pref_update_url", file.toURI().toString()).commit();
        DrawerTest.openDrawerItem(activity, 1);
        // If the prompt is not showing after opening the drawer item, dialogWithMessage returns
        // null and press throws NullPointerException.
        press(dialogWithMessage(activity.getString(R.string.prompt_check_for_new_version)), DialogInterface.BUTTON_POSITIVE);
    }

    private AlertDialog downloadDialog() {
        String message = StartTest.latestMessage();
        // Passing the message as the assertion text makes a failure print what the dialog actually
        // said.
        assertTrue(message, message.contains("1.0 beta 4?") && message.contains("2.1 MB"));
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    @Test
    public void newerVersionIsDownloadedAndOfferedForInstall() throws Exception {
        // With storage already granted, confirming the download enqueues it straight away without
        // a permission request.
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        checkForUpdate(null);
        press(downloadDialog(), DialogInterface.BUTTON_POSITIVE);

        DownloadManager downloads = activity.getSystemService(DownloadManager.class);
        assertEquals(1, shadowOf(downloads).getRequestCount());
        DownloadManager.Request request = shadowOf(downloads).getRequest(0);
        // The URI comes from the reply, and the title is built as "Call Blocker " plus the version
        // name plus ".apk".
        assertEquals("http://127.0.0.1:8080/call-blocker.apk", shadowOf(request).getUri().toString());
        assertEquals("Call Blocker 1.0 beta 4.apk", shadowOf(request).getTitle().toString());

        // The completion broadcast is delivered through the main looper, so idling is needed
        // before the install prompt can be found.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        press(dialogWithMessage(activity.getString(R.string.prompt_install_new_version)), DialogInterface.BUTTON_POSITIVE);
        // The install request is recorded, not launched: a VIEW intent with the APK MIME type
        // pointing into the Download folder.
        Intent install = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertTrue(install.getData().getPath().endsWith("/Download/Call Blocker 1.0 beta 4.apk"));
        // The receiver is gone once its download is done.
        int shown = ShadowDialog.getShownDialogs().size();
        // If the receiver were still registered, this second broadcast would open another install
        // prompt and the count would grow.
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void deniedStorageShowsItsAlert() throws Exception {
        // With storage denied, confirming the download has to request the permission instead of
        // enqueuing.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        checkForUpdate(null);
        press(downloadDialog(), DialogInterface.BUTTON_POSITIVE);
        assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
                shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // A denial for request code 5 must raise the storage alert, and nothing may reach
        // DownloadManager.
        activity.onRequestPermissionsResult(5, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[] {PackageManager.PERMISSION_DENIED});
        assertNotNull(dialogWithMessage(activity.getString(R.string.permission_write_external_storage_needed)));
        assertEquals(0, shadowOf(activity.getSystemService(DownloadManager.class)).getRequestCount());
    }

    @Test
    public void oldVersionBadReplyAndNoNetworkEachGetTheirToast() throws Exception {
        // A well-formed reply that names the installed version 1.0 beta 3 gives the no-new-version
        // toast.
        checkForUpdate("{\"call_blocker\": {\"version_code\": 4, \"version_name\": \"1.0 beta 3\","
                + " \"download_size\": \"2 MB\", \"app_url\": \"http://127.0.0.1/a.apk\"}}");
        assertEquals(activity.getString(R.string.no_new_version), ShadowToast.getTextOfLatestToast());

        // A body that is not JSON gives the error-page toast rather than a crash.
        checkForUpdate("<html>not found</html>");
        assertEquals(activity.getString(R.string.error_page), ShadowToast.getTextOfLatestToast());

        // Only mobile data is on, and updates are to come over Wi-Fi.
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("pref_only_on_wifi", true).commit();
        // The default reply file is valid, so the no-internet toast proves the check stopped at
        // the network test.
        checkForUpdate(null);
        assertEquals(activity.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());

        // Without the reset, the no-internet toast left from the previous check would satisfy the
        // next assertion even if no toast were shown.
        ShadowToast.reset();
        PreferenceManager.getDefaultSharedPreferences(activity).edit().putBoolean("pref_only_on_wifi", false).commit();
        // A null active network means no connection at all, which also has to give the no-internet
        // toast.
        shadowOf(activity.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        checkForUpdate(null);
        assertEquals(activity.getString(R.string.no_internet), ShadowToast.getTextOfLatestToast());
    }
}
