/*
 * Runs only in the free flavor and checks what it leaves out or adds. The editor has no date
 * controls, the main screen has no settings icon, the diary has no date line, and the app offers
 * to start an installed pro package. The pro tests set Schedule.AskForPlusStart and register a pro
 * package with a launcher entry in Robolectric's package manager before the launch, because the
 * offer appears while the activity starts. Each answer goes through TestSupport.answer, and the
 * started intent is read from the application's shadow after earlier starts are cleared.
 */
package com.draranix.zeetime;

import static com.draranix.zeetime.TestSupport.answer;
import static com.draranix.zeetime.TestSupport.bitmapOf;
import static com.draranix.zeetime.TestSupport.follow;
import static com.draranix.zeetime.TestSupport.ink;
import static com.draranix.zeetime.TestSupport.reopen;
import static com.draranix.zeetime.TestSupport.started;
import static com.draranix.zeetime.TestSupport.tap;
import static com.draranix.zeetime.TestSupport.titled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.util.Date;

/** What the free flavor does differently. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FreeTest {

    @Test
    public void theEditorHasNoDateAndItsScheduleNoDateLine() {
        ActivityController<MainActivity> controller = Start.launch(MainActivity.class);
        // A tap at (100, 400) on the high list, below its heading, is expected to start the editor
        // for a new schedule.
        tap(controller.get().view[0], 100, 400);
        NewSchedule editor = follow(NewSchedule.class).get();
        // Each date or time control must be GONE rather than merely invisible, so it takes no room
        // in the layout.
        for (int id : new int[]{R.id.dateText, R.id.dateTextTitle, R.id.dateButton, R.id.timeButton, R.id.specTime})
            assertEquals(View.GONE, editor.findViewById(id).getVisibility());
        editor.titleEdit.setText("Call mum");
        editor.findViewById(R.id.create).performClick();

        // reopen reloads and redraws the list, so made.titleY is the title's row in this fresh
        // bitmap.
        Bitmap high = bitmapOf(reopen(controller).view[0]);
        Schedule made = titled(0, "Call mum");
        assertTrue(ink(high, 10, made.titleY, 200, made.titleY + 18) > 50);
        // The band 22 to 32 pixels below the title's top, where a date line would stand, must hold
        // no dark pixel at all.
        assertEquals(0, ink(high, 10, made.titleY + 22, 200, made.titleY + 32));
    }

    @Test
    public void theMainScreenHasNoSettingsIconAndItsCornerOpensTheEditor() {
        MainActivity main = Start.launch(MainActivity.class).get();
        Bitmap high = bitmapOf(main.view[0]);
        // The pixel at (270, 40), inside the top-right corner 70 pixels wide, must equal the plain
        // background at (5, 400), so nothing is drawn there.
        assertEquals(high.getPixel(5, 400), high.getPixel(320 - 70 + 20, 40));
        // A tap on that same corner, at (300, 30), starts the editor instead.
        tap(main.view[0], 300, 30);
        assertEquals(NewSchedule.class.getName(), started(main));
    }

    @Test
    public void theDiaryLeavesOutTheDate() {
        ActivityController<DiaryActivity> controller = Start.launch(DiaryActivity.class);
        TestSupport.addToDiary("Dentist", new Date(0));
        // Heading, a blank line, then the text, with no date line between them.
        assertEquals("* Dentist\n\n** Dentist done", reopen(controller).diaryView.getText().toString());
    }

    /** Installs the pro package with its launch activity. */
    private static void installPro() {
        // Only the package name is set; the launcher lookup below answers for a MAIN and LAUNCHER
        // intent that is limited to that package.
        PackageInfo pro = new PackageInfo();
        pro.packageName = "com.draranix.zeetime.pro";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(pro);
        ResolveInfo launcher = new ResolveInfo();
        launcher.activityInfo = new ActivityInfo();
        launcher.activityInfo.packageName = pro.packageName;
        launcher.activityInfo.name = "com.draranix.zeetime.MainActivity";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pro.packageName), launcher);
    }

    @Test
    public void withProInstalledYesStartsProOnce() {
        // The static flag is set before the launch, because the question is asked while
        // MainActivity starts.
        Schedule.AskForPlusStart = true;
        installPro();
        Start.launch(MainActivity.class);
        // Starts made during the launch are dropped, so the next one read comes from the answer.
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        answer(DialogInterface.BUTTON_POSITIVE);
        Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(new ComponentName("com.draranix.zeetime.pro", "com.draranix.zeetime.MainActivity"), intent.getComponent());

        // Clears the last dialog, so a null afterwards means the second launch asked nothing.
        ShadowDialog.reset();
        Start.launch(MainActivity.class);
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void withProInstalledTheDiaryOffersToStartPro() {
        Schedule.AskForPlusStart = true;
        // The static reference is cleared so that no main activity from an earlier test takes
        // part, and the diary has to make the offer on its own.
        MainActivity.thisActivity = null;
        installPro();
        Start.launch(DiaryActivity.class);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        answer(DialogInterface.BUTTON_POSITIVE);
        assertEquals("com.draranix.zeetime.pro", shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void withProInstalledNoDoesNothingMore() {
        Schedule.AskForPlusStart = true;
        installPro();
        Start.launch(MainActivity.class);
        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        // After No, nothing is started at all.
        answer(DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
