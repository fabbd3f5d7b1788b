// Stand-in for Paper's PlayerKickEvent: only its Cause is used.
package org.bukkit.event.player;

public class PlayerKickEvent {
    public enum Cause { UNKNOWN }
}
