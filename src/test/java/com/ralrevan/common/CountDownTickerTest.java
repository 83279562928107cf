/*
 * Checks CountDownTicker on the main looper, which Robolectric advances only when idleFor is
 * called. start(total, interval) reports the time left at once and then after each interval, and
 * calls onFinishing when the time runs out; a new start replaces the running timer, and stop
 * silences it.
 */
package com.ralrevan.common;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CountDownTickerTest {

    private final List<String> events = new ArrayList<>();

    private final CountDownTicker ticker = new CountDownTicker() {
        @Override
        protected void onTicking(long millsLeft) {
            events.add("tick " + millsLeft);
        }

        @Override
        protected void onFinishing() {
            events.add("finish");
        }
    };

    private static void runFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void ticksEachIntervalThenFinishes() {
        // With 1000 ms in 400 ms steps the ticks report 1000, 600 and 200; the next step would
        // pass zero, so finish follows.
        ticker.start(1000, 400);
        runFor(2000);
        assertEquals(Arrays.asList("tick 1000", "tick 600", "tick 200", "finish"), events);
    }

    @Test
    public void aRestartReplacesTheRunningTimerAndStopSilencesIt() {
        ticker.start(1000, 400);
        // The second start replaces the first: 500 and then 100 are reported, and finish comes
        // only once.
        ticker.start(500, 400);
        runFor(2000);
        assertEquals(Arrays.asList("tick 500", "tick 100", "finish"), events);

        events.clear();
        ticker.start(1000, 400);
        // Idling for zero delivers the immediate first tick; the two stops after it show that a
        // repeated stop is harmless and nothing more arrives.
        runFor(0);
        ticker.stop();
        ticker.stop();
        runFor(2000);
        assertEquals(Arrays.asList("tick 1000"), events);
    }
}
