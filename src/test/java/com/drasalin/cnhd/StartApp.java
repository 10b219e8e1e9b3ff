/*
 * Starts a backend stub whose maximum edition for type "test" comes from a system property, grants
 * the storage and audio permissions, then builds whichever activity the launch intent names. After
 * advancing the main looper 1 s so the delayed check runs, it waits until the login button is
 * hidden and walks the decor view tree, printing each shown TextView, buttons included since they
 * extend it, as its class's simple name and text.
 */
package com.drasalin.cnhd;

import static android.Manifest.permission.MOUNT_UNMOUNT_FILESYSTEMS;
import static android.Manifest.permission.READ_EXTERNAL_STORAGE;
import static android.Manifest.permission.RECORD_AUDIO;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.Duration;

import backend.BackendStub;

/**
 * The start command (see README): opens the app from its launcher activity, as its user does, against the
 * backend stub, and prints each visible view's text once the 1 s start-up check is done.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() throws Exception {
        BackendStub backend = new BackendStub().user("demo_user", "YOUR_PASSWORD_HASH")
                .edition("test", Integer.getInteger("edition", 1)).start();
        try {
            Application application = RuntimeEnvironment.getApplication();
            shadowOf(application).grantPermissions(READ_EXTERNAL_STORAGE, WRITE_EXTERNAL_STORAGE, RECORD_AUDIO,
                    MOUNT_UNMOUNT_FILESYSTEMS);
            // The launch intent resolves the launcher activity from the manifest, so its class is
            // not named here.
            Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
            Activity activity = Robolectric.buildActivity(
                    Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch).setup().get();
            shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
            // Reuses the test's bounded wait; only a hidden login button ends it, not a queued
            // start.
            EnterAppActivityTest.await(() -> activity.findViewById(R.id.loginbtn).getVisibility() == View.GONE);
            print(activity.getWindow().getDecorView());
        } finally {
            // Stopping in finally frees port 443 even when the wait fails.
            backend.stop();
        }
    }

    private static void print(View view) {
        // isShown also requires every ancestor to be visible.
        if (view instanceof TextView && view.isShown()) {
            System.out.println(view.getClass().getSimpleName() + ": " + ((TextView) view).getText());
        }
        // Depth-first, each parent printed before its children, in child order.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
