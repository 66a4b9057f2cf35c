/*
 * Downloads a file into the public Downloads folder using the system DownloadManager, then offers
 * to install it. downloadFile enqueues the request and registers a one-off receiver for
 * download-complete broadcasts. When a broadcast arrives, the receiver unregisters itself and
 * shows a dialog whose Install button opens the downloaded file as an Android package. If storage
 * can't be written, or any step throws, a short toast is shown instead.
 */
package com.prirolor.callblocker.general;

import android.app.DownloadManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Environment;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.prirolor.callblocker.R;

import java.io.File;

public class FileDownloader {

    private final Context context;

    public FileDownloader(Context context) {
        this.context = context;
    }

    /**
     * The file path here must match the destination set in downloadFile: the public Downloads
     * directory plus the same file name.
     */
    private void showInstallDialog(String fileName) {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setCancelable(false);
        builder.setMessage(context.getResources().getString(R.string.prompt_install_new_version));
        builder.setPositiveButton(context.getResources().getString(R.string.dialog_install),
                (dialog, which) -> {
                    Intent install = new Intent(Intent.ACTION_VIEW);
                    install.setDataAndType(Uri.fromFile(new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName)), "application/vnd.android.package-archive");
                    // NEW_TASK lets the install screen start even when `context` is not an
                    // activity.
                    install.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(install);
                });
        builder.setNegativeButton(context.getResources().getString(R.string.dialog_cancel), null);
        builder.show();
    }

    private void showToast(String toastText) {
        Toast.makeText(context, toastText, Toast.LENGTH_SHORT).show();
    }

    public void downloadFile(String downloadUrl, String fileName) {
        try {
            // Checks write access to the external storage root before enqueuing. If it can't be
            // written, nothing is queued and the failure toast is shown.
            if (Environment.getExternalStorageDirectory().canWrite()) {
                DownloadManager dm = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
                Uri downloadUri = Uri.parse(downloadUrl);
                DownloadManager.Request request = new DownloadManager.Request(downloadUri);
                request.setDescription(context.getString(R.string.app_name))
                        .setTitle(fileName)
                        .setDestinationInExternalPublicDir(Environment.DIRECTORY_DOWNLOADS, fileName);
                dm.enqueue(request);

                IntentFilter intentFilter = new IntentFilter(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
                BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        FileDownloader.this.context.unregisterReceiver(this);
                        showInstallDialog(fileName);
                    }
                };

                // Registered after enqueue. It stays registered on the stored context until a
                // completion broadcast arrives.
                context.registerReceiver(downloadReceiver, intentFilter);
            } else {
                showToast(context.getString(R.string.sd_state_failed));
            }
        } catch (Exception e) {
            showToast(context.getString(R.string.sd_state_failed));
        }
    }
}
