/*
 * Checks the guard order end to end: the bot rings its player, kills a mob that hurt her and
 * stands down on command. It also calls Bodyguard.threat directly to check which mob is chosen
 * when her attacker, a mob targeting her and a mob she hit compete at different distances.
 * Reissuing the guard order between checks is followed by a fresh choice.
 */
package tellarix.march;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tellarix.Harness;

class BodyguardTest {
    private static Mob mob(Harness h, String name) {
        // Finds an entity by display name in a box spanning x and z ±100 over the full build
        // height and casts it to Mob. With no match, get(0) throws.
        return (Mob) h.launcher.server.overworld().getEntities(null, new AABB(-100, -64, -100, 100, 320, 100),
                e -> e.getName().getString().equals(name)).get(0);
    }

    @Test
    void guardRingsItsPlayerAndFightsWhoeverHitsHer(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir)) {
            // The bot spawns with the iron sword kit and no team, and she then moves to 10, 64,
            // 10, so the guard has to reach her.
            h.run("join Alice", "give Alice minecraft:iron_sword", "@Alice /tellarix kit save sw", "@Alice panel spawn 1 sw - here",
                    "tp Alice 10 64 10");
            assertTrue(h.run("tellarix guard Bot1 Alice").contains("Bot1 is guarding Alice."));
            h.launcher.tick(80);
            ServerPlayer alice = h.player("Alice"), bot = h.player("Bot1");
            // Measured in x and z only: 2 blocks within 0.6.
            assertEquals(2, Math.hypot(bot.getX() - alice.getX(), bot.getZ() - alice.getZ()), 0.6, "in the ring");
            // Damage "by" the zombie records it as her attacker.
            h.run("summon minecraft:zombie 16 64 10 Zed", "damage Alice 2 by Zed");
            h.launcher.tick(80);
            assertTrue(h.run("inspect Zed").contains("No entity was found"), "the guard killed the zombie");
            assertTrue(h.run("tellarix unguard Bot1").contains("Bot1 stood down."));
            // The dashes show no team, target or following left on the bot.
            assertTrue(h.run("tellarix list").contains("Bot1 team - target - following -"));
            assertTrue(h.run("tellarix unguard Bot1").contains("Bot1 is not guarding anyone."));
        }
    }

    @Test
    void threatPriorityStickinessAndLeash(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir)) {
            h.run("join Alice", "@Alice panel spawn 1 - - here", "tellarix guard Bot1 Alice",
                    "summon minecraft:zombie 20 64 0 Off", "summon minecraft:zombie 10 64 0 Lurk");
            MinecraftServer s = h.launcher.server;
            ServerPlayer alice = h.player("Alice"), bot = h.player("Bot1");
            // Sets her attacker directly on the entity, without any damage.
            alice.setLastHurtByMob(mob(h, "Off"));
            assertNull(Bodyguard.threat(bot, s), "her attacker is beyond the 16-block leash; Lurk stands 10 away");
            mob(h, "Lurk").setTarget(alice);
            assertSame(mob(h, "Lurk"), Bodyguard.threat(bot, s), "a hostile mob after her counts from farther off");
            // Far stands 5 away and Near 2 away, and the guard order is given again so the next
            // pick starts afresh.
            h.run("summon minecraft:zombie 5 64 0 Far", "summon minecraft:zombie 2 64 0 Near", "tellarix guard Bot1 Alice");
            alice.setLastHurtByMob(mob(h, "Far"));
            assertSame(mob(h, "Far"), Bodyguard.threat(bot, s), "her attacker before a mob that stands nearer");
            alice.setLastHurtMob(mob(h, "Near"));
            assertSame(mob(h, "Far"), Bodyguard.threat(bot, s), "kept while still worth fighting");
            h.run("tellarix guard Bot1 Alice");
            // Reissuing the order lets the choice move to Near, where the unrenewed call above
            // kept Far.
            assertSame(mob(h, "Near"), Bodyguard.threat(bot, s), "what she hit, nearer to her, before her attacker");
        }
    }
}
