/*
 * Main screen of the app. It inflates activity_main into the drawerLayout inherited from
 * NavigationDrawerActivity and sets up a two-page ViewPager with the log and the blacklist.
 * onCreate reads the default shared preferences and passes the stored language to c.b.b.a.a. It
 * then compares the stored app version with "1.0 beta 3" to choose between a EULA dialog and a
 * changelog dialog, calls checkPermissions, which also runs on every resume, and creates a
 * notification channel. The activity handles Settings in the options menu and leaves delete-all to
 * the fragments.
 */
package com.prirolor.callblocker.main;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.prirolor.callblocker.R;

public class MainActivity extends NavigationDrawerActivity {

    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;

    /**
     * The stored app_version, or "0.0" when none has been saved.
     */
    private String appVersion;

    private void showEulaOrChangelog() {
        prefsEditor = prefs.edit();

        // "0.0" means nothing has been stored yet, i.e. a first run, so the EULA is shown.
        if (appVersion.equals("0.0")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setMessage(getResources().getString(R.string.eula_text));
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.dialog_ok),
                    (dialog, which) -> {
                        // commit writes the value synchronously; once "1.0 beta 3" is stored,
                        // neither dialog appears on the next launch.
                        prefsEditor.putString("app_version", "1.0 beta 3");
                        prefsEditor.commit();
                        dialog.cancel();
                    });
            builder.show();
        } else if (!appVersion.equals("1.0 beta 3")) {
            AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
            builder.setMessage(getResources().getString(R.string.changelog_text));
            builder.setCancelable(false);
            builder.setPositiveButton(getResources().getString(R.string.dialog_ok),
                    (dialog, which) -> {
                        prefsEditor.putString("app_version", "1.0 beta 3");
                        prefsEditor.commit();
                        dialog.cancel();
                    });
            builder.show();
        }
    }

    private void createNotificationChannel() {
        int notificationId;

        // notification channel
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // The channel id is the string "2", built from this number.
            notificationId = 2;
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            String channelId = "" + notificationId;
            String channelName = getString(R.string.channel_name);
            String channelDescription = getString(R.string.channel_description);
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    channelName, importance);
            notificationChannel.setDescription(channelDescription);

            // Register channel with system
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            // Runs only on API 26 (O) and later, inside the version check above.
            notificationManager.createNotificationChannel(notificationChannel);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // setting fragments inside nav activity
        LayoutInflater layoutInflater =
                (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
        View contentView = layoutInflater.inflate(R.layout.activity_main, null, false);
        // Adds the main content at index 0, before the drawer's existing children.
        drawerLayout.addView(contentView, 0);
        ViewPager viewPager = findViewById(R.id.view_pager);
        viewPager.setAdapter(new TabPagerAdapter());

        prefs = PreferenceManager.getDefaultSharedPreferences(this);

        // apply language
        c.b.b.a.a(this, prefs.getString("language", ""), true);

        // Must be read before showEulaOrChangelog, which relies on appVersion being non-null.
        appVersion = prefs.getString("app_version", "0.0");

        // Called after appVersion is read, and before the permission check and channel creation.
        showEulaOrChangelog();
        checkPermissions();
        createNotificationChannel();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId()) {
            case R.id.action_settings:
                openSettings();
                return true;
            case R.id.action_delete_all:
                // Returning false lets the menu item pass on to the fragments, which carry out
                // delete-all.
                return false;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // check permissions
        this.checkPermissions();
    }

    class TabPagerAdapter extends FragmentPagerAdapter {
        TabPagerAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public int getCount() {
            // Two pages: index 0 is the log and index 1 is the blacklist.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                // Only position 1 gets the blacklist title; every other position falls to the log
                // title, in step with getItem.
                case 1:
                    return getResources().getString(R.string.tab_blacklist);
                default:
                    return getResources().getString(R.string.tab_log);
            }
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                // Position 1 builds the blacklist page; the default builds the log page.
                case 1:
                    return BlacklistFragment.newInstance();
                default:
                    return LogFragment.newInstance();
            }
        }
    }
}
