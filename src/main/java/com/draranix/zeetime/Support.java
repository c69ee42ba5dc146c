/*
 * Static drawing and date helpers shared across the app. The draw methods wrap a caller's mutable
 * Bitmap in a new Canvas and paint onto it in place. Positions are mostly in density-independent
 * units, multiplied by the display density read through ZeeTimeApplication.getContext(), so that
 * context must already be set. GetScheduleType picks one of three time-window scales from flags on
 * Schedule and maps an event start date to a code from 0 to 4. The rest convert units, report
 * display size, screen class and orientation, and test strings.
 */
package com.draranix.zeetime;

import android.app.Activity;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Rect;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.DisplayMetrics;

import java.util.Date;

public class Support {
    /**
     * Three-letter month names indexed 0 to 11, the same numbering as Calendar.MONTH, so a
     * Calendar month value can index this array directly.
     */
    public static String[] months = {"Jan","Feb","Mar","Apr","May","Jun","Jul","Aug","Sep","Oct","Nov","Dec"};

    /**
     * Draws the drawable resource pic at (x, y). When scalePos is true the position is in
     * density-independent units and is multiplied by density; otherwise it is used as raw pixels.
     * The resource is decoded again on every call.
     */
    public static void drawPicToBitmap(Bitmap bitmap, float x, float y, int textColor, boolean scalePos, int pic) {
        Resources resources = ZeeTimeApplication.getContext().getResources();
        float scale = 1.0f;
        if (scalePos) {
            scale = resources.getDisplayMetrics().density;
        }
        float scaledx = (x*scale);
        float scaledy = (y*scale);
        Bitmap settingsBitmap = BitmapFactory.decodeResource(resources, pic);
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        canvas.drawBitmap(settingsBitmap, scaledx, scaledy, paint);
        canvas.save();
        canvas.translate(scaledx, scaledy);
        canvas.restore();
    }

    /**
     * Draws a horizontal dashed line from x to x + width at height y, all in density-independent
     * units; the dash pattern draws 5 pixels and then skips 1.
     */
    public static void drawLineToBitmap(Bitmap bitmap, int x, int y, int width, int color) {
        Canvas canvas = new Canvas(bitmap);
        Paint paint = new Paint();
        paint.setColor(color);
        paint.setPathEffect(new DashPathEffect(new float[]{5, 1}, 0));
        canvas.drawLine(GetUpScale(x), GetUpScale(y), GetUpScale(x+width), GetUpScale(y), paint);
    }

    /**
     * Draws gText at (x, y) in density-independent units with a text size of height times density;
     * null text draws nothing.
     */
    public static void drawTextToBitmap(Bitmap bitmap, int x, int y, String gText, int height, int textColor) {
        if (gText == null) return;
        Resources resources = ZeeTimeApplication.getContext().getResources();
        float scale = resources.getDisplayMetrics().density;
        Canvas canvas = new Canvas(bitmap);
        TextPaint paint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(textColor);
        Rect bounds = new Rect();
        paint.setTextSize((int) (height * scale));
        String newText = gText;
        int outSide;
        // Shorten the text until it fits into the bitmap width
        do {
            paint.getTextBounds(newText, 0, newText.length(), bounds);
            // A result of 0 or less means the text is at least 25 pixels narrower than the bitmap;
            // otherwise three characters are cut and the text is measured again. For example, on a
            // 300-pixel bitmap a 290-pixel string gives 15 and is cut, while a 270-pixel string
            // gives -5 and ends the loop. The loop also stops once the text is empty.
            outSide = (bounds.width() - (bitmap.getWidth())) + 25;
            if (outSide > 0) newText = newText.substring(0, Math.max(0, newText.length() - 3));
        } while (outSide > 0 && newText.length() > 0);
        // The layout wraps at the canvas width less 16 density-independent units, whatever the
        // value of x.
        int textWidth = canvas.getWidth() - (int) (16 * scale);
        StaticLayout textLayout = new StaticLayout(newText, paint, textWidth, Layout.Alignment.ALIGN_NORMAL, 1, 0, false);
        canvas.save();
        canvas.translate(x * scale, y * scale);
        textLayout.draw(canvas);
        canvas.restore();
    }

    /**
     * Flags are checked in the order PrioWeek, PrioDay, PrioDays, and the first true one wins;
     * with none set, the week scale is used.
     */
    public static int GetScheduleType(Date dtStart) {
        if (Schedule.PrioWeek) {return GetScheduleTypeWeek(dtStart);}
        if (Schedule.PrioDay) {return GetScheduleTypeDay(dtStart);}
        if (Schedule.PrioDays) {return GetScheduleTypeDays(dtStart);}
        return GetScheduleTypeWeek(dtStart);
    }

    /**
     * Returns 4 when dtStart lies between one day before now and now. Otherwise it returns 1, 2 or
     * 3 for the first horizon of 7, 28 or 336 days ahead that dtStart does not pass. It returns 0
     * when dtStart is older than a day or later than 336 days ahead. For example, a start 10 days
     * ahead passes 7 but not 28, so the result is 2.
     */
    public static int GetScheduleTypeWeek(Date dtStart) {
        Date dtNow;
        Date dtObsolete;
        Date dtHighPrio;
        Date dtMediumPrio;
        Date dtLowPrio;
        dtNow = new Date(System.currentTimeMillis());
        dtObsolete = new Date(System.currentTimeMillis() - 1 * 24 * 60 * 60 * 1000);
        dtHighPrio = new Date(System.currentTimeMillis() + 7 * 24 * 60 * 60 * 1000);
        // The L suffix makes the product long: 28 days in milliseconds is 2,419,200,000, which is
        // beyond int range, while the 1-day and 7-day products above still fit in an int.
        dtMediumPrio = new Date(System.currentTimeMillis() + 28L * 24 * 60 * 60 * 1000);
        dtLowPrio = new Date(System.currentTimeMillis() + 336L * 24 * 60 * 60 * 1000);
        if (dtStart.getTime() < dtObsolete.getTime()) return 0;
        else if ((dtStart.getTime() >= dtObsolete.getTime()) && (dtStart.getTime() <= dtNow.getTime())) {
            return 4;
        } else if (dtStart.getTime() <= dtHighPrio.getTime()) {
            return 1;
        } else if (dtStart.getTime() <= dtMediumPrio.getTime()) {
            return 2;
        } else if (dtStart.getTime() <= dtLowPrio.getTime()) {
            return 3;
        }

        return 0;
    }

    /**
     * Same codes as GetScheduleTypeWeek but with horizons of 1, 7 and 28 days; a start 3 days
     * ahead returns 2.
     */
    public static int GetScheduleTypeDay(Date dtStart) {
        Date dtNow;
        Date dtObsolete;
        Date dtHighPrio;
        Date dtMediumPrio;
        Date dtLowPrio;
        dtNow = new Date(System.currentTimeMillis());
        dtObsolete = new Date(System.currentTimeMillis() - 1 * 24 * 60 * 60 * 1000);
        dtHighPrio = new Date(System.currentTimeMillis() + 1 * 24 * 60 * 60 * 1000);
        dtMediumPrio = new Date(System.currentTimeMillis() + 7 * 24 * 60 * 60 * 1000);
        dtLowPrio = new Date(System.currentTimeMillis() + 28L * 24 * 60 * 60 * 1000);
        if (dtStart.getTime() < dtObsolete.getTime()) return 0;
        else if ((dtStart.getTime() >= dtObsolete.getTime()) && (dtStart.getTime() <= dtNow.getTime())) {
            return 4;
        } else if (dtStart.getTime() <= dtHighPrio.getTime()) {
            return 1;
        } else if (dtStart.getTime() <= dtMediumPrio.getTime()) {
            return 2;
        } else if (dtStart.getTime() <= dtLowPrio.getTime()) {
            return 3;
        }

        return 0;
    }

    /**
     * Same codes again with horizons of 1, 2 and 3 days, so anything more than 3 days ahead
     * returns 0; a start 36 hours ahead returns 2.
     */
    public static int GetScheduleTypeDays(Date dtStart) {
        Date dtNow;
        Date dtObsolete;
        Date dtHighPrio;
        Date dtMediumPrio;
        Date dtLowPrio;
        int result = 0;
        dtNow = new Date(System.currentTimeMillis());
        dtObsolete = new Date(System.currentTimeMillis() - 1 * 24 * 60 * 60 * 1000);
        dtHighPrio = new Date(System.currentTimeMillis() + 1 * 24 * 60 * 60 * 1000);
        dtMediumPrio = new Date(System.currentTimeMillis() + 2 * 24 * 60 * 60 * 1000);
        dtLowPrio = new Date(System.currentTimeMillis() + 3 * 24 * 60 * 60 * 1000);
        if (dtStart.getTime() < dtObsolete.getTime()) result = 0;
        else if ((dtStart.getTime() >= dtObsolete.getTime()) && (dtStart.getTime() <= dtNow.getTime())) {
            result = 4;
        } else if (dtStart.getTime() <= dtHighPrio.getTime()) {
            result = 1;
        } else if (dtStart.getTime() <= dtMediumPrio.getTime()) {
            result = 2;
        } else if (dtStart.getTime() <= dtLowPrio.getTime()) {
            result = 3;
        }

        return result;
    }

    /**
     * Converts pixels to density-independent units; at density 2.0, 100 pixels gives 50.
     * GetUpScale does the reverse.
     */
    public static float GetDownScale(float value) {
        return value/getScale();
    }

    public static float GetUpScale(float value) {
        return value*getScale();
    }

    public static float getScale() {
        Resources resources = ZeeTimeApplication.getContext().getResources();
        float scale = resources.getDisplayMetrics().density;

        return scale;
    }

    public static boolean IsNullOrEmpty(String source) {
        return ((source == null) || (source.equals("")));
    }

    /**
     * Both display methods fill a fresh DisplayMetrics on each call and report the default
     * display's size in pixels.
     */
    public static int GetDisplayWidth(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.widthPixels;
    }

    public static int GetDisplayHeight(Activity activity) {
        DisplayMetrics dm = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(dm);
        return dm.heightPixels;
    }

    /**
     * Keeps only the screen-size bits of screenLayout and drops the other flags packed into that
     * field.
     */
    private static int getScreenLayout() {
        int screenLayout = ZeeTimeApplication.getContext().getResources().getConfiguration().screenLayout;
        return screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }

    /**
     * Size classes rise from small to xlarge, so this comparison counts both large and xlarge
     * screens.
     */
    public static boolean IsTablet() {
        return getScreenLayout() >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    public static boolean IsLandscape() {
        Resources resources = ZeeTimeApplication.getContext().getResources();
        return (resources.getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE);
    }
}
