/*
 * Runs the app once for inspection and asserts nothing. It serves stubs/shop-api.tsv through
 * ShopApiServer and starts whatever the package's launch intent names. It then drains the
 * AsyncTasks that launch started and builds the next activity started. That screen's visible text
 * is printed as an indented outline. The server is stopped in a finally block, so a failing launch
 * still frees its port.
 */
package com.zalteno.hairshopmaru;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.FileInputStream;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import shopapi.ShopApiServer;

/**
 * Starts the app as Android would, with the API stand-in serving stubs/shop-api.tsv, and prints
 * the screen it lands on. Not part of the test suite: mvn test -Dtest=RunApp
 */
@RunWith(RobolectricTestRunner.class)
public class RunApp {

    @Test
    public void run() throws Exception {
        ShopApiServer api = AppHarness.startApi(new InputStreamReader(new FileInputStream("stubs/shop-api.tsv"), "UTF-8"));
        try {
            Context app = RuntimeEnvironment.getApplication();
            // Taken from the manifest, so the launcher entry starts, whatever its class.
            Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
            start(launch);
            AppHarness.finishTasks();
            // Takes the activity the launch started; if none was started this is null and start()
            // throws.
            Activity screen = start(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
            System.out.println("== " + screen.getClass().getSimpleName() + " ==");
            print(screen.getWindow().getDecorView(), "");
        } finally {
            api.stop();
        }
    }

    @SuppressWarnings("unchecked")
    private static Activity start(Intent intent) throws Exception {
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // visible() attaches the window, so the decor view holds the views that print() walks.
        return Robolectric.buildActivity(type, intent).setup().visible().get();
    }

    private static void print(View view, String indent) {
        // Empty text falls through to the other branches and, since a TextView is neither an
        // adapter view nor a group, prints nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(indent + ((TextView) view).getText());
        } else if (view instanceof AdapterView) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getCount(); i++) {
                System.out.println(indent + "- row " + i);
                // Each row is built from the adapter, not the attached children, so every item
                // prints under a "- row i" marker.
                print(list.getAdapter().getView(i, null, list), indent + "  ");
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                // Plain groups keep their parent's indent, so only list rows nest deeper.
                print(((ViewGroup) view).getChildAt(i), indent);
            }
        }
    }
}
