/*
 * Walks the app from its launcher icon the way a user would. It resolves the package's launch
 * intent, starts that activity and settles it. It then prints the current screen and follows
 * whatever activity that screen started, until none is left. print() lists the activity's own
 * window first, then any other attached windows such as dialogs, each with its visible texts
 * indented.
 */
package ru.quarorel.dpsorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/**
 * Not a *Test: Surefire skips it; Launcher runs it. Taps the app's icon, follows the screens it
 * opens and prints each one's windows and their visible texts.
 */
public class LaunchApp extends AppTestBase {

    @Test
    @SuppressWarnings("unchecked")
    public void start() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // The launch intent names the launcher activity's class, which is loaded by name so no
        // screen is hard-coded here.
        Activity activity = start((Class<? extends Activity>) Class.forName(intent.getComponent().getClassName()), intent);
        // Ends when next() finds no started intent that has a component.
        while (activity != null) {
            print(activity);
            activity = next(activity);
        }
    }

    static void print(Activity activity) {
        System.out.println("screen " + activity.getClass().getSimpleName() + " title=" + activity.getTitle());
        // the activity's own window, then the dialogs over it
        List<View> roots = new ArrayList<>();
        roots.add(activity.getWindow().getDecorView());
        WindowManagerGlobal wmg = WindowManagerGlobal.getInstance();
        // WindowManagerGlobal holds every attached root view. Roots of type TYPE_BASE_APPLICATION
        // are activity windows and are left out, so only dialogs and similar windows are added
        // after the decor view.
        for (String root : wmg.getViewRootNames()) {
            View v = wmg.getRootView(root);
            if (((WindowManager.LayoutParams) v.getLayoutParams()).type != WindowManager.LayoutParams.TYPE_BASE_APPLICATION) roots.add(v);
        }
        for (View v : roots) {
            // isShown checks the view and all its ancestors, so hidden windows are skipped.
            if (!v.isShown()) continue;
            // The first root is always the activity's decor view, so it prints as the window and
            // every later root as a dialog.
            System.out.println(v == roots.get(0) ? "  window" : "  dialog");
            for (String line : texts(v).split("\n")) {
                if (!line.isEmpty()) System.out.println("    " + line);
            }
        }
    }
}
