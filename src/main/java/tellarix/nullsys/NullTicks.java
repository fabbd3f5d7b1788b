/*
 * Delayed work for the null items: later queues a task to run on the server thread a number of
 * ticks from now, and serverTick, called from the plug-in's per-tick hook, runs the tasks that are
 * due. clear drops what is still waiting on teardown.
 */
package tellarix.nullsys;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;

import tellarix.TellaRix;

/** Tasks run on a later server tick. */
public final class NullTicks {
    private NullTicks() {}

    private record Task(int due, Runnable run) {}

    private static final List<Task> TASKS = new ArrayList<>();

    /** Runs {@code task} on the server tick {@code delay} ticks from now (at least the next one). */
    public static synchronized void later(MinecraftServer server, int delay, Runnable task) {
        TASKS.add(new Task(server.getTickCount() + Math.max(1, delay), task));
    }

    /** Runs the tasks that are due; a task may schedule more. A failing task is logged. */
    public static void serverTick(MinecraftServer server) {
        List<Task> due = new ArrayList<>();
        synchronized (NullTicks.class) {
            TASKS.removeIf(t -> t.due <= server.getTickCount() && due.add(t));
        }
        for (Task t : due) {
            try {
                t.run.run();
            } catch (Throwable x) {
                TellaRix.LOGGER.error("[TellaRix] delayed null task failed", x);
            }
        }
    }

    /** Teardown: forget every waiting task. */
    public static synchronized void clear() {
        TASKS.clear();
    }
}
