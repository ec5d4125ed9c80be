package com.minevan.songengineerlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import tasks.BackgroundTask;

/**
 * The contract PlaybackController and PlaybackTask rest on: hooks on the UI thread around a body
 * on its own thread, progress in order as the same arrays, and a stop that runs the cancel hook
 * while running holds until the body has ended.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundTaskTest {

    /** Records each hook with the thread it ran on ("ui" or "worker"). */
    static class Probe extends BackgroundTask {
        final List<String> log = Collections.synchronizedList(new ArrayList<String>());
        final List<Object[]> received = Collections.synchronizedList(new ArrayList<Object[]>());
        final String[][] sent = {{"0"}, {"1", "x"}, {"2"}};
        volatile boolean release = false;

        Probe() {
            super(null);
        }

        private String where() {
            return Looper.myLooper() == Looper.getMainLooper() ? "ui" : "worker";
        }

        @Override
        protected void beginPlayback() {
            log.add("begin " + where());
        }

        @Override
        protected String runPlayback() {
            log.add("body " + where());
            for (String[] values : sent) {
                publishUpdate(values);
            }
            while (!release) {
                try {
                    Thread.sleep(2);
                } catch (InterruptedException e) {
                }
            }
            return "";
        }

        @Override
        protected void handleProgress(Object[] values) {
            received.add(values);
            log.add("progress " + where());
        }

        @Override
        protected void restoreButtons() {
            log.add("after " + where());
        }

        @Override
        protected void cancelPlayback() {
            log.add("cancel");
        }
    }

    @Test
    public void hooksProgressAndBodyRunInOrderOnTheirThreads() {
        Probe task = new Probe();
        task.release = true;
        task.execute();
        assertEquals("begin ui", task.log.get(0));
        assertTrue(AppTest.waitFor(() -> task.log.contains("after ui"), 5000));

        assertEquals(Collections.singletonList("body worker"), task.log.subList(1, 2));
        assertEquals(3, task.received.size());
        for (int i = 0; i < 3; i++) {
            assertSame(task.sent[i], task.received.get(i));
            assertEquals("progress ui", task.log.get(2 + i));
        }
        assertEquals("after ui", task.log.get(5));
        assertEquals(6, task.log.size());
        assertFalse(task.running);
    }

    @Test
    public void stopRunsTheCancelHookAndRunningHoldsUntilTheBodyEnds() {
        Probe task = new Probe();
        task.execute();
        assertTrue(AppTest.waitFor(() -> task.log.contains("body worker"), 5000));
        assertTrue(task.stop(true));
        assertTrue(task.log.contains("cancel"));
        AppTest.idle();
        assertTrue(task.running);

        // a new task is not held back by the one still finishing its step
        Probe next = new Probe();
        next.release = true;
        next.execute();
        assertTrue(AppTest.waitFor(() -> next.log.contains("after ui"), 5000));
        assertTrue(task.running);

        task.release = true;
        assertTrue(AppTest.waitFor(() -> !task.running, 5000));
        AppTest.idle();
        assertFalse(task.log.contains("after ui"));
    }
}
