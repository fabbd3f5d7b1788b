/*
 * The null items' event listener: a right click with an item goes to NullRods.onUseItem first (a
 * true answer cancels the use), and a totem check goes to TotemOfNull.beforeTotemCheck, which may
 * swap a bot's plain totem into its hand; when the check goes ahead with the marked totem, it pops
 * and TotemOfNull.onPopped runs. Bots and players alike.
 */
package tellarix.nullsys;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;

import org.bukkit.craftbukkit.entity.CraftLivingEntity;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.entity.EntityResurrectEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.EquipmentSlot;

/** Item use and totem events for the null rods and the Totem Of Null. */
public final class NullListener implements Listener {
    @EventHandler
    public void onInteract(PlayerInteractEvent e) {
        if (e.getHand() == null || (e.getAction() != Action.RIGHT_CLICK_AIR && e.getAction() != Action.RIGHT_CLICK_BLOCK)) return;
        ServerPlayer p = ((CraftPlayer) e.getPlayer()).getHandle();
        InteractionHand hand = e.getHand() == EquipmentSlot.HAND ? InteractionHand.MAIN_HAND : InteractionHand.OFF_HAND;
        if (NullRods.onUseItem(p, hand, p.getItemInHand(hand))) e.setCancelled(true);
    }

    @EventHandler
    public void onResurrect(EntityResurrectEvent e) {
        LivingEntity entity = ((CraftLivingEntity) e.getEntity()).getHandle();
        if (TotemOfNull.beforeTotemCheck(entity) && !e.isCancelled()) TotemOfNull.onPopped(entity);
    }
}
