/*
 * Checks the pro diary screen. Entries added through TestSupport.addToDiary appear after a reopen,
 * each rendered through the template by filling in [Title], [Date] and [Text]. The save button
 * copies the shown text to the clipboard, and the settings button switches between editing the
 * template and showing the entries rendered with it.
 */
package com.draranix.zeetime;

import static com.draranix.zeetime.TestSupport.addToDiary;
import static com.draranix.zeetime.TestSupport.reopen;
import static org.junit.Assert.assertEquals;

import android.content.ClipboardManager;
import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Date;

@RunWith(RobolectricTestRunner.class)
public class DiaryTest {

    @Test
    public void theDiaryShowsItsEntriesCopiesThemAndEditsItsTemplate() {
        ActivityController<DiaryActivity> controller = Start.launch(DiaryActivity.class);
        Date date = new Date(1700000000000L);
        addToDiary("Dentist", date);
        addToDiary("Haircut", date);
        DiaryActivity diary = reopen(controller);
        // The date prints through Date.toString, and entries are joined with no separator, so the
        // second heading follows the first entry's text directly.
        assertEquals("* Dentist\n** " + date + "\n** Dentist done* Haircut\n** " + date + "\n** Haircut done",
                diary.diaryView.getText().toString());

        diary.findViewById(R.id.saveDiary).performClick();
        ClipboardManager clipboard = (ClipboardManager) RuntimeEnvironment.getApplication().getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(diary.diaryView.getText().toString(), clipboard.getPrimaryClip().getItemAt(0).getText().toString());

        // The first press shows the template itself for editing.
        diary.settingsButton.performClick();
        assertEquals("* [Title]\n** [Date]\n** [Text]", diary.diaryView.getText().toString());
        diary.diaryView.setText("[Title]: [Text]\n");
        // The second press stores the edited template and renders with it; the template's trailing
        // newline is what keeps the entries apart.
        diary.settingsButton.performClick();
        assertEquals("Dentist: Dentist done\nHaircut: Haircut done\n", diary.diaryView.getText().toString());
        assertEquals("Dentist: Dentist done\nHaircut: Haircut done\n", reopen(controller).diaryView.getText().toString());

        // Entering edit mode, then a pause and resume, then leaving it must keep the stored
        // template rather than take the rendered text.
        diary.settingsButton.performClick();
        reopen(controller).settingsButton.performClick();
        assertEquals("the template kept over a pause", "[Title]: [Text]\n", Schedule.diaryTemplate);
    }
}
