package com.draranix.zeetime;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.provider.CalendarContract;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import devicecalendar.CalendarProvider;

/**
 * Starts the app with Robolectric as its host and writes what the screen shows to
 * target/FLAVOR/ACTIVITY.png. MainActivity by default; -Dactivity=DiaryActivity or
 * -Dactivity=ZeeViewActivity picks another launcher entry, and -Dqualifiers another screen, such
 * as large-land for a tablet held sideways.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    /**
     * The host's part: the device's calendar, READ_CALENDAR as granted by the user at the app's
     * first request, and the activity through create, start and resume, the main looper idled.
     */
    public static <T extends Activity> ActivityController<T> launch(Class<T> activityClass) {
        // Registered before the activity is built, so its first calendar queries reach this
        // provider.
        Robolectric.setupContentProvider(CalendarProvider.class, CalendarContract.AUTHORITY);
        // Granted before setup, so onCreate already finds the permission.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALENDAR);
        ActivityController<T> controller = Robolectric.buildActivity(activityClass).setup();
        // Runs what the activity posted during setup, so the screen is complete when the
        // controller is returned.
        shadowOf(Looper.getMainLooper()).idle();
        return controller;
    }

    @Test
    public void start() throws Exception {
        String name = System.getProperty("activity", "MainActivity");
        // Qualifiers must be set before the activity is built to affect its resources.
        if (System.getProperty("qualifiers") != null)
            RuntimeEnvironment.setQualifiers(System.getProperty("qualifiers"));
        // The name is resolved inside the app's package. A class that is not an Activity fails in
        // asSubclass.
        Activity activity = launch(Class.forName("com.draranix.zeetime." + name).asSubclass(Activity.class)).get();
        View screen = activity.getWindow().getDecorView();
        // The decor view has been laid out by setup; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        // The target/FLAVOR directory is not created here and must already exist.
        File file = new File("target/" + BuildConfig.FLAVOR + "/" + name + ".png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen written to " + file.getAbsolutePath());
    }
}
