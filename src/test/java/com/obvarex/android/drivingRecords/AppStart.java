package com.obvarex.android.drivingRecords;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Environment;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * Starts the app under Robolectric, the Android host here, playing the system's part and no more:
 * it launches the manifest's launcher activity, runs the services the app asks to start (uploads
 * go to the server stand-in on this machine's port 8926) and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    @Test
    public void start() throws Exception {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Application app = RuntimeEnvironment.getApplication();
        GP.setServerAddress(app, "127.0.0.1");
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity screen = Robolectric.buildActivity(
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) runService(intent);
        System.out.println("Screen " + launch.getComponent().getShortClassName() + ":");
        print(screen.getWindow().getDecorView());
    }

    /** Runs one service the app asked for, as the system would, until it stops itself. */
    static void runService(Intent intent) throws Exception {
        Service service = Robolectric.buildService(Class.forName(intent.getComponent().getClassName())
                .asSubclass(Service.class), intent).create().startCommand(0, 1).get();
        for (int i = 0; i < 400 && !shadowOf(service).isStoppedBySelf(); i++) Thread.sleep(25);
    }

    private static void print(View view) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) System.out.println("  " + view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        if (view instanceof SurfaceView) System.out.println("  camera preview");
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
        }
    }
}
