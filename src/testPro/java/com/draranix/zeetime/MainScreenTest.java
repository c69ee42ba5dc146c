/*
 * Robolectric tests that draw the main screen with native graphics and read pixels from its list
 * bitmaps. Schedules are saved with store after the launch, and the screen is read again through
 * reopen. Each schedule's titleY then anchors fixed pixel bands for its title, dashed line and
 * date line, and one fixed point checks the colour of the settings icon. The second test only
 * compares list widths on a large landscape screen.
 */
package com.draranix.zeetime;

import static com.draranix.zeetime.TestSupport.bitmapOf;
import static com.draranix.zeetime.TestSupport.ink;
import static com.draranix.zeetime.TestSupport.reopen;
import static com.draranix.zeetime.TestSupport.schedule;
import static com.draranix.zeetime.TestSupport.store;
import static com.draranix.zeetime.TestSupport.titled;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.util.Calendar;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainScreenTest {

    @Test
    public void listsShowSchedulesWithTheirLinesAndTheSettingsIcon() {
        ActivityController<MainActivity> controller = Start.launch(MainActivity.class);
        Calendar soon = Calendar.getInstance();
        soon.add(Calendar.DAY_OF_MONTH, 3);
        // The -1 date fields leave the first schedule undated, which the no-date-line check relies
        // on; the second is three days ahead at hour 9.
        store(schedule(1, "Call plumber", -1, -1, -1, -1),
                schedule(1, "Tax return", soon.get(Calendar.YEAR), soon.get(Calendar.MONTH), soon.get(Calendar.DAY_OF_MONTH), 9));
        Bitmap high = bitmapOf(reopen(controller).view[0]);
        Schedule undated = titled(0, "Call plumber");
        Schedule dated = titled(0, "Tax return");
        for (Schedule schedule : new Schedule[]{undated, dated}) {
            assertTrue(schedule.title, ink(high, 10, schedule.titleY, 200, schedule.titleY + 18) > 50);
            // The dashed line lies 43 px below the title: x 5 samples the background, x 12 must
            // fall on a dash and x 15 in a gap.
            int lineY = schedule.titleY + 43;
            int background = high.getPixel(5, lineY);
            assertNotEquals("a dash", background, high.getPixel(12, lineY));
            assertEquals("a gap between dashes", background, high.getPixel(15, lineY));
        }
        assertTrue("date line", ink(high, 10, dated.titleY + 22, 200, dated.titleY + 32) > 30);
        assertEquals("no date line", 0, ink(high, 10, undated.titleY + 22, 200, undated.titleY + 32));
        // 320 - 70 + 20 gives x 270, a point that must be exactly this opaque red.
        assertEquals("settings icon", 0xFFB03030, high.getPixel(320 - 70 + 20, 40));
    }

    @Test
    @Config(qualifiers = "large-land")
    public void aLargeLandscapeScreenGivesEachListAThirdOfItsWidth() {
        MainActivity main = Start.launch(MainActivity.class).get();
        // This is integer division, so a display width of 1000 would expect lists 333 wide.
        for (ImageView view : main.view)
            assertEquals(Support.GetDisplayWidth(main) / 3, bitmapOf(view).getWidth());
    }
}
