/*
 * Repeats a callback on a handler: the wrapped runnable calls blink and re-posts itself after
 * interval milliseconds while running is true. Clearing running ends the cycle after the next
 * call; removing the runnable ends it at once.
 */
package com.telsaria.capitalbra.benzema.musicmp3.capitalbra.capitalbra;

import android.os.Handler;

/**
 * Runs a runnable every interval milliseconds while running is set. The caller posts runnable on
 * handler to start and removes it to stop.
 */
public class Blinker {
    public final Handler handler = new Handler();
    public final Runnable runnable;
    public long interval = 500;
    public boolean running;

    public Blinker(final Runnable blink) {
        runnable = new Runnable() {
            @Override
            public void run() {
                blink.run();
                if (running) {
                    handler.postDelayed(this, interval);
                }
            }
        };
    }
}
