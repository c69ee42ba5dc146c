/*
 * Keeps the app's schedule entries in three static lists and stores them in SharedPreferences,
 * along with the diary and the calendar choices, under keys that carry an index. Load rebuilds the
 * lists from stored entries and reads the diary. In the pro flavor it also reads the selected
 * calendar IDs and calls GetEvents, which pulls events from the Android calendar provider into the
 * list for each event's type. Save writes everything back and needs Load to have run first.
 * Entries match by title, text and optionally type, never by date, and the static Search filters
 * by year, month and day, with -1 as a wildcard.
 */
package com.draranix.zeetime;

import android.Manifest;
import android.content.ContentResolver;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.provider.CalendarContract;
import android.support.v4.app.ActivityCompat;
import android.util.Log;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

/**
 * One schedule entry; the date fields start at -1. For entries built from calendar events, Month
 * follows Calendar.MONTH numbering, so January is 0.
 */
class Schedule {
    public String title, text;
    /**
     * Calendar events are filed in schedules[type - 1], so GetEvents stores only types 1 to 3 in
     * the lists.
     */
    int type, textX, textY, titleX, titleY, textHeight, titleHeight, textColor;
    int Year = -1, Month = -1, Day = -1, Hour = -1, Minute = -1;
    /**
     * FromCalendar marks entries created by GetEvents. ObsoleteEvent is set in memory when the
     * event type comes back as 4 and is never stored.
     */
    boolean FromCalendar = false, ObsoleteEvent = false;
    /**
     * Hidden entries stay in their list and are saved, so equality searches still find them.
     */
    boolean Hide = false;
    /**
     * Diary entries are stored by position, with DiarySize giving the count.
     */
    public static ArrayList<Diary> diary = new ArrayList<Diary>();
    static boolean PermanentDiary = false;
    static boolean AskForDataConvert = true;
    static boolean AskForPlusStart = true;
    static Bitmap[] bitmap = new Bitmap[3];
    /**
     * One slot per calendar check box, each holding a calendar ID or -1 for an empty slot.
     * GetEvents queries only the slots that are not -1.
     */
    static long[] SelectedCalendars = new long[ZeeTimeApplication.CalendarCount];
    static boolean InitialCalendarsSelected = false;

    /**
     * Collects matches from all three lists in list order, hidden entries included; for example,
     * Search(-1, -1, -1) returns every entry. The list slots are null until Load runs, so calling
     * this earlier throws a NullPointerException.
     */
    public static ArrayList<Schedule> Search(int Year, int Month, int Day) {
        ArrayList<Schedule> returnValue = new ArrayList<Schedule>();
        returnValue.addAll(schedules[0].Search(Year, Month, Day));
        returnValue.addAll(schedules[1].Search(Year, Month, Day));
        returnValue.addAll(schedules[2].Search(Year, Month, Day));
        return returnValue;
    }

    public static class ScheduleList {
        public ArrayList<Schedule> schedules = new ArrayList<Schedule>();

        /**
         * A linear scan that returns the index of the first entry Equals reports as the same, or
         * -1. Dates and Hide are not compared, so the first entry with a matching title and text
         * (and type unless ignoreType) wins.
         */
        int Search(Schedule schedule, boolean ignoreType) {
            int i;

            for (i = 0; i < schedules.size(); i++)
                if (schedule.Equals(schedules.get(i), ignoreType))
                    return i;
            return -1;
        }

        /**
         * Collections.sort is stable, so entries within the same minute keep their current
         * relative order.
         */
        public void Sort() {
            Collections.sort(schedules, new Comparator<Schedule>() {
                // Builds a Calendar from each entry's fields and compares them. Seconds and
                // milliseconds are cleared, so entries with the same minute compare equal.
                public int compare(Schedule s1, Schedule s2) {
                    Calendar calDate1 = Calendar.getInstance();
                    Calendar calDate2 = Calendar.getInstance();
                    calDate1.clear();
                    calDate2.clear();
                    calDate1.set(s1.Year, s1.Month, s1.Day, s1.Hour, s1.Minute);
                    calDate2.set(s2.Year, s2.Month, s2.Day, s2.Hour, s2.Minute);
                    return calDate1.compareTo(calDate2);
                }
            });
        }

        /**
         * An argument of -1 matches any value in that field; for example, (2024, 5, -1) keeps
         * every entry with Year 2024 and Month 5, on any day. The returned list is new but holds
         * the same Schedule objects, so changing them changes the stored entries.
         */
        public ArrayList<Schedule> Search(int Year, int Month, int Day) {
            int i;
            ArrayList<Schedule> tempSchedule = new ArrayList<Schedule>();
            Schedule currentSchedule;
            boolean YearFound, MonthFound, DayFound;

            for (i = 0; i < schedules.size(); i++) {
                currentSchedule = schedules.get(i);
                YearFound = (currentSchedule.Year == Year || Year == -1);
                MonthFound = (currentSchedule.Month == Month || Month == -1);
                DayFound = (currentSchedule.Day == Day || Day == -1);
                if (YearFound && MonthFound && DayFound)
                    tempSchedule.add(currentSchedule);
            }
            return tempSchedule;
        }

        /**
         * Marks the first entry equal to baseSchedule, type included, as hidden and returns 0, or
         * logs and returns -1 when none matches. The change stays in memory until Save runs.
         */
        int SetHide(Schedule baseSchedule) {
            int scheduleHitNumber = Search(baseSchedule, false);
            if (scheduleHitNumber == -1) {
                Log.e("Hide", "Cannot find schedule to hide");
                return -1;
            }
            else {
                Log.i("Hide", "Hide schedule: " + schedules.get(scheduleHitNumber).title);
                schedules.get(scheduleHitNumber).Hide = true;
                return 0;
            }
        }
    }

    static class Diary {
        String title, description;
        Date dateTime;
    }

    /**
     * Slots 0 to 2 hold the lists for types 1 to 3 and stay null until Load creates them.
     */
    static ScheduleList[] schedules = new ScheduleList[3];

    /**
     * Set from the radio buttons in SelectCalendars, stored by SaveCalendars and restored by
     * LoadCalendars.
     */
    public static boolean PrioWeek = true;
    public static boolean PrioDay = false;
    public static boolean PrioDays = false;

    public static String diaryTemplate = "";

    // Read single schedule list
    private static ArrayList<Schedule> LoadSchedules(String listIndex, SharedPreferences preferences) {
        ArrayList<Schedule> schedules = new ArrayList<Schedule>();
        String indexString;
        int size, i;

        // Keys are the name, then listIndex, "_" and the position; for example, entry 0 of list
        // "2" keeps its title under "Title2_0". Only ScheduleSize entries are read, so keys left
        // past that count by a longer earlier save are ignored.
        size = preferences.getInt("ScheduleSize" + listIndex, 0);
        for (i = 0; i < size; i++) {
            Schedule schedule = new Schedule();
            indexString = String.valueOf(i);
            schedule.title = preferences.getString("Title" + listIndex + "_" + indexString, "");
            schedule.text = preferences.getString("Description" + listIndex + "_" + indexString, "");
            schedule.type = preferences.getInt("Type" + listIndex + "_" + indexString, 0);
            // A missing date field becomes 0 here, not the -1 a new Schedule starts with.
            schedule.Year = preferences.getInt("Year" + listIndex + "_" + indexString, 0);
            schedule.Month = preferences.getInt("Month" + listIndex + "_" + indexString, 0);
            schedule.Day = preferences.getInt("Day" + listIndex + "_" + indexString, 0);
            schedule.Minute = preferences.getInt("Minute" + listIndex + "_" + indexString, 0);
            schedule.Hour = preferences.getInt("Hour" + listIndex + "_" + indexString, 0);
            schedule.FromCalendar = preferences.getBoolean("FromCalendar" + listIndex + "_" + indexString, false);
            schedule.Hide = preferences.getBoolean("Hide" + listIndex + "_" + indexString, false);
            // Hidden entries are appended even when they came from a calendar. GetEvents then
            // finds an equal entry and does not add a visible copy of a hidden event.
            if (schedule.Hide) {
                schedules.add(schedules.size(), schedule);
                Log.i("Load", "Load hidden schedule: " + schedule.title);
            }
            else if (schedule.FromCalendar == false) {
                // Visible local entries go to the front, which reverses their stored order: stored
                // A, hidden H, B becomes B, A, H. Visible calendar entries are skipped because
                // GetEvents re-creates them.
                schedules.add(0, schedule);
                Log.i("Load", "Load schedule: " + schedule.title);
            }
        }
        return schedules;
    }

    // Read entire diary
    private static void LoadDiary(SharedPreferences preferences) {
        String indexString;
        int i, size;
        // Clearing first makes a repeated load replace the diary rather than append to it.
        diary.clear();

        size = preferences.getInt("DiarySize", 0);
        Schedule.PermanentDiary = preferences.getBoolean("PermanentDiary", false);
        Schedule.diaryTemplate = preferences.getString("DiaryTemplate", "* [Title]\n** [Date]\n** [Text]");

        for (i = 0; i < size; i++) {
            Diary diaryEntry = new Diary();
            indexString = String.valueOf(i);
            diaryEntry.title = preferences.getString("DiaryEntry_" + indexString, "");
            diaryEntry.description = preferences.getString("DiaryDescription_" + indexString, "");
            // Times are stored as epoch milliseconds; a missing key gives 0, the epoch itself.
            diaryEntry.dateTime = new Date(preferences.getLong("DiaryTime_" + indexString, 0));
            diary.add(diaryEntry);
        }
    }

    // Read selected calendars
    private static void LoadCalendars(SharedPreferences preferences) {
        int i;
        String indexString;

        Schedule.InitialCalendarsSelected = preferences.getBoolean("InitialCalendarsSelected", false);
        Schedule.PrioWeek = preferences.getBoolean("PrioWeek", true);
        Schedule.PrioDay = preferences.getBoolean("PrioDay", false);
        Schedule.PrioDays = preferences.getBoolean("PrioDays", false);
        for (i = 0; i < SelectedCalendars.length; i++) {
            indexString = String.valueOf(i);
            // A missing key gives -1, which leaves that slot empty.
            SelectedCalendars[i] = preferences.getLong("CalendarID_" + indexString, -1);
        }
    }

    static void Load(boolean ProVersion) {
        Load(ZeeTimeApplication.preferences, ProVersion);
    }

    /**
     * Creates fresh ScheduleList objects, so entries held only in memory are dropped; call Save
     * first to keep them.
     */
    static void Load(SharedPreferences preferences, boolean ProVersion) {
        int i;

        // AskForDataConvert is read only when ProVersion is true; otherwise its in-memory value
        // stays.
        if (ProVersion)
            Schedule.AskForDataConvert = preferences.getBoolean("AskForDataConvert", true);

        for (i = 0; i < 3; i++) {
            schedules[i] = new ScheduleList();
            schedules[i].schedules = LoadSchedules(String.valueOf(i+1), preferences);
        }
        LoadDiary(preferences);
        // Calendars and events load only when the build flavor is pro and ProVersion is true.
        // LoadCalendars must come first because GetEvents builds its query from SelectedCalendars.
        if (BuildConfig.FLAVOR.equals("pro") && ProVersion) {
            LoadCalendars(preferences);
            // Load calendar events
            GetEvents();
        }
    }

    // Save single schedule list
    private static void SaveSchedules(ArrayList<Schedule> schedules, String listIndex, SharedPreferences.Editor preferencesEditor) {
        Schedule schedule;
        int i;
        String indexString;

        // Every entry is written, visible calendar entries too, although LoadSchedules skips those
        // when reading.
        preferencesEditor.putInt("ScheduleSize" + listIndex, schedules.size());
        for (i = 0; i < schedules.size(); i++) {
            schedule = schedules.get(i);
            if (schedule.Hide)
                Log.i("Save", "Save hidden schedule: " + schedule.title);

            indexString = String.valueOf(i);
            preferencesEditor.putString("Title" + listIndex + "_" + indexString, schedule.title);
            preferencesEditor.putString("Description" + listIndex + "_" + indexString, schedule.text);
            preferencesEditor.putInt("Type" + listIndex + "_" + indexString, schedule.type);
            preferencesEditor.putInt("Year" + listIndex + "_" + indexString, schedule.Year);
            preferencesEditor.putInt("Month" + listIndex + "_" + indexString, schedule.Month);
            preferencesEditor.putInt("Day" + listIndex + "_" + indexString, schedule.Day);
            preferencesEditor.putInt("Minute" + listIndex + "_" + indexString, schedule.Minute);
            preferencesEditor.putInt("Hour" + listIndex + "_" + indexString, schedule.Hour);
            preferencesEditor.putBoolean("FromCalendar" + listIndex + "_" + indexString, schedule.FromCalendar);
            preferencesEditor.putBoolean("Hide" + listIndex + "_" + indexString, schedule.Hide);
            // TODO remove necessity of comitting
            preferencesEditor.commit();
        }
    }

    // Save entire diary
    private static void SaveDiary(SharedPreferences.Editor preferencesEditor) {
        Diary diaryEntry;
        int i;
        String indexString;

        preferencesEditor.putBoolean("PermanentDiary", Schedule.PermanentDiary);
        preferencesEditor.putInt("DiarySize", diary.size());
        preferencesEditor.putString("DiaryTemplate", Schedule.diaryTemplate);
        preferencesEditor.commit();
        for (i = 0; i < diary.size(); i++) {
            diaryEntry = diary.get(i);
            indexString = String.valueOf(i);

            preferencesEditor.putString("DiaryEntry_" + indexString, diaryEntry.title);
            preferencesEditor.putString("DiaryDescription_" + indexString, diaryEntry.description);
            // Each diary entry needs a non-null dateTime, since getTime is called on it.
            preferencesEditor.putLong("DiaryTime_" + indexString, diaryEntry.dateTime.getTime());
            preferencesEditor.commit();
        }
    }

    // Save selected calendars
    private static void SaveCalendars(SharedPreferences.Editor preferenceEditor) {
        int i;
        String indexString;

        preferenceEditor.putBoolean("InitialCalendarsSelected", Schedule.InitialCalendarsSelected);
        preferenceEditor.putBoolean("PrioWeek", Schedule.PrioWeek);
        preferenceEditor.putBoolean("PrioDay", Schedule.PrioDay);
        preferenceEditor.putBoolean("PrioDays", Schedule.PrioDays);
        preferenceEditor.commit();
        // Empty slots are written as -1 as well, so a cleared selection overwrites the ID stored
        // earlier.
        for (i = 0; i < SelectedCalendars.length; i++) {
            indexString = String.valueOf(i);
            preferenceEditor.putLong("CalendarID_" + indexString, SelectedCalendars[i]);
            preferenceEditor.commit();
        }
    }

    static void Save(boolean ProVersion) {
        Save(ZeeTimeApplication.preferenceEditor, ProVersion);
    }

    /**
     * The three lists must already be loaded, since calling Save before Load hits null slots.
     */
    private static void Save(SharedPreferences.Editor preferenceEditor, boolean ProVersion) {
        // Writes the diary, then the calendar choices in Pro, then the three lists, and finally
        // AskForDataConvert, followed by a last commit.
        SaveDiary(preferenceEditor);

        if (ProVersion)
            // Save selected calendars only if we're in Pro version
            SaveCalendars(preferenceEditor);

        SaveSchedules(schedules[0].schedules, "1", preferenceEditor);
        SaveSchedules(schedules[1].schedules, "2", preferenceEditor);
        SaveSchedules(schedules[2].schedules, "3", preferenceEditor);

        if (ProVersion)
            preferenceEditor.putBoolean("AskForDataConvert", Schedule.AskForDataConvert);
        preferenceEditor.commit();
    }

    // Find all schedules (matching baseSchedule except for type) -> Set hide attribute
    private static void SetObsoleteToHide(int type, Schedule baseSchedule) {
        int i;

        // Date and origin are ignored; for example, a stored type 2 entry is hidden once an event
        // with the same title and text comes in as type 1.
        for (i = 0; i < schedules[0].schedules.size(); i++)
            if (schedules[0].schedules.get(i).Equals(baseSchedule, true))
                if (schedules[0].schedules.get(i).type != type)
                    schedules[0].schedules.get(i).Hide = true;
        for (i = 0; i < schedules[1].schedules.size(); i++)
            if (schedules[1].schedules.get(i).Equals(baseSchedule, true))
                if (schedules[1].schedules.get(i).type != type)
                    schedules[1].schedules.get(i).Hide = true;
        for (i = 0; i < schedules[2].schedules.size(); i++)
            if (schedules[2].schedules.get(i).Equals(baseSchedule, true))
                if (schedules[2].schedules.get(i).type != type)
                    schedules[2].schedules.get(i).Hide = true;
    }

    public static int GetEvents() {
        return GetEvents(-1, -1, -1);
    }

    /**
     * The count includes hidden entries; when reRead is true, calendar events are read again
     * first.
     */
    public static int CountEvents(boolean reRead) {
        return CountEvents(-1, -1, -1, reRead);
    }

    public static int CountEvents(int Year, int Month, int Day, boolean reRead) {
        if (reRead)
            GetEvents();
        return Search(Year, Month, Day).size();
    }

    /**
     * Returns -1 and leaves the lists unchanged when calendar permission is missing, and 0 after
     * reading the events.
     */
    public static int GetEvents(int Year, int Month, int Day) {
        Schedule schedule;
        String calTitle, calDescription, calEventLocation;
        Date dtStart;
        Date dtEnd;
        // Columns are read by position below, so this order fixes the indexes: title 1,
        // description 2, start 3, end 4, location 5.
        String[] projection = new String[]{
                CalendarContract.Events.CALENDAR_ID,
                CalendarContract.Events.TITLE,
                CalendarContract.Events.DESCRIPTION,
                CalendarContract.Events.DTSTART,
                CalendarContract.Events.DTEND,
                CalendarContract.Events.EVENT_LOCATION,
                CalendarContract.Events.ALL_DAY,};

        // Asks for permission at most once. If a rationale is due or a request was already made it
        // returns -1 without asking; otherwise it requests with code 4711 through
        // MainActivity.thisActivity and records that it asked.
        if (ZeeTimeApplication.CheckPermission(Manifest.permission.READ_CALENDAR) != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(MainActivity.thisActivity, Manifest.permission.READ_CALENDAR) || (ZeeTimeApplication.PermissionRequested == true))
                return -1;
            else
                ActivityCompat.requestPermissions(MainActivity.thisActivity, new String[]{Manifest.permission.READ_CALENDAR}, 4711);
            ZeeTimeApplication.PermissionRequested = true;
            return -1;
        }

        ContentResolver cr = ZeeTimeApplication.getContext().getContentResolver();
        int i;
        StringBuilder whereClause = new StringBuilder();
        // ORs together the IDs of the non-empty slots; slots {3, -1, 7} give CALENDAR_ID = "3" OR
        // CALENDAR_ID = "7".
        for (i = 0; i < Schedule.SelectedCalendars.length; i++)
            if (Schedule.SelectedCalendars[i] != -1) {
                if (whereClause.length() > 0)
                    whereClause.append(" OR ");
                whereClause.append(CalendarContract.Events.CALENDAR_ID + " = \"" + Schedule.SelectedCalendars[i] + "\"");
            }

        Cursor cur = cr.query(CalendarContract.Events.CONTENT_URI, projection, whereClause.toString(), null, null);
        Calendar calDateStart = Calendar.getInstance();
        Calendar calDateEnd = Calendar.getInstance();

        int dayStart = Day, dayEnd = Day;
        if (Day == -1)
            dayStart = 1;
        calDateStart.set(Year, Month, dayStart, 0, 0, 0);
        if (Day == -1)
            dayEnd = calDateStart.getActualMaximum(Calendar.DAY_OF_MONTH);
        calDateEnd.set(Year, Month, dayEnd, 23, 59, 59);
        while (cur != null && cur.moveToNext()) {
            calTitle = cur.getString(1);
            calDescription = cur.getString(2);
            calEventLocation = cur.getString(5);
            dtStart = new Date(cur.getLong(3));
            dtEnd = new Date(cur.getLong(4));

            schedule = new Schedule();
            schedule.type = Support.GetScheduleType(dtStart);
            // Rows whose start time Support.GetScheduleType maps to 0 are dropped.
            if (schedule.type == 0)
                continue;
            // Type 4 marks an obsolete event, shown as type 1
            if (schedule.type == 4) {
                schedule.ObsoleteEvent = true;
                schedule.type = 1;
            }
            schedule.title = calTitle;
            schedule.text = calDescription;
            schedule.FromCalendar = true;
            // The date fields come from the event start in the device's default time zone.
            Calendar calDate = Calendar.getInstance();
            calDate.setTimeInMillis(dtStart.getTime());
            schedule.Year = calDate.get(Calendar.YEAR);
            schedule.Month = calDate.get(Calendar.MONTH);
            schedule.Day = calDate.get(Calendar.DAY_OF_MONTH);
            schedule.Hour = calDate.get(Calendar.HOUR_OF_DAY);
            schedule.Minute = calDate.get(Calendar.MINUTE);

            // The event is added to list type - 1 only when no list already holds an entry with
            // the same title, text and type, hidden or not, so repeated reads don't duplicate
            // events.
            if ((schedules[0].Search(schedule, false) == -1) && (schedules[1].Search(schedule, false) == -1) && (schedules[2].Search(schedule, false) == -1))
                schedules[schedule.type-1].schedules.add(schedule);
            // Runs even when the event was not added, hiding copies of it filed under any other
            // type.
            SetObsoleteToHide(schedule.type, schedule);
        }
        if (cur != null)
            cur.close();
        // Sorting after all rows are in leaves each list in date and time order.
        schedules[0].Sort();
        schedules[1].Sort();
        schedules[2].Sort();
        return 0;
    }

    /**
     * Null and empty strings count as equal. A title that is empty on only one side returns false
     * at once, and the same holds for the text. Dates, Hide and FromCalendar are not compared, so
     * two type 1 entries titled "Gym" with no text are equal on any dates.
     */
    private boolean Equals(Schedule schedule, boolean ignoreType) {
        boolean titleIsEmpty, textIsEmpty, thatTitleIsEmpty, thatTextIsEmpty, titlesEqual, textsEqual, typesEqual;

        titleIsEmpty = Support.IsNullOrEmpty(title);
        textIsEmpty = Support.IsNullOrEmpty(text);
        thatTitleIsEmpty = Support.IsNullOrEmpty(schedule.title);
        thatTextIsEmpty = Support.IsNullOrEmpty(schedule.text);
        if ((titleIsEmpty && !thatTitleIsEmpty) || (!titleIsEmpty && thatTitleIsEmpty))
            return false;
        titlesEqual = true;
        if (!titleIsEmpty)
            titlesEqual = schedule.title.equals(title);
        if ((textIsEmpty && !thatTextIsEmpty) || (!textIsEmpty && thatTextIsEmpty))
            return false;
        textsEqual = true;
        if (!textIsEmpty)
            textsEqual = schedule.text.equals(text);
        typesEqual = false;
        if (schedule.type == type)
            typesEqual = true;
        else
            if (ignoreType)
                typesEqual = true;
        return (titlesEqual && textsEqual && typesEqual);
    }

    /**
     * Compares with the type included.
     */
    public boolean Equals(Schedule schedule) {
        return Equals(schedule, false);
    }
}
