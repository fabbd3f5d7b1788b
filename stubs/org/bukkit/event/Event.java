// Stand-in for Paper's Event: the base of the events the plug-in listens to.
package org.bukkit.event;

public abstract class Event { }
