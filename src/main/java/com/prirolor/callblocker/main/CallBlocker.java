/*
 * Application subclass that starts ACRA crash reporting when the process starts and holds an
 * app-wide enabled flag, initially false, through a getter and setter. At creation and on each
 * configuration change it passes itself and the key "language" to c.b.b.a.a.
 */
package com.prirolor.callblocker.main;

import android.app.Application;
import android.content.res.Configuration;

import com.prirolor.callblocker.R;

import org.acra.ACRA;
import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * ACRA.init in onCreate reads this configuration; TOAST mode shows the crash_toast_text string to
 * the user when a crash is reported.
 */
@ReportsCrashes(mailTo = "crash-reports@mail.example", mode = ReportingInteractionMode.TOAST, formKey = "", resToastText = R.string.crash_toast_text)
public class CallBlocker extends Application {

    private Boolean enabled = false;

    public Boolean getEnabled() {
        return this.enabled;
    }

    public void setEnabled(Boolean isEnabled) {
        this.enabled = isEnabled;
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        c.b.b.a.a(this, "language");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        ACRA.init(this);

        c.b.b.a.a(this, "language");
    }
}
