/*
 * Joins ExplosionRules to the server's events: a player's right click notes their aim (noteStrike),
 * a player's hit on an entity notes where they acted (note), and an entity's explosion keeps its
 * blocks only when ExplosionRules.blocksAllowed says so for the blast's TNT owner or noted player.
 */
package tellarix.util;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.PrimedTnt;

import org.bukkit.craftbukkit.entity.CraftEntity;
import org.bukkit.craftbukkit.entity.CraftPlayer;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityExplodeEvent;
import org.bukkit.event.player.PlayerInteractEvent;

/** The explosion rules' event listener. */
public final class ExplosionListener implements Listener {
    @EventHandler
    public void onInteract(PlayerInteractEvent event) {
        ExplosionRules.noteStrike(((CraftPlayer) event.getPlayer()).getHandle());
    }

    @EventHandler
    public void onHit(EntityDamageByEntityEvent event) {
        if (event.getDamager() instanceof CraftPlayer player)
            ExplosionRules.note(player.getHandle(), ((CraftEntity) event.getEntity()).getHandle().position());
    }

    /** Before the blast breaks blocks: none break when the rules say no. */
    @EventHandler
    public void onExplode(EntityExplodeEvent event) {
        Entity blast = ((CraftEntity) event.getEntity()).getHandle();
        if (!(blast.level() instanceof ServerLevel level)) return;
        Entity owner = blast instanceof PrimedTnt tnt ? tnt.getOwner() : null;
        if (!ExplosionRules.blocksAllowed(level, blast.position(), blast, owner, null)) event.blockList().clear();
    }
}
