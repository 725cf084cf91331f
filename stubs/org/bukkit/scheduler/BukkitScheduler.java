// Stand-in for Bukkit's scheduler: tasks run as advance() moves the ticks on, 20 a second.
package org.bukkit.scheduler;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.bukkit.plugin.Plugin;

public class BukkitScheduler {
    private final Map<Integer, Runnable> tasks = new TreeMap<>();
    private final Map<Integer, long[]> times = new HashMap<>(); // next tick, period
    private long tick;
    private int lastId;

    public int scheduleSyncRepeatingTask(Plugin plugin, Runnable task, long delay, long period) {
        tasks.put(++lastId, task);
        // A negative period repeats every tick, while Bukkit runs such a task once.
        times.put(lastId, new long[] {tick + Math.max(1, delay), Math.max(1, period)});
        return lastId;
    }

    // a repeating task that cancels itself when it first runs
    public BukkitTask runTaskLater(Plugin plugin, Runnable task, long delay) {
        int id = lastId + 1;
        scheduleSyncRepeatingTask(plugin, () -> {
            cancelTask(id);
            task.run();
        }, delay, 1);
        return () -> id;
    }

    public void cancelTask(int id) {
        tasks.remove(id);
        times.remove(id);
    }

    /**
     * Ticks pass only through this method, never on their own as on a running server.
     */
    public void advance(long ticks) {
        for (long end = tick + ticks; tick < end; ) {
            tick++;
            for (int id : tasks.keySet().toArray(new Integer[0])) {
                long[] time = times.get(id);
                if (time != null && time[0] <= tick) {
                    time[0] += time[1];
                    tasks.get(id).run();
                }
            }
        }
    }
}
