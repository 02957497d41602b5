/*
 * Stand-in for Bukkit's scheduler: a delayed task runs on the tick in which its delay, counted in
 * ticks from the tick that scheduled it, has passed. An exception in a task is logged.
 */
package org.bukkit.scheduler;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.Server;
import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
	private final Server server;
	private final List<Task> tasks = new ArrayList<>();
	private long currentTick;
	private int lastId;

	public BukkitScheduler(Server server) {
		this.server = server;
	}

	/** Returns the task's id. */
	public int scheduleSyncDelayedTask(Plugin plugin, Runnable task, long delay) {
		tasks.add(new Task(++lastId, plugin, task, currentTick + delay));
		return lastId;
	}

	public void cancelTasks(Plugin plugin) {
		tasks.removeIf(task -> task.plugin == plugin);
	}

	/** Advances one tick and runs the tasks that are due by then. */
	public void mainThreadHeartbeat() {
		currentTick++;
		List<Task> due = new ArrayList<>();
		for (Task task : tasks) {
			if (task.nextRun <= currentTick) {
				due.add(task);
			}
		}
		tasks.removeAll(due);
		for (Task task : due) {
			try {
				task.runnable.run();
			} catch (Throwable t) {
				server.log(Level.WARNING, "Task #" + task.id + " for " + task.plugin.getName() + " generated an exception", t);
			}
		}
	}

	private static final class Task {
		private final int id;
		private final Plugin plugin;
		private final Runnable runnable;
		private final long nextRun;

		private Task(int id, Plugin plugin, Runnable runnable, long nextRun) {
			this.id = id;
			this.plugin = plugin;
			this.runnable = runnable;
			this.nextRun = nextRun;
		}
	}
}
