// Stand-in for Minecraft's ItemCooldowns: a player's per-item cooldowns, counted in its ticks.
package net.minecraft.world.item;

import java.util.HashMap;
import java.util.Map;

public class ItemCooldowns {
    private final Map<Item, int[]> cooldowns = new HashMap<>();
    private int tickCount;

    public boolean isOnCooldown(ItemStack stack) { return getCooldownPercent(stack, 0) > 0; }

    /** Share of the cooldown still to run, 0 when none. */
    public float getCooldownPercent(ItemStack stack, float partialTick) {
        int[] c = cooldowns.get(stack.getItem());
        if (c == null) return 0;
        return Math.max(0, (c[1] - (tickCount + partialTick)) / (c[1] - c[0]));
    }

    public void addCooldown(ItemStack stack, int ticks) {
        if (ticks > 0) cooldowns.put(stack.getItem(), new int[] {tickCount, tickCount + ticks});
    }

    public void tick() {
        tickCount++;
        cooldowns.values().removeIf(c -> c[1] <= tickCount);
    }
}
