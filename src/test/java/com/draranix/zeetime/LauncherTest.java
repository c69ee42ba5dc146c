/*
 * Starts each launcher activity through Start.launch, which registers the calendar provider and
 * grants READ_CALENDAR first, and checks what each one shows. Drawn screens are judged with
 * TestSupport.ink, a count of near-black pixels in a rectangle, so the checks look for dark text
 * in a region rather than for exact pixels. The diary test adds its entry after the launch and
 * then reopens the screen, because the pause and resume is what makes it load and show the entry.
 */
package com.draranix.zeetime;

import static com.draranix.zeetime.TestSupport.bitmapOf;
import static com.draranix.zeetime.TestSupport.ink;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.util.Date;

/** Each launcher entry, started as the start example starts it, in either flavor. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest {

    @Test
    public void mainActivityShowsThreeColouredListsWithHeadings() {
        MainActivity main = Start.launch(MainActivity.class).get();
        // One background colour per list, sampled at (5, 400), well below the heading and
        // description bands, so the three can be compared after the loop.
        int[] background = new int[3];
        for (int list = 0; list < 3; list++) {
            Bitmap bitmap = bitmapOf(main.view[list]);
            assertEquals(320, bitmap.getWidth());
            // The box from (10, 10) to (250, 38) must hold more than 100 dark pixels for a
            // heading, and the band from 40 to 58 below it more than 50 for a description.
            assertTrue("heading of list " + list, ink(bitmap, 10, 10, 250, 38) > 100);
            assertTrue("description of list " + list, ink(bitmap, 10, 40, 250, 58) > 50);
            background[list] = bitmap.getPixel(5, 400);
        }
        // Three pairwise checks, so no two of the lists may share a background colour.
        assertNotEquals(background[0], background[1]);
        assertNotEquals(background[1], background[2]);
        assertNotEquals(background[0], background[2]);
    }

    @Test
    public void diaryActivityShowsTheDiaryThroughItsTemplate() {
        ActivityController<DiaryActivity> controller = Start.launch(DiaryActivity.class);
        TestSupport.addToDiary("Dentist", new Date(0));
        DiaryActivity diary = TestSupport.reopen(controller);
        String text = ((EditText) diary.findViewById(R.id.diaryView)).getText().toString();
        // Only the start and the end are checked, because the free flavor leaves the date line out
        // while the pro flavor prints one between them.
        assertTrue(text, text.startsWith("* Dentist\n"));
        assertTrue(text, text.endsWith("** Dentist done"));
    }

    @Test
    public void zeeViewActivityShowsTwelveMonthRows() {
        ZeeViewActivity overview = Start.launch(ZeeViewActivity.class).get();
        Bitmap bitmap = bitmapOf(overview.view);
        assertTrue("heading", ink(bitmap, 10, 10, 200, 28) > 50);
        // monthY holds each month row's top as the activity drew it, and the 50 by 20 box there
        // must hold more than 20 dark pixels.
        for (int month = 0; month < 12; month++)
            assertTrue("row of month " + month, ink(bitmap, 10, overview.monthY[month], 60, overview.monthY[month] + 20) > 20);
    }
}
