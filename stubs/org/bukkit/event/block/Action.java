// Stand-in for Paper's Action: what kind of click an interact event is (only right clicks happen here).
package org.bukkit.event.block;

public enum Action { RIGHT_CLICK_AIR, RIGHT_CLICK_BLOCK }
