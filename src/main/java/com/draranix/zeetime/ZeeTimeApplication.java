/*
 * Process-wide state and start-up logic kept in static fields. onCreate stores a context and
 * resets the selected-calendar slots to -1. When exactly one of the two app packages is installed,
 * it swaps that context for the installed package's own context. Activities call activityResumed
 * and then Initialize from onResume. Initialize loads preferences from the stored context and
 * loads the schedule. Then, depending on which packages are installed, the build flavor and which
 * activity is current, it posts a one-time dialog or screen onto that activity's view. getContext
 * serves the stored context to the rest of the app, Support included.
 */
package com.draranix.zeetime;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;

public class ZeeTimeApplication extends Application {
    /**
     * Number of Schedule.SelectedCalendars slots that onCreate resets; that array must hold at
     * least this many entries.
     */
    public static final int CalendarCount = 10;
    public static boolean PermissionRequested = false;
    public static boolean Initialized = false;
    /**
     * Both stay null until Initialize runs InitializeInternal.
     */
    public static SharedPreferences preferences = null;
    public static SharedPreferences.Editor preferenceEditor = null;
    private static ZeeTimeApplication thisApplication;
    private static Context sContext;
    /**
     * The most recently resumed activity, on which dialogs are built; activityPaused leaves it
     * set, so after a pause it still names the last activity shown.
     */
    private static Activity currentActivity = null;
    private static boolean activityVisible;

    /**
     * Opens the free package's context with no flags and throws NameNotFoundException when that
     * package is absent; GetPlusContext does the same for the pro package.
     */
    public Context GetFreeContext() throws PackageManager.NameNotFoundException {
        return this.createPackageContext("com.draranix.zeetime", 0);
    }

    public Context GetPlusContext() throws PackageManager.NameNotFoundException {
        return this.createPackageContext("com.draranix.zeetime.pro", 0);
    }

    public void onCreate() {
        super.onCreate();
        // sContext must be set before the install checks below, because isFreeInstalled and
        // isPlusInstalled read it through getContext.
        sContext = getApplicationContext();
        for (int i = 0; i < CalendarCount; i++) {
            Schedule.SelectedCalendars[i] = -1;
        }

        try {
            // With both packages or neither installed, the application context is kept; only a
            // single installed package supplies its own context.
            if (ZeeTimeApplication.isFreeInstalled() && !ZeeTimeApplication.isPlusInstalled()) {
                sContext = GetFreeContext();
            }

            if (!ZeeTimeApplication.isFreeInstalled() && ZeeTimeApplication.isPlusInstalled()) {
                sContext = GetPlusContext();
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        // Initialize calls through this reference, so it must not run before onCreate.
        thisApplication = this;
    }

    /**
     * Initialized becomes true only after InitializeInternal returns without throwing.
     */
    public static void Initialize() {
        thisApplication.InitializeInternal();
        Initialized = true;
    }

    /**
     * Yes loads the schedule from the free package's default preferences, saves it, and reloads
     * MainActivity when that activity exists; if the free package is missing, only the stack trace
     * is printed. No clears the ask flag and saves.
     */
    private void AskForDataConvert() {
        AlertDialog adlg = new AlertDialog.Builder(currentActivity).create();
        adlg.setTitle(getString(R.string.applyFreeData));
        adlg.setMessage(getString(R.string.applyFreeDataText));
        adlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                try {
                    Context zeeContext = GetFreeContext();
                    Schedule.Load(PreferenceManager.getDefaultSharedPreferences(zeeContext), false);
                    Schedule.Save(true);
                    if (MainActivity.thisActivity != null)
                        MainActivity.ReloadActivity();
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
            }
        });
        adlg.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Schedule.AskForDataConvert = false;
                Schedule.Save(true);
            }
        });
        adlg.show();
    }

    /**
     * Returns PackageManager.PERMISSION_GRANTED or PERMISSION_DENIED for perm, checked against the
     * stored context.
     */
    public static int CheckPermission(String perm) {
        return ActivityCompat.checkSelfPermission(getContext(), perm);
    }

    /**
     * Yes starts the pro package's launch activity. getLaunchIntentForPackage returns null when
     * there is no such activity, and then nothing happens. No only closes the dialog.
     */
    private void AskForProStart() {
        AlertDialog adlg = new AlertDialog.Builder(currentActivity).create();
        adlg.setTitle(getString(R.string.startPro));
        adlg.setMessage(getString(R.string.startProText));
        adlg.setButton(DialogInterface.BUTTON_POSITIVE, getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = getPackageManager().getLaunchIntentForPackage("com.draranix.zeetime.pro");
                if (intent != null)
                    startActivity(intent);
            }
        });
        adlg.setButton(DialogInterface.BUTTON_NEGATIVE, getString(R.string.no), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        adlg.show();
    }

    public void InitializeInternal() {
        // Preferences come from whichever context onCreate settled on, which may be another
        // package's context.
        preferences = PreferenceManager.getDefaultSharedPreferences(sContext);
        preferenceEditor = preferences.edit();

        Schedule.Load(true);

        // Holds the class name of the current activity, or stays empty when none has resumed yet,
        // in which case every endsWith test below fails.
        String curActivity = "";
        if (currentActivity != null) {curActivity = currentActivity.getClass().getName();}
        if (ZeeTimeApplication.isFreeInstalled() && ZeeTimeApplication.isPlusInstalled() && BuildConfig.FLAVOR.equals("pro")) {
            if (Schedule.AskForDataConvert) {
                if (MainActivity.thisActivity != null) {
                    if (curActivity.endsWith(".MainActivity")) {
                        // The flag is cleared and saved before the dialog is posted, so a later
                        // Initialize in this process does not post it again, even while the user
                        // has not yet answered.
                        Schedule.AskForDataConvert = false;
                        Schedule.Save(true);
                        // Posting defers the dialog to the view's UI-thread queue, after the
                        // current resume work finishes.
                        MainActivity.thisActivity.findViewById(R.id.mainView).post(
                                new Runnable() {
                                    public void run() {
                                        AskForDataConvert();
                                    }
                                }
                        );
                    }
                }
                // A class name cannot end in both suffixes, so at most one of these two blocks
                // posts a dialog.
                if (DiaryActivity.thisActivity != null) {
                    if (curActivity.endsWith(".DiaryActivity")) {
                        Schedule.AskForDataConvert = false;
                        Schedule.Save(true);
                        DiaryActivity.thisActivity.findViewById(R.id.diaryLayout).post(
                                new Runnable() {
                                    public void run() {
                                        AskForDataConvert();
                                    }
                                }
                        );
                    }
                }
            }
        }


        // Free-flavor counterpart of the block above: with both packages installed, offer once to
        // start the pro app.
        if (ZeeTimeApplication.isFreeInstalled() && ZeeTimeApplication.isPlusInstalled() && BuildConfig.FLAVOR.equals("free")) {
            if (Schedule.AskForPlusStart) {
                if (MainActivity.thisActivity != null) {
                    if (curActivity.endsWith(".MainActivity")) {
                        Schedule.AskForPlusStart = false;
                        Schedule.Save(true);
                        MainActivity.thisActivity.findViewById(R.id.mainView).post(
                                new Runnable() {
                                    public void run() {
                                        AskForProStart();
                                    }
                                }
                        );
                    }
                }
                if (DiaryActivity.thisActivity != null) {
                    if (curActivity.endsWith(".DiaryActivity")) {
                        Schedule.AskForPlusStart = false;
                        Schedule.Save(true);
                        DiaryActivity.thisActivity.findViewById(R.id.diaryLayout).post(
                                new Runnable() {
                                    public void run() {
                                        AskForProStart();
                                    }
                                }
                        );
                    }
                }
            }
        }

        // On the first resume of MainActivity in the pro flavor, mark the calendars as chosen,
        // save, and open SelectCalendars.
        if (MainActivity.thisActivity != null) {
            if (curActivity.endsWith(".MainActivity")) {
                if (!Schedule.InitialCalendarsSelected) {
                    if (BuildConfig.FLAVOR.equals("pro")) {
                        Schedule.InitialCalendarsSelected = true;
                        Schedule.Save(true);
                        MainActivity.thisActivity.findViewById(R.id.mainView).post(
                                new Runnable() {
                                    public void run() {
                                        Intent intent = new Intent(MainActivity.thisActivity,SelectCalendars.class);
                                        MainActivity.thisActivity.startActivity(intent);
                                    }
                                }
                        );
                    }
                }
            }
        }
    }

    public static Context getContext() {
        return sContext;
    }

    public static boolean isActivityVisible() {
        return activityVisible;
    }

    /**
     * Called from onResume; it must run before Initialize so that the activity checks there see
     * this activity.
     */
    public static void activityResumed(Activity activity) {
        currentActivity = activity;
        activityVisible = true;
    }

    public static void activityPaused() {
        activityVisible = false;
    }

    /**
     * getApplicationInfo throws NameNotFoundException for an absent package, and that becomes
     * false; isPlusInstalled does the same for the pro package. sContext must already be set.
     */
    public static boolean isFreeInstalled() {
        Context ctx = getContext();
        PackageManager pm = ctx.getPackageManager();
        boolean app_installed = false;
        try {
            app_installed = pm.getApplicationInfo("com.draranix.zeetime", 0) != null;
        } catch(PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }

    public static boolean isPlusInstalled() {
        Context ctx = getContext();
        PackageManager pm = ctx.getPackageManager();
        boolean app_installed = false;
        try {
            app_installed = pm.getApplicationInfo("com.draranix.zeetime.pro", 0) != null;
        } catch(PackageManager.NameNotFoundException e) {
            app_installed = false;
        }
        return app_installed;
    }
}
