/*
 * A Timer that keeps named repeating tasks in a map. Each ScheduledTask schedules itself from its
 * constructor but does nothing on its ticks until activate(name) sets its running flag. Each tick
 * calls execute() under the task's lock, and a false result clears the flag so later ticks idle
 * until it is activated again. cancelTask stops the task, drops it from the map and purges it from
 * the timer queue.
 */
package com.torvetia.app.sdk;

import java.util.HashMap;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

class TaskScheduler extends Timer {

	private SdkLogger logger;
	private Map<String, ScheduledTask> tasks = null;
	
	public TaskScheduler(SdkLogger coreLogger) {
		logger = coreLogger;
		tasks = new HashMap<String, ScheduledTask>();
	}
	
	abstract class ScheduledTask extends TimerTask {
		private boolean running = false;
		private Object lock = new Object();
		public ScheduledTask(String name, long delay, long interval) {
			register(name, delay, interval);
		}
		/**
		 * Delay equals period, so with period 5000 the first tick comes after 5000 ms and then
		 * every 5000 ms.
		 */
		public ScheduledTask(String name, long period) {
			register(name, period, period);
		}
		public abstract boolean execute();
		private void register(String name, long delay, long interval) {
			try {
				if (name != null && !name.isEmpty()) {
					// Timer.schedule rejects a non-positive period or a negative delay, so such
					// values are only logged.
					if (interval > 0 && delay >= 0) {
						// A task with the same name is cancelled before this one is stored. Doing
						// it after the put would remove the new task instead.
						cancelTask(name);
						tasks.put(name, this);
						schedule(this, delay, interval);
					} else {
						logger.log('E', "Cannot add task (%s). Period/Delay invalid. Period = %d Delay = %d", new Object[]{name, interval, delay});
					}
				} else {
					logger.log('E', "Cannot add task. Invalid name", new Object[0]);
				}
			} catch (Exception e) {
				logger.logError(e, 'E', "Exception while initializing scheduler name(%s)", new Object[]{name});
			}
		}
		public void run() {
			synchronized(lock) {
				// Runs only while active; a false result deactivates the task
				if (running) {
					if (!execute()) {
						running = false;
					}
				}
			}
		}
	}
	
	public ScheduledTask getTask(String name) {
		return tasks.get(name);
	}
	
	public boolean activate(String name) {
		ScheduledTask task = tasks.get(name);
		if (task != null) {
			synchronized (task.lock) {
				// Activating a task that is already running changes nothing and still returns
				// true.
				if (!task.running) {
					task.running = true;
				}
			}
			return true;
		}
		return false;
	}
	
	public boolean cancelTask(String name) {
		ScheduledTask task = tasks.get(name);
		if (task != null) {
			synchronized (task.lock) {
				task.running = false;
				task.cancel();
			}
			tasks.remove(name);
			super.purge();
			return true;
		}
		return false;
	}
}
