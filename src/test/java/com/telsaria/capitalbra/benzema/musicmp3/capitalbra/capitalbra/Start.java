/*
 * Runs the StartScreen test through JUnit from a plain main method, prints each failure's stack
 * trace to standard error and exits with 0 on success, 1 otherwise.
 */
package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

/** The start command: launches Audio470084 in Robolectric (see StartScreen) and exits. */
public final class Start {
    public static void main(String[] args) {
        Result result = JUnitCore.runClasses(StartScreen.class);
        for (Failure failure : result.getFailures()) {
            System.err.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }
}
