/*
 * Checks TaskScheduler's named periodic tasks. A ScheduledTask is built against a scheduler and
 * can then be found by name. It starts running only once activate is called with that name, and
 * keeps repeating until execute answers false or the task is cancelled. A task created under a
 * name already in use replaces the one before it. The tests watch runs through AtomicInteger
 * counters with short sleeps, and read through ShadowLog the messages a bad name or period
 * produces.
 */
package com.torvetia.app.sdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class TaskSchedulerTest {
    /**
     * JUnit builds a new test instance per test method, so each test gets its own scheduler.
     */
    private final TaskScheduler scheduler = new TaskScheduler(new SdkLogger("TaskScheduler"));

    private TaskScheduler.ScheduledTask counting(String name, AtomicInteger runs, int runsBeforeFalse) {
        // ScheduledTask is an inner class, so it is created on this scheduler; creating it is
        // enough to register it under its name, as the later getTask calls show.
        return scheduler.new ScheduledTask(name, 5) {
            // Keeps running while the count stays below runsBeforeFalse. With 3, runs 1 and 2
            // answer true and run 3 answers false, so exactly three runs happen.
            @Override public boolean execute() { return runs.incrementAndGet() < runsBeforeFalse; }
        };
    }

    private static void waitFor(AtomicInteger runs, int atLeast) throws InterruptedException {
        // Polls at most 400 times 5 ms, about two seconds, and returns without failing; the
        // assertions after it decide.
        for (int i = 0; i < 400 && runs.get() < atLeast; i++) Thread.sleep(5);
    }

    @After
    public void stop() {
        // Cancels the scheduler so no task keeps counting after the test.
        scheduler.cancel();
    }

    @Test
    public void runsOnlyOnceActivatedAndStopsWhenExecuteAnswersFalse() throws Exception {
        AtomicInteger runs = new AtomicInteger();
        counting("poll", runs, 3);
        Thread.sleep(60);
        assertEquals(0, runs.get());

        assertTrue(scheduler.activate("poll"));
        waitFor(runs, 3);
        // Extra time to show that no fourth run follows the false answer.
        Thread.sleep(60);
        assertEquals(3, runs.get());
        assertFalse(scheduler.activate("missing"));
    }

    @Test
    public void aSecondTaskUnderTheSameNameReplacesTheFirstAndCancelForgetsIt() throws Exception {
        AtomicInteger first = new AtomicInteger(), second = new AtomicInteger();
        counting("beat", first, Integer.MAX_VALUE);
        scheduler.activate("beat");
        waitFor(first, 1);
        TaskScheduler.ScheduledTask replacement = counting("beat", second, Integer.MAX_VALUE);
        // Read after the replacement exists, so any later run of the first task would change it.
        int firstRuns = first.get();
        assertSame(replacement, scheduler.getTask("beat"));
        scheduler.activate("beat");
        waitFor(second, 2);
        assertEquals(firstRuns, first.get());

        assertTrue(scheduler.cancelTask("beat"));
        int secondRuns = second.get();
        Thread.sleep(60);
        assertEquals(secondRuns, second.get());
        assertNull(scheduler.getTask("beat"));
        assertFalse(scheduler.cancelTask("beat"));
    }

    @Test
    public void anEmptyNameOrANegativePeriodIsLoggedAndNotScheduled() {
        counting("", new AtomicInteger(), 1);
        scheduler.new ScheduledTask("late", -1) {
            @Override public boolean execute() { return true; }
        };
        assertNull(scheduler.getTask(""));
        assertNull(scheduler.getTask("late"));
        // Both messages go out under the SdkLogger's tag, in the order of the two constructions
        // above.
        assertEquals("Cannot add task. Invalid name", ShadowLog.getLogsForTag("TaskScheduler").get(0).msg);
        // The one number passed to the constructor shows up as both period and delay in the
        // message.
        assertEquals("Cannot add task (late). Period/Delay invalid. Period = -1 Delay = -1",
                ShadowLog.getLogsForTag("TaskScheduler").get(1).msg);
    }
}
