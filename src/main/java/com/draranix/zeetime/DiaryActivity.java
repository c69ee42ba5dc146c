/*
 * Shows the stored diary as one text built from a template, copies that text to the clipboard, and
 * lets the same field switch to editing the template itself. The settings flag is the shared state
 * that joins these steps. While it is true, the field holds the template, and onResume skips
 * reloading so the edits are not overwritten. The second press of the settings button saves the
 * template and rebuilds the diary text from it.
 */
package com.draranix.zeetime;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ToggleButton;

public class DiaryActivity extends Activity {

    EditText        diaryView;
    ToggleButton    settingsButton;
    /**
     * True while the field shows the template instead of diary text; flipped only by onSettings.
     */
    boolean         settings = false;

    /**
     * Set in onCreate, so it refers to the most recently created instance.
     */
    public static DiaryActivity thisActivity = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_diary);

        diaryView = (EditText) findViewById(R.id.diaryView);
        thisActivity = this;

        settingsButton = (ToggleButton) findViewById(R.id.settingsButton);
    }

    @Override
    protected void onResume() {
        super.onResume();
        ZeeTimeApplication.activityResumed(this);
        ZeeTimeApplication.Initialize();
        // --- reload, unless the field holds the template being edited
        if (!settings)
            Reload();
    }

    private void Reload() {

        // Loads schedules and the diary fresh on every resume outside template editing, so the
        // text reflects changes made by other screens.
        Schedule.Load(BuildConfig.FLAVOR.equals("pro"));

        // --- fill text
        String              diaryText = "";
        Schedule.Diary      currentDiary = null;

        // Each entry appends one fresh copy of the template. replace runs over the whole
        // accumulated text, but earlier copies have already had their placeholders filled, so in
        // practice only the new copy is changed.
        for (int currentDiaryEntry = 0; currentDiaryEntry < Schedule.diary.size(); currentDiaryEntry++) {
            currentDiary = Schedule.diary.get(currentDiaryEntry);
            diaryText += Schedule.diaryTemplate.replace("[Title]", currentDiary.title);
            // Only the pro flavor shows a date. Otherwise the "** [Date]" marker is removed, and a
            // bare "[Date]" without that prefix stays in the text.
            if (BuildConfig.FLAVOR.equals("pro"))
                diaryText = diaryText.replace("[Date]", currentDiary.dateTime.toString());
            else
                diaryText = diaryText.replace("** [Date]", "");
            diaryText = diaryText.replace("[Text]", currentDiary.description);
        }

        // --- fill views
        diaryView.setText(diaryText);

        // --- forbid keyboard
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
    }

    /**
     * Copies whatever the field holds at the time, diary or template, as plain text labelled
     * "text".
     */
    public void onSaveDiary(View v) {
        ClipboardManager myClipboard;
        myClipboard = (ClipboardManager)ZeeTimeApplication.getContext().getSystemService(CLIPBOARD_SERVICE);
        ClipData myClip;
        myClip = ClipData.newPlainText("text", diaryView.getText().toString());

        if(myClipboard!= null && myClip != null){
            myClipboard.setPrimaryClip(myClip);
        }
    }

    /**
     * The first press shows the template for editing. The second press stores it with Save(true),
     * whatever the flavor, and refills the field with diary text.
     */
    public void onSettings(View v) {
        if (settings == false) {
            settingsButton.setPressed(true);
            diaryView.setText(Schedule.diaryTemplate);
            settings = true;
        } else {
            Schedule.diaryTemplate = diaryView.getText().toString();
            Schedule.Save(true);
            Reload();
            settingsButton.setPressed(true);
            settings = false;
        }
    }

}
