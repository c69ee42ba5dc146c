/*
 * Checks how the pro flavor links to the device calendar, using the devicecalendar
 * CalendarProvider as Robolectric's content provider for CalendarContract. Calendars and events
 * are written through the application's content resolver by the calendar and event helpers, and
 * Schedule.SelectedCalendars together with Schedule.Save decide which of them the lists load. The
 * tests cover the permission request behind the settings corner, the selection screen and the
 * choice it stores, a missing provider, and how events are filed into the three lists. Past events
 * are drawn grey, and hiding an event keeps it loaded but leaves it out of the shown lists.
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
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;
import android.widget.Button;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import devicecalendar.CalendarProvider;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class CalendarTest {

    /**
     * Inserts a calendar row and returns the id parsed from the returned URI; with visible set to
     * 0 the selection screen is expected to leave the calendar out.
     */
    private static long calendar(String name, int visible) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Calendars.NAME, name);
        values.put(CalendarContract.Calendars.VISIBLE, visible);
        ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();
        return ContentUris.parseId(resolver.insert(CalendarContract.Calendars.CONTENT_URI, values));
    }

    /**
     * Inserts a one-hour event starting fromNow milliseconds from the current time, with its
     * description made from the title.
     */
    private static void event(long calendarId, String title, long fromNow) {
        ContentValues values = new ContentValues();
        values.put(CalendarContract.Events.CALENDAR_ID, calendarId);
        values.put(CalendarContract.Events.TITLE, title);
        values.put(CalendarContract.Events.DESCRIPTION, title + " notes");
        values.put(CalendarContract.Events.DTSTART, System.currentTimeMillis() + fromNow);
        values.put(CalendarContract.Events.DTEND, System.currentTimeMillis() + fromNow + 3600000L);
        RuntimeEnvironment.getApplication().getContentResolver().insert(CalendarContract.Events.CONTENT_URI, values);
    }

    /**
     * Titles on list 0, 1 or 2 in the order last loaded, leaving out those marked Hide.
     */
    private static List<String> shown(int list) {
        List<String> titles = new ArrayList<>();
        for (Schedule schedule : Schedule.schedules[list].schedules)
            if (!schedule.Hide)
                titles.add(schedule.title);
        return titles;
    }

    @Test
    public void theSettingsIconAsksForTheCalendarThenItsSelectionIsStored() {
        // A fresh start of the app, which has not asked for the calendar yet.
        ZeeTimeApplication.PermissionRequested = false;
        // Both static flags are reset, and the provider is set up here without Start.launch, so
        // READ_CALENDAR stays ungranted.
        SelectCalendars.SelectAborted = false;
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        calendar("Home", 1);
        // Old is invisible, so only Home and Work should appear, in the order they were inserted.
        calendar("Old", 0);
        long work = calendar("Work", 1);
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        MainActivity main = controller.get();
        // Even without the permission, the first start is expected to open the selection screen
        // once by itself.
        assertEquals("opened once by itself", SelectCalendars.class.getName(), started(main));

        // (300, 30) is the settings corner; without the permission a tap there must request
        // READ_CALENDAR and start nothing.
        tap(main.view[0], 300, 30);
        assertEquals(Manifest.permission.READ_CALENDAR, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(started(main));
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
        // The grant and this call play the user allowing the request; the
        // afterADenialTheSettingsIconAsksAgain test checks that the app uses request code 4711.
        main.onRequestPermissionsResult(4711, new String[]{Manifest.permission.READ_CALENDAR}, new int[]{PackageManager.PERMISSION_GRANTED});
        tap(main.view[0], 300, 30);
        assertEquals(SelectCalendars.class.getName(), started(main));

        SelectCalendars select = follow(SelectCalendars.class).get();
        assertEquals("Home", select.calendar[0].getText().toString());
        assertEquals("Work", select.calendar[1].getText().toString());
        // The third slot is hidden, because only two visible calendars exist.
        assertEquals(View.GONE, select.calendar[2].getVisibility());
        select.calendar[1].performClick();
        // Work is checked and day mode picked before the choice is applied.
        select.dayRadio.performClick();
        select.findViewById(R.id.apply).performClick();
        assertTrue(select.isFinishing());

        shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
        reopen(controller);
        // Once the selection has been applied, the resume must not open the screen again.
        assertNull("not opened by itself again", started(main));
        // SelectedCalendars is indexed by slot on the screen: slot 1 holds Work's id, and the
        // unchecked slot 0 holds -1.
        assertEquals(work, Schedule.SelectedCalendars[1]);
        assertEquals(-1, Schedule.SelectedCalendars[0]);
        assertTrue(Schedule.PrioDay);
        assertFalse(Schedule.PrioWeek);
        // A fresh selection screen must read the stored choice back.
        select = follow(SelectCalendars.class).get();
        assertTrue(select.calendar[1].isChecked());
        assertFalse(select.calendar[0].isChecked());
        assertTrue(select.dayRadio.isChecked());
    }

    @Test
    public void afterADenialTheSettingsIconAsksAgain() {
        // With the rationale flag set, a request is still expected, but only on the tap and not at
        // startup.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_CALENDAR, true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(shadowOf(main).getLastRequestedPermission());
        tap(main.view[0], 300, 30);
        assertEquals(4711, shadowOf(main).getLastRequestedPermission().requestCode);
    }

    @Test
    public void aCalendarUncheckedAfterAnotherWasDeletedStaysUnselected() {
        Start.launch(MainActivity.class);
        long home = calendar("Home", 1);
        calendar("Work", 1);
        long club = calendar("Club", 1);
        // Club is selected in slot 2, its position among Home, Work and Club.
        Schedule.SelectedCalendars[2] = club;
        Schedule.Save(true);
        RuntimeEnvironment.getApplication().getContentResolver().delete(CalendarContract.Calendars.CONTENT_URI, "_id = " + home, null);
        SelectCalendars select = follow(SelectCalendars.class).get();
        // With Home deleted, Club moves up to slot 1 and shows checked there; unchecking it must
        // remove its id from every slot.
        assertTrue(select.calendar[1].isChecked());
        select.calendar[1].performClick();
        select.findViewById(R.id.apply).performClick();
        assertFalse(Arrays.toString(Schedule.SelectedCalendars), Arrays.toString(Schedule.SelectedCalendars).contains(String.valueOf(club)));
    }

    @Test
    public void withoutACalendarProviderTheScreensStillOpen() {
        // The permission is granted but no provider is registered for the calendar authority; the
        // selection screen must still open, with its first slot hidden.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
        Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, follow(SelectCalendars.class).get().calendar[0].getVisibility());
    }

    @Test
    public void eventsOfTheSelectedCalendarsFillTheListsAndHideHolds() {
        ActivityController<MainActivity> controller = Start.launch(MainActivity.class);
        long day = 24 * 3600000L;
        long home = calendar("Home", 1);
        long other = calendar("Other", 1);
        event(home, "Standup", 2 * day);
        event(home, "Trip", 100 * day);
        event(home, "Early", day);
        event(home, "Review", 10 * day);
        event(home, "Past", -2 * 3600000L);
        // Foreign belongs to an unselected calendar, so it must appear on no list.
        event(other, "Foreign", 2 * day);
        Schedule.SelectedCalendars[0] = home;
        Schedule.Save(true);
        MainActivity main = reopen(controller);
        // In the default week mode, list 0 takes the past event and those up to a few days ahead
        // in date order, 10 days goes to list 1, and 100 days to list 2.
        assertEquals(Arrays.asList("Past", "Early", "Standup"), shown(0));
        assertEquals(Arrays.asList("Review"), shown(1));
        assertEquals(Arrays.asList("Trip"), shown(2));

        Bitmap high = bitmapOf(main.view[0]);
        Schedule past = titled(0, "Past");
        // An obsolete title has no dark pixel; its text is drawn in Color.LTGRAY, and the loop
        // below counts exact matches of that colour.
        assertEquals("obsolete: no black", 0, ink(high, 10, past.titleY, 200, past.titleY + 18));
        int grey = 0;
        for (int x = 10; x < 100; x++)
            for (int y = past.titleY; y < past.titleY + 18; y++)
                if (high.getPixel(x, y) == Color.LTGRAY)
                    grey++;
        assertTrue("obsolete: grey", grey > 10);

        // A tap five pixels into Standup's row opens the editor on that event.
        tap(main.view[0], 20, titled(0, "Standup").titleY + 5);
        NewSchedule editor = follow(NewSchedule.class).get();
        // For a calendar event the two buttons read close and hide instead of save and remove.
        assertEquals(editor.getString(R.string.close), ((Button) editor.findViewById(R.id.create)).getText().toString());
        assertEquals(editor.getString(R.string.hide), ((Button) editor.findViewById(R.id.remove)).getText().toString());
        editor.findViewById(R.id.remove).performClick();
        // After No, the event is still loaded but marked Hide, so shown() leaves it out while
        // titled() still finds it.
        answer(DialogInterface.BUTTON_NEGATIVE);
        reopen(controller);
        assertEquals(Arrays.asList("Past", "Early"), shown(0));
        assertTrue(titled(0, "Standup").Hide);
    }
}
