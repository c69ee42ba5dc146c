/*
 * Robolectric tests of the Pro app taking over data from the free package. installFree registers
 * that package with the shadow package manager and writes one schedule and one diary entry into
 * its default preferences. Launching MainActivity, or DiaryActivity when no main screen is
 * recorded, then shows a dialog. Yes copies both entries and no copies nothing, and after either
 * answer a later launch shows no dialog.
 */
package com.draranix.zeetime;

import static com.draranix.zeetime.TestSupport.answer;
import static com.draranix.zeetime.TestSupport.titled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.preference.PreferenceManager;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Pro with the free package installed beside it. */
@RunWith(RobolectricTestRunner.class)
public class TakeOverTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Installs the free package with one schedule and one diary entry of its own. */
    private void installFree() throws Exception {
        Application application = RuntimeEnvironment.getApplication();
        PackageInfo free = new PackageInfo();
        free.packageName = "com.draranix.zeetime";
        free.applicationInfo = new ApplicationInfo();
        free.applicationInfo.packageName = free.packageName;
        // Each test gets a fresh data directory for the installed package.
        free.applicationInfo.dataDir = folder.newFolder().getAbsolutePath();
        shadowOf(application.getPackageManager()).installPackage(free);
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application.createPackageContext(free.packageName, 0));
        // commit writes at once, so the entries exist before the activity starts; Year -1 makes
        // the schedule undated, as in the other tests.
        preferences.edit().putInt("ScheduleSize2", 1).putString("Title2_0", "Free task").putInt("Type2_0", 2).putInt("Year2_0", -1)
                .putInt("DiarySize", 1).putString("DiaryEntry_0", "Free diary").commit();
    }

    @Test
    public void yesTakesOverTheFreeDataOnce() throws Exception {
        installFree();
        Start.launch(MainActivity.class);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertNotNull(titled(1, "Free task"));
        assertEquals("Free diary", Schedule.diary.get(0).title);

        // Clearing the recorded dialogs lets getLatestDialog return null only if the second launch
        // shows none.
        ShadowDialog.reset();
        Start.launch(MainActivity.class);
        assertNull(ShadowDialog.getLatestDialog());
        assertNotNull(titled(1, "Free task"));
    }

    @Test
    public void theDiaryAsksTooWhenItStartsTheApp() throws Exception {
        installFree();
        // With no main screen recorded, the diary is the screen that starts the app, and it must
        // ask as well.
        MainActivity.thisActivity = null;
        Start.launch(DiaryActivity.class);
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("Free diary", Schedule.diary.get(0).title);
    }

    @Test
    public void noStopsTheQuestion() throws Exception {
        installFree();
        Start.launch(MainActivity.class);
        answer(DialogInterface.BUTTON_NEGATIVE);
        // Answering no leaves the free schedule uncopied.
        assertNull(titled(1, "Free task"));

        ShadowDialog.reset();
        Start.launch(MainActivity.class);
        assertNull(ShadowDialog.getLatestDialog());
    }
}
