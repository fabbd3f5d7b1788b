// Stand-in for Paper's PluginManager: registers listeners' @EventHandler methods and calls them,
// in the order registered, for each event of their parameter's type.
package org.bukkit.plugin;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bukkit.event.Event;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.slf4j.LoggerFactory;

public final class PluginManager {
    private record Handler(Plugin plugin, Listener listener, Method method) { }

    private final List<Handler> handlers = new ArrayList<>();

    public void registerEvents(Listener listener, Plugin plugin) {
        for (Class<?> c = listener.getClass(); c != null && c != Object.class; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods()) {
                if (!m.isAnnotationPresent(EventHandler.class) || m.getParameterCount() != 1 || !Event.class.isAssignableFrom(m.getParameterTypes()[0])) continue;
                m.setAccessible(true);
                handlers.add(new Handler(plugin, listener, m));
            }
    }

    /** Gives the event to every handler taking its type; a handler's throw is logged and the rest still run. */
    public void callEvent(Event event) {
        for (Handler h : List.copyOf(handlers)) {
            if (!h.method().getParameterTypes()[0].isInstance(event)) continue;
            try {
                h.method().invoke(h.listener(), event);
            } catch (InvocationTargetException | IllegalAccessException e) {
                LoggerFactory.getLogger("Server").error("Could not pass event " + event.getClass().getSimpleName() + " to " + h.plugin().getName(),
                        e instanceof InvocationTargetException t ? t.getCause() : e);
            }
        }
    }
}
