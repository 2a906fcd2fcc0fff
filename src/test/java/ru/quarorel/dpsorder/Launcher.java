/*
 * Entry point that runs LaunchApp through JUnitCore with a text listener on standard output. It
 * prints OK or FAILED and exits with 0 or 1, so a calling script can check the result.
 */
package ru.quarorel.dpsorder;

import org.junit.internal.TextListener;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;

/** The start: runs LaunchApp (the app under Robolectric, against the delivery stand-in) outside Surefire. */
public class Launcher {
    public static void main(String[] args) {
        // Set before JUnitCore loads any Robolectric class, so the runner sees it when it starts.
        System.setProperty("robolectric.usePreinstrumentedJars", "false");
        JUnitCore junit = new JUnitCore();
        junit.addListener(new TextListener(System.out));
        Result r = junit.run(LaunchApp.class);
        System.out.println("launcher: " + (r.wasSuccessful() ? "OK" : "FAILED"));
        System.exit(r.wasSuccessful() ? 0 : 1);
    }
}
