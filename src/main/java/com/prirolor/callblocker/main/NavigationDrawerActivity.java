/*
 * Provides the navigation drawer and its menu actions for the activities that extend this abstract
 * class. onCreate builds the drawer from a title array and an icon array, and each tapped position
 * opens a dialog for number search, update check, help or about. The number search looks the
 * number up in the user_black_list table through DatabaseManager, then in the NumberCodes array,
 * and reports whether the preferences would make it blocked. The update check runs
 * VersionCheckTask off the main thread, which fills the version fields that showDownloadDialog and
 * downloadUpdate read later. checkPermissions and onRequestPermissionsResult share numeric request
 * codes, so a code changed in one must also be changed in the other.
 */
package com.prirolor.callblocker.main;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.prirolor.callblocker.R;
import com.prirolor.callblocker.settings.AppSettings;
import com.prirolor.callblocker.general.DatabaseManager;
import com.prirolor.callblocker.general.FileDownloader;
import com.prirolor.callblocker.general.NetworkChecker;

import app.adapters.NavigationDrawerAdapter;
import app.codes.NumberCodes;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.json.JSONObject;

@SuppressWarnings("deprecation")
abstract class NavigationDrawerActivity extends AppCompatActivity
{
    /**
     * Icon array handed to the drawer adapter; obtained in onCreate, which first recycles any
     * array still held here.
     */
    private TypedArray navIcons;
    private ListView drawerList;
    DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    /**
     * Kept so that the cancel button of the progress dialog, set up in onPreExecute, can reach the
     * running task and cancel it.
     */
    private VersionCheckTask versionTask;
    /**
     * These four fields are reset and then filled by VersionCheckTask.doInBackground from the
     * server reply, and are read afterwards by onPostExecute, showDownloadDialog and
     * downloadUpdate.
     */
    private String latestVersionName = "";
    private int latestVersionCode;
    private String appUrl = "";
    private String downloadSize = "";
    /**
     * Makes checkPermissions run its checks only once per activity instance, however many times
     * subclasses call it.
     */
    private Boolean permissionsChecked = false;
    /**
     * These four are loaded from the default preferences at the end of onCreate and read by
     * checkPermissions. As boxed values they are null until then, so checkPermissions must not run
     * before onCreate finishes.
     */
    private Boolean blockNonContacts;
    private Boolean enableApp;
    private String blockMode;
    private Boolean privateCalls;

    /**
     * Show a simple alert with an OK button
     */
    private void showAlert(String text)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(text);
        builder.setCancelable(false);
        builder.setPositiveButton(getBaseContext().getResources().getString(R.string.dialog_ok), null);
        builder.show();
    }

    /**
     * Method to Display Toast Messages
     */
    private void showToast(String message, Boolean isShort)
    {
        Toast.makeText(this, message, isShort ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
    }

    /**
     * Method to initialize the searching phone number operation
     */
    private void checkPhoneNumber(String phone)
    {
        String extra;
        String message = "";
        String query = "";
        Boolean phoneExists = false;
        Boolean phoneWillBeBlocked = false;
        // Three preferences decide the outcome. A hit in the user table only blocks when the
        // custom blacklist is on, which defaults to true. A hit in the built-in code list only
        // blocks when the in-app blacklist is on, which defaults to false.
        SharedPreferences shares = PreferenceManager.getDefaultSharedPreferences(this);
        boolean customBlacklist = shares.getBoolean("pref_custom_blacklist", true);
        boolean inAppBlacklist = shares.getBoolean("pref_block_in_app_blacklist", false);
        boolean useWildCard = shares.getBoolean("pref_use_wild_card", false);
        /* escape quotes so the number can't break out of the SQL literal */
        String safePhone = phone.replace("'", "''");
        // The exact lookup comes first; only whether a row exists is used, so one row is enough.
        query = "SELECT numbers FROM user_black_list WHERE numbers like '" + safePhone + "' LIMIT 1";
        DatabaseManager db = new DatabaseManager(this);
        db.open();
        phoneExists = db.hasRows(query);
            /* check with wildcard is needed */
        if (!phoneExists && useWildCard)
        {
            String tempPhone = phone;
            for (int i = 0, len = tempPhone.length(); i < len; i++)
            {
                tempPhone = tempPhone.substring(0, tempPhone.length() - 1);
                phoneExists = db.hasEntries(
                        "SELECT numbers FROM user_black_list WHERE numbers like '" + tempPhone.replace("'", "''") + "*'" + " LIMIT 1");
                if (phoneExists)
                {
                    i = len;
                }
            }
        }
        // The connection is closed before the built-in list is scanned and the dialog is shown.
        db.close();
        /* phone exists and will be blocked */
        if (phoneExists)
        {
            // A hit in the user table is reported with its reason even when the custom blacklist
            // is off; phoneWillBeBlocked then stays false.
            phoneWillBeBlocked = customBlacklist;
            extra = getResources().getString(R.string.reason_of_block_user_blacklist);
        }
         else
        {
             extra = "";
        }

        /* check phone in the array */
        if (!phoneExists)
        {
            NumberCodes actualCodes = new NumberCodes();
            String[] codes = actualCodes.getCodes();
            for (int i = 0; i < codes.length; i++)
            {
                if (codes[i].equalsIgnoreCase(phone))
                {
                    phoneExists = true;
                    extra = getResources().getString(R.string.reason_of_block_in_app_blacklist);
                    if (inAppBlacklist)
                    {
                        phoneWillBeBlocked = true;
                    }
                }
            }
        }
        // The message is built from three parts. Not found gives only the not-found text, since
        // extra is empty. Found and blocked gives the will-be-blocked text, a blank line, then the
        // reason. Found but not blocked gives the reason alone.
        message += phoneExists ? "" : getResources().getString(R.string.phone_dont_exist_on_databases);
        message += (phoneExists && phoneWillBeBlocked) ? getResources().getString(R.string.phone_will_be_blocked) +
                "\n\n" : "";
        message += extra;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(message);
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.dialog_ok), null);
        builder.show();
    }

    /**
     * Drawer item click listener
     */
    private class DrawerItemClickListener implements AdapterView.OnItemClickListener
    {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id)
        {
            handleNavigationItem(position);
        }
    }

    /**
     * Method to handle the selected drawer menu option
     */
    private void handleNavigationItem(int position)
    {
        // Positions 0 to 3 must follow the order of the navigation title array passed to the
        // adapter in onCreate; any other position does nothing.
        switch (position)
        {
            case 0:
                showSearchDialog();
                return;
            case 1:
                showUpdateDialog();
                return;
            case 2:
                showHelpDialog();
                return;
            case 3:
                showAboutDialog();
                return;
        }
    }

    /**
     * Show overlay permission dialog
     */
    private void showOverlayPermissionDialog(String text)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(text);
        builder.setCancelable(false);
        // OK opens the system screen for drawing over other apps, aimed at this package through a
        // package: URI; Cancel just closes the dialog.
        builder.setPositiveButton(getBaseContext().getResources().getString(R.string.dialog_ok), (dialog, which) ->
        {
            startActivity(
                    new Intent(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + getPackageName())));
        });
        builder.setNegativeButton(getResources().getString(R.string.dialog_cancel), null);
        builder.show();
    }

    /**
     * Show about dialog
     */
    private void showAboutDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getBaseContext().getResources().getString(R.string.about_text));
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.dialog_ok), null);
        // The negative button carries the website link, so the dialog offers OK and Website
        // instead of OK and Cancel.
        builder.setNegativeButton(getResources().getString(R.string.dialog_website), (dialog, which) ->
        {
            Uri uriUrl = Uri.parse(getBaseContext().getResources().getString(R.string.website_url));
            Intent launchBrowser = new Intent(Intent.ACTION_VIEW, uriUrl);
            startActivity(launchBrowser);
        });
        builder.show();
    }

    /**
     * Show check update dialog
     */
    private void showUpdateDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        builder.setMessage(getResources().getString(R.string.prompt_check_for_new_version));
        builder.setPositiveButton(getResources().getString(R.string.dialog_check), (dialog, which) ->
        {
            // The network is checked before the task starts. Without a usable connection no
            // progress dialog appears and only a toast is shown.
            NetworkChecker networkChecker = new NetworkChecker(this);
            if (networkChecker.isNetworkUsable())
            {
                // A new task instance is created each time because an AsyncTask can only be
                // executed once. The field is overwritten so that the cancel button reaches the
                // current task.
                versionTask = new VersionCheckTask();
                versionTask.execute();
            }
             else
            {
                showToast(getResources().getString(R.string.no_internet), true);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.dialog_cancel), null);
        builder.show();
    }

    /**
     * Show download dialog
     */
    private void showDownloadDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setCancelable(false);
        // The prompt is built from latestVersionName and downloadSize, so this dialog only makes
        // sense after VersionCheckTask has filled them; onPostExecute calls it only after a
        // successful reply.
        builder.setMessage(getResources().getString(R.string.prompt_download_new_version_part_one) + " " + latestVersionName +
                getResources().getString(R.string.questionmark) + "\n\n" +
                getResources().getString(R.string.prompt_download_new_version_part_two) + " " + downloadSize + "\n");
        builder.setPositiveButton(getResources().getString(R.string.dialog_download), (dialog, which) ->
        {
            // needed records that the storage permission was just requested. In that case
            // onRequestPermissionsResult starts the download under request code 5 instead of this
            // handler, so it does not run twice. Below Android M there is no runtime check and the
            // download starts at once.
            boolean needed = false;
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                if (checkSelfPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                        PackageManager.PERMISSION_GRANTED)
                {
                    needed = true;
                    requestPermissions(new String[]{ Manifest.permission.WRITE_EXTERNAL_STORAGE }, 5);
                }
            }
            if (!needed)
            {
                downloadUpdate();
            }
            dialog.dismiss();
        });
        builder.setNegativeButton(getResources().getString(R.string.dialog_cancel), null);
        builder.show();
    }

    /**
     * Show help dialog
     */
    private void showHelpDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.help_text));
        builder.setCancelable(false);
        builder.setPositiveButton(getResources().getString(R.string.dialog_ok), null);
        builder.setNegativeButton(getResources().getString(R.string.dialog_email), (dialog, which) ->
        {
            String emailAddress = "support@mail.example";
            // Uri.fromParts builds the mailto URI with the address as recipient, and the chooser
            // lets the user pick the app that handles ACTION_SENDTO.
            startActivity(Intent.createChooser(
                    new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", emailAddress, null)),
                    getBaseContext().getResources().getString(R.string.email_chooser_title)));
        });
        builder.show();
    }

    /**
     * Show search dialog
     */
    private void showSearchDialog()
    {
        SharedPreferences shares = PreferenceManager.getDefaultSharedPreferences(this);
        // The country prefix is read when the dialog opens and captured by the button lambda, so a
        // preference change while the dialog is open is not seen.
        final String countryPrefix = shares.getString("pref_country_prefix", "");
        LayoutInflater inflater = LayoutInflater.from(this);
        View searchDialog = inflater.inflate(R.layout.dialog_search_phone, null);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setView(searchDialog);
        final EditText etInputPhone = searchDialog.findViewById(R.id.et_input_phone);
        builder.setCancelable(false);
        builder.setPositiveButton(getBaseContext().getResources().getString(R.string.dialog_search), (dialog, which) ->
        {
            // Spaces are removed, then the stored prefix is stripped only when the number is
            // longer than it. With prefix +30, the input '+30 691 234' becomes +30691234 and then
            // 691234, while '+30' alone stays +30 because it is not longer. With an empty prefix,
            // substring(0) leaves the number unchanged.
            String dialedPhone = etInputPhone.getText().toString().replace(" ", "");
            int prefixLength = countryPrefix.length();
            int dialedLength = dialedPhone.length();
            if (dialedLength > prefixLength && dialedPhone.startsWith(countryPrefix))
            {
                dialedPhone = dialedPhone.substring(prefixLength, dialedLength);
            }
            /**
             * If the et is empty - show a message to user
             */
            if (dialedPhone.equals(""))
            {
                // The error is set on the field and also shown as a toast, because a dialog button
                // closes the dialog and the field error alone would not stay visible.
                etInputPhone.setError(getResources().getString(R.string.et_set_error_empty_phone));
                Toast.makeText(this, getResources().getString(R.string.et_set_error_empty_phone),
                        Toast.LENGTH_SHORT).show();
            }
            /**
             * Alert user for the number status - is in black list or not
             */
            else
            {
                checkPhoneNumber(dialedPhone);
            }
        });
        builder.setNegativeButton(getResources().getString(R.string.dialog_cancel), null);
        builder.show();
    }

    /**
     * Method to Download Update
     */
    private void downloadUpdate()
    {
        // The network is checked again at download time, because this method is also reached from
        // the permission callback, well after the update check.
        NetworkChecker networkChecker = new NetworkChecker(getApplicationContext());
        if (networkChecker.isNetworkUsable())
        {
            // The suggested file name ends with the fetched version name and .apk, and
            // FileDownloader receives it together with appUrl from the same server reply.
            String suggestion = "Call Blocker " + latestVersionName + ".apk";
            FileDownloader fileDownloader = new FileDownloader(this);
            fileDownloader.downloadFile(appUrl, suggestion);
        }
        else
        {
            showToast(getBaseContext().getResources().getString(R.string.no_internet), true);
        }
    }

    /**
     * Method to check all necessary permissions
     */
    @TargetApi(Build.VERSION_CODES.M)
    void checkPermissions()
    {
        // Once the flag is set, later calls return at once, even if some permissions were denied
        // the first time.
        if (!permissionsChecked)
        {
            permissionsChecked = true;
            // Runtime permissions only exist from Android M on, so on older versions nothing is
            // checked here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
            {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
                {
                    // Do-not-disturb policy access cannot be requested through requestPermissions.
                    // Instead the dialog sends the user to the system settings screen, and nothing
                    // is reported back to this activity.
                    NotificationManager notificationManager =
                            (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
                    if (!notificationManager.isNotificationPolicyAccessGranted())
                    {
                        AlertDialog.Builder builder = new AlertDialog.Builder(this);
                        builder.setMessage(getResources().getString(R.string.permission_system_do_not_disturb_needed_automatic));
                        builder.setCancelable(false);
                        builder.setPositiveButton(getBaseContext().getResources().getString(R.string.dialog_ok),
                                (dialog, which) -> startActivity(
                                        new Intent(Settings.ACTION_NOTIFICATION_POLICY_ACCESS_SETTINGS)));
                        builder.setNegativeButton(getResources().getString(R.string.dialog_cancel), null);
                        builder.show();
                    }
                }
                /* Android API 28 */
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P)
                {
                    if (checkSelfPermission(Manifest.permission.READ_CALL_LOG) !=
                            PackageManager.PERMISSION_GRANTED)
                    {
                        requestPermissions(new String[] { Manifest.permission.READ_CALL_LOG }, 10);
                    }
                    if (checkSelfPermission(Manifest.permission.ANSWER_PHONE_CALLS) !=
                            PackageManager.PERMISSION_GRANTED)
                    {
                        requestPermissions(new String[] { Manifest.permission.ANSWER_PHONE_CALLS }, 11);
                    }
                }
                if (checkSelfPermission(Manifest.permission.READ_PHONE_STATE) !=
                        PackageManager.PERMISSION_GRANTED)
                {
                    requestPermissions(new String[] { Manifest.permission.READ_PHONE_STATE }, 1);
                }
                // Contacts access is asked for only when blocking of non-contacts is enabled.
                // blockNonContacts is unboxed here, so it must already have been read in onCreate.
                if ((checkSelfPermission(Manifest.permission.READ_CONTACTS) !=
                        PackageManager.PERMISSION_GRANTED) && (blockNonContacts))
                {
                    requestPermissions(new String[] { Manifest.permission.READ_CONTACTS }, 2);
                }
                if (checkSelfPermission(Manifest.permission.PROCESS_OUTGOING_CALLS) !=
                        PackageManager.PERMISSION_GRANTED)
                {
                    requestPermissions(new String[] { Manifest.permission.PROCESS_OUTGOING_CALLS }, 3);
                }
                if (checkSelfPermission(Manifest.permission.CALL_PHONE) !=
                        PackageManager.PERMISSION_GRANTED)
                {
                    requestPermissions(new String[] { Manifest.permission.CALL_PHONE }, 4);
                }
                // Overlay permission is asked for in two cases: the app is enabled with block mode
                // "3", or private-call handling is on. When both hold, two dialogs are shown.
                if (!Settings.canDrawOverlays(this) && enableApp && blockMode.equals("3"))
                {
                    showOverlayPermissionDialog(
                            getResources().getString(R.string.permission_system_alert_window_needed_automatic));
                }
                if (!Settings.canDrawOverlays(this) && privateCalls)
                {
                    showOverlayPermissionDialog(
                            getResources().getString(R.string.permission_system_alert_window_needed_private_call));
                }
            }
        }
    }

    /**
     * On back pressed callback
     */
    @Override
    public void onBackPressed()
    {
        // Back first closes an open drawer, and only falls through to the default handling when
        // the drawer is already closed.
        if (drawerLayout.isDrawerOpen(drawerList))
        {
            drawerLayout.closeDrawer(drawerList);
        }
         else
        {
            super.onBackPressed();
        }
    }

    /**
     * On configuration change callback
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        // The toggle must be told about configuration changes to keep its drawer indicator in
        // step. drawerToggle is set in onCreate, which runs first.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * On create callback
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_navigation_drawer);
        String[] navTitles = getResources().getStringArray(R.array.navigation_array);
        drawerLayout = findViewById(R.id.drawer_layout);
        drawerList = findViewById(R.id.left_drawer);
        // This releases a TypedArray that is still held before a new one replaces it.
        if (navIcons != null)
        {
            navIcons.recycle();
        }
        // The TypedArray stays held for the adapter, so it is not recycled here after use.
        navIcons = getResources().obtainTypedArray(R.array.navigation_icons);
        drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);
        drawerList.setAdapter(
                new NavigationDrawerAdapter(this, R.layout.adapter_navigation_drawer_item_pic_normal,
                        R.layout.adapter_navigation_drawer_header, R.layout.adapter_navigation_drawer_item_pic_small,
                        navTitles, navIcons));
        drawerList.setOnItemClickListener(new DrawerItemClickListener());
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        // The toggle links the action bar home button to the drawer, and its open and closed
        // overrides only call through. It must be added as a drawer listener and synced in
        // onPostCreate to show the right state.
        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.string.drawer_open, R.string.drawer_close) {
            @Override
            public void onDrawerOpened(View drawerView)
            {
                super.onDrawerOpened(drawerView);
            }

            @Override
            public void onDrawerClosed(View drawerView)
            {
                super.onDrawerClosed(drawerView);
            }
        };
        drawerLayout.addDrawerListener(drawerToggle);

        /* read app settings for main activity */
        SharedPreferences shares =PreferenceManager.getDefaultSharedPreferences(this);
        // These values are read once here and used by checkPermissions, so preference changes made
        // later are only seen by a newly created activity.
        blockNonContacts = shares.getBoolean("pref_block_non_contacts", false);
        enableApp = shares.getBoolean("pref_enable_app", true);
        privateCalls = shares.getBoolean("pref_private_calls", false);
        blockMode = shares.getString("pref_block_mode", "0");
    }

    /**
     * On options item selected callback
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        // The toggle consumes the home button tap to open or close the drawer; other items go to
        // the default handling.
        if (drawerToggle.onOptionsItemSelected(item))
        {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * On post create callback
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // syncState runs after onPostCreate so the indicator matches the drawer state restored
        // from savedInstanceState.
        drawerToggle.syncState();
    }

    /**
     * Callback for the result from requesting permissions. Alerts the user when a
     * needed permission was denied, or starts the update download once storage access is granted.
     *
     * @param requestCode  The request code passed to requestPermissions.
     * @param permissions  The requested permissions.
     * @param grantResults The grant results for the corresponding permissions.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        // An empty result array means the request was interrupted, so nothing is shown. Each code
        // belongs to a single permission requested in checkPermissions or showDownloadDialog, so
        // only grantResults[0] is read.
        if (grantResults.length > 0)
        {
            switch (requestCode)
            {
                case 1:
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED)
                    {
                        showAlert(getResources().getString(R.string.permission_read_phone_state_needed));
                    }
                    break;
                case 2:
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED)
                    {
                        showAlert(getResources().getString(R.string.permission_read_contacts_needed));
                    }
                    break;
                case 3:
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED)
                    {
                        showAlert(getResources().getString(R.string.permission_outgoing_calls_needed));
                    }
                    break;
                case 4:
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED)
                    {
                        showAlert(getResources().getString(R.string.permission_call_phone_needed));
                    }
                    break;
                case 5:
                    // Code 5 is the storage request from the download dialog, so a grant continues
                    // straight into downloadUpdate; all other codes only alert on denial.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        downloadUpdate();
                    }
                     else
                    {
                        showAlert(getResources().getString(R.string.permission_write_external_storage_needed));
                    }
                    break;
                case 10:
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED)
                    {
                        showAlert(getResources().getString(R.string.permission_read_call_log_needed));
                    }
                    break;
                case 11:
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED)
                    {
                        showAlert(getResources().getString(R.string.permission_answer_phone_calls_needed));
                    }
                    break;
            }
        }
    }

    /**
     * Open app settings
     */
    void openSettings()
    {
        // Starts AppSettings as a separate activity, and this activity stays below it in the back
        // stack.
        Intent intent=new Intent(this, AppSettings.class);
        startActivity(intent);
    }

    /* async task to get the new stable version */
    private class VersionCheckTask extends AsyncTask<String, Void, ArrayList<String>>
    {
        /**
         * Created in onPreExecute and dismissed in onPostExecute or by its own cancel button.
         */
        ProgressDialog progressDialog;

        @Override
        protected ArrayList<String> doInBackground(String... params)
        {
            // The returned list carries only a status in its first element: SUCCESS, Exception
            // Caught, or an empty string when the server sent an empty body. The version data
            // itself goes into the activity's fields.
            ArrayList<String> arr = new ArrayList<>();
            /* stop parse data if cancellation was requested */
            if (isCancelled())
            {
                return null;
            }
            // The fields are cleared first, so a failed or empty reply cannot leave values from an
            // earlier check for onPostExecute and showDownloadDialog.
            latestVersionCode = 0;
            latestVersionName = "";
            appUrl = "";
            downloadSize = "";
            BufferedReader reader = null;
            try
            {
                // The server address comes from the pref_update_url preference, with a built-in
                // default when it is unset.
                String serverUrl = PreferenceManager.getDefaultSharedPreferences(NavigationDrawerActivity.this).getString("pref_update_url", "https://updates.example/api/call-blocker/check.php");
                URL url = new URL(serverUrl);
                URLConnection connection = url.openConnection();
                BufferedInputStream in = new BufferedInputStream(connection.getInputStream());
                reader = new BufferedReader(new InputStreamReader(in, "UTF-8"), 8);
                String result = "";
                String line = null;
                // Lines are joined without separators, which suits a JSON body because the parser
                // ignores line breaks between tokens.
                while ((line = reader.readLine()) != null)
                {
                    result += line;
                }
                /* Unpack the results, if there are any */
                if (!result.equals(""))
                {
                    try
                    {
                        // The reply must hold a call_blocker object with version_code,
                        // version_name, download_size and app_url. A missing key or a wrong type
                        // throws and is reported as Exception Caught, and any field read before
                        // the failure keeps its new value.
                        JSONObject jsonObj = new JSONObject(result);
                        JSONObject callBlocker = jsonObj.getJSONObject("call_blocker");
                        latestVersionCode = callBlocker.getInt("version_code");
                        latestVersionName = callBlocker.getString("version_name");
                        downloadSize = callBlocker.getString("download_size");
                        appUrl = callBlocker.getString("app_url");
                        arr.add("SUCCESS");
                    }
                    catch (Exception ex)
                    {
                        arr.add("Exception Caught");
                    }
                }
            }
            catch (Exception ex)
            {
                arr.add("Exception Caught");
            }
            finally
            {
                try
                {
                    if (reader != null) reader.close();
                }
                catch (Exception ex)
                {
                    /* a failed close leaves nothing more to release */
                }
            }
            // An empty list means the body was empty and no exception occurred; the empty string
            // marks that case for onPostExecute.
            if (arr.size() == 0)
            {
                arr.add("");
            }
            return arr;
        }

        @Override
        protected void onCancelled()
        {
            /* nothing to do when cancelled */
        }

        @Override
        protected void onPostExecute(ArrayList<String> data)
        {
            // The dialog is dismissed only if it exists and is still showing.
            if (progressDialog != null)
            {
                if (progressDialog.isShowing())
                {
                    progressDialog.dismiss();
                }
            }
            /* check for errors */
            if ((data.get(0).equalsIgnoreCase("Exception Caught")) ||
                    ((data.get(0).equals("")) && (data.size() == 1)))
            {
                // This is reached for Exception Caught, or for the lone empty string that an empty
                // reply produces. data is never null here, because AsyncTask skips onPostExecute
                // after cancellation, and the null return only happens then.
                showToast(getResources().getString(R.string.error_page), true);
            }

            /* new stable version is available */
            else if (latestVersionCode > 4)
            {
                // A newer build is treated as available only when the fetched version code is
                // above 4; otherwise the no-new-version toast is shown.
                showDownloadDialog();
            }
             else
            {
                showToast(getResources().getString(R.string.no_new_version), true);
            }
        }

        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            progressDialog = new ProgressDialog(NavigationDrawerActivity.this);
            // The dialog cannot be closed by back or outside taps, so its own button is the only
            // way out while the task runs.
            progressDialog.setCancelable(false);
            progressDialog.setMessage(getResources().getString(R.string.please_wait));
            progressDialog.setButton(DialogInterface.BUTTON_POSITIVE,
                    getResources().getString(R.string.dialog_cancel), (dialog, which) ->
                    {
                        // The button dismisses the dialog and then cancels the task through the
                        // activity's versionTask field, interrupting its worker thread, so
                        // onPostExecute does not run.
                        progressDialog.dismiss();
                        if (versionTask != null)
                        {
                            versionTask.cancel(true);
                        }
                    });
            progressDialog.show();
        }
    }
}
