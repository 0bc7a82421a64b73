/*
 * Runs one player activity under Robolectric from the command line and prints what it shows. main
 * stores the class name in the "player" system property and runs only the start test through
 * JUnitCore, exiting 0 on success and 1 on failure. start resolves that name in this package, lets
 * ServiceHost run the services the activity starts, then prints the title, each laid-out row's two
 * texts, the message of the latest alert dialog if it is still showing, and the latest toast.
 */
package com.pritafen.animemusicoffline;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The start: launches the player named by the first argument (AudioplayerM by default) under
 * Robolectric, runs the services that it starts or binds through {@link ServiceHost}, and prints
 * what the screen then holds.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

    public static void main(String[] args) {
        System.setProperty("player", args.length > 0 ? args[0] : "AudioplayerM");
        // Request.method runs just this one test, so the property set above is what it reads.
        Result result = new JUnitCore().run(Request.method(AppStart.class, "start"));
        result.getFailures().forEach(failure -> System.err.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void start() throws ClassNotFoundException {
        // Class.forName throws if no such class exists, and asSubclass throws if the class named
        // is not an Activity.
        Class<? extends Activity> player = Class.forName(AppStart.class.getPackage().getName() + "."
                + System.getProperty("player")).asSubclass(Activity.class);
        ServiceHost.newProcess();
        Activity activity = Robolectric.buildActivity(player).setup().get();
        // Services started during setup only run here, so their broadcasts have reached the
        // activity before anything is printed.
        ServiceHost.settle();
        System.out.println(activity.getTitle());
        RecyclerView list = activity.findViewById(R.id.list);
        // getChildCount counts only rows already laid out, which may be fewer than the adapter's
        // items.
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = list.getChildAt(i).findViewById(android.R.id.text1);
            TextView details = list.getChildAt(i).findViewById(android.R.id.text2);
            System.out.println("  " + title.getText() + " - " + details.getText());
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog instanceof AlertDialog && dialog.isShowing()) {
            System.out.println(((TextView) dialog.findViewById(android.R.id.message)).getText());
        }
        if (ShadowToast.getLatestToast() != null) {
            System.out.println(ShadowToast.getTextOfLatestToast());
        }
    }
}
