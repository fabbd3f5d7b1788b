/*
 * Checks that archer bots shoot at a mount only while their team's shootghasts setting is on, and
 * only when an enemy rides it. Each test builds the same scene: a saved bow-and-arrow kit, teams
 * red and blue with Bob on blue, and one red archer bot. It then ticks the server and reads a
 * named mount's health to tell whether arrows landed.
 */
package tellarix.march;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tellarix.Harness;

class GhastFlakTest {
    /**
     * Finds the entity by its display name in a 1000-block-wide box around the origin and takes
     * the first match, so the name must be unique and the entity loaded; with no match, get(0)
     * throws.
     */
    private static float health(Harness h, String name) {
        return ((LivingEntity) h.launcher.server.overworld().getEntities(null, new AABB(-500, -64, -500, 500, 320, 500),
                e -> e.getName().getString().equals(name)).get(0)).getHealth();
    }

    /** Alice (no team) hands out the bow; Bob of team blue is the enemy. */
    private static Harness archers(Path dir) throws Exception {
        Harness h = new Harness(dir);
        // The kit is saved while Alice still holds the bow and 64 arrows, and the bot is spawned
        // at her spot before she is moved to -10 64 0, out of the line of fire.
        h.run("join Alice", "join Bob", "give Alice minecraft:bow", "give Alice minecraft:arrow 64", "@Alice /tellarix kit save archer",
                "tellarix team red create", "tellarix team blue create", "tellarix team blue addplayer Bob",
                "@Alice panel spawn 1 archer red here", "tp Alice -10 64 0");
        return h;
    }

    @Test
    void botsShootAtAMountRiddenByAnEnemyWhileTheSettingIsOn(@TempDir Path dir) throws Exception {
        try (Harness h = archers(dir)) {
            h.run("summon minecraft:horse 30 64 0 Dobbin", "ride Bob mount Dobbin", "tellarix team red settings shootghasts off");
            h.launcher.tick(60);
            // The test treats 25 as the untouched health, so sixty ticks with the setting off must
            // leave the horse unhurt.
            assertEquals(25f, health(h, "Dobbin"));
            h.run("tellarix team red settings shootghasts on");
            h.launcher.tick(60);
            assertTrue(health(h, "Dobbin") < 25f);
        }
    }

    @Test
    void mountsOfEnemiesOnlyAndTheNearestAfterARepick(@TempDir Path dir) throws Exception {
        try (Harness h = archers(dir)) {
            var level = h.launcher.server.overworld();
            // isMount is checked on fresh entities that are never added to the level: a happy
            // ghast and a boat count as mounts, and a zombie does not.
            assertTrue(GhastFlak.isMount(EntityType.HAPPY_GHAST.create(level, EntitySpawnReason.COMMAND)));
            assertTrue(GhastFlak.isMount(EntityType.OAK_BOAT.create(level, EntitySpawnReason.COMMAND)));
            assertFalse(GhastFlak.isMount(EntityType.ZOMBIE.create(level, EntitySpawnReason.COMMAND)));
            h.run("join Carol", "join Dan", "tellarix team blue addplayer Dan", "tp Dan 0 64 -14",
                    "summon minecraft:horse 0 64 12 Free", "ride Carol mount Free", "summon minecraft:horse 40 64 0 Far", "ride Bob mount Far");
            h.launcher.tick(60);
            // Free stands 12 blocks from the origin, nearer than Far at 40, so leaving it unhurt
            // shows that the pick filters on the rider's team and not on distance.
            assertEquals(25f, health(h, "Free"), "a rider on no team is no enemy");
            assertTrue(health(h, "Far") < 25f);
            h.run("summon minecraft:horse 0 64 -14 Near", "ride Dan mount Near");
            h.launcher.tick(80);
            assertTrue(health(h, "Near") < 25f, "the lock gives way to the nearer mount within 40 ticks");
        }
    }
}
