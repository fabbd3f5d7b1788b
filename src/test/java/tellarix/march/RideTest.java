/*
 * Exercises the team travel orders: rides on horses, boats and happy ghasts, plus marches, volleys
 * and dimension trips as status and stop report them. Each scene uses a red team of four bots
 * spawned at Alice's spot. Most tests start an order by command and tick until the arrival line
 * prints or a fixed time passes. They then check vehicles, positions, restored mob AI and returned
 * items. Two tests call pure helpers directly: WaterRoute.plan for a boat path over a lake, and
 * FollowFormation.slotWorldSpaced for formation slots around an origin.
 */
package tellarix.march;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.HappyGhast;
import net.minecraft.world.entity.animal.equine.Horse;
import net.minecraft.world.entity.vehicle.boat.Boat;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tellarix.Harness;
import tellarix.bot.ai.FollowFormation;

class RideTest {
    private static final List<String> BOTS = List.of("Bot1", "Bot2", "Bot3", "Bot4");

    private static Harness team(Path dir) throws Exception {
        Harness h = new Harness(dir);
        h.run("join Alice", "tellarix team red create", "@Alice panel spawn 4 - red here");
        return h;
    }

    /** Ticks until the team's arrival line prints; fails after {@code max} ticks. */
    private static void untilArrived(Harness h, int max) {
        // Ticks in steps of 10 while no output line mentions arrived, so max is in effect rounded
        // up to a multiple of 10. With max 0 it ticks nothing and only checks the line.
        for (int t = 0; t < max && h.last("arrived").isEmpty(); t += 10) h.launcher.tick(10);
        assertTrue(h.last("arrived").contains("Team red arrived at"), "arrived");
    }

    private static <T extends Entity> List<T> all(Harness h, Class<T> type) {
        // Casting null to Entity picks the getEntities overload that takes an entity to exclude.
        // Matches are then cast to the asked class, over the same 1000-block box.
        return h.launcher.server.overworld().getEntities((Entity) null, new AABB(-500, -64, -500, 500, 320, 500),
                type::isInstance).stream().map(type::cast).toList();
    }

    private static void allNear(Harness h, double x, double z, double within) {
        for (String n : BOTS) {
            ServerPlayer p = h.player(n);
            // Every bot must be dismounted and within the radius of the point on the horizontal
            // plane; height is not checked.
            assertNull(p.getVehicle(), n);
            assertTrue(Math.hypot(p.getX() - x, p.getZ() - z) < within, n + " at " + p.position());
        }
    }

    @Test
    void horsesAreSaddledRiddenInFormationAndTheTeamWalksTheRest(@TempDir Path dir) throws Exception {
        try (Harness h = team(dir)) {
            // Four bots get four horses, all of them spawned for the ride and none armoured.
            assertTrue(h.run("tellarix team red ride horse 60 64 0").contains("4 bots, 4 horses (4 spawned, 0 armoured), 0 on foot."));
            h.launcher.tick(5);
            for (String n : BOTS) {
                // While riding, each horse has its AI off and is tamed and saddled. Once the team
                // has arrived, every horse in the world must have its AI back.
                assertTrue(h.player(n).getVehicle() instanceof Horse horse && horse.isNoAi() && horse.isTamed()
                        && horse.getItemBySlot(EquipmentSlot.SADDLE).is(Items.SADDLE), n);
            }
            untilArrived(h, 1000);
            allNear(h, 60, 0, 4);
            for (Horse horse : all(h, Horse.class)) assertFalse(horse.isNoAi());
        }
    }

    @Test
    void boatsCrossALakeToTheFarShore(@TempDir Path dir) throws Exception {
        try (Harness h = team(dir)) {
            assertTrue(h.run("tellarix team red ride boat 40 64 0").contains("No water within 32 blocks of team red."));
            // The lake spans x 5 to 30 and z -10 to 10 at y 62 and 63, which puts it between the
            // team and the target at x 40. Before it exists, the same command is refused.
            h.run("fill 5 62 -10 30 63 10 minecraft:water");
            // Four bots fit in two boats, two riders each.
            assertTrue(h.run("tellarix team red ride boat 40 64 0").contains("4 bots in 2 boats (2 spawned)."));
            h.launcher.tick(40);
            assertTrue(h.player("Bot1").getVehicle() instanceof Boat);
            untilArrived(h, 1500);
            allNear(h, 40, 0, 4);
            for (String n : BOTS) assertFalse(h.player(n).isInWater(), n);
            // After arrival no bot is in the water and no boat is left in the world.
            assertTrue(all(h, Boat.class).isEmpty(), "the spawned boats are gone");
        }
    }

    @Test
    void ghastLiftLeapsWithBorrowedElytrasAndGivesTheChestplateBack(@TempDir Path dir) throws Exception {
        try (Harness h = team(dir)) {
            // The diamond chestplate is what the borrowed elytra displaces, and it must be back in
            // the chest slot after landing.
            h.player("Bot1").setItemSlot(EquipmentSlot.CHEST, new ItemStack(Items.DIAMOND_CHESTPLATE));
            assertTrue(h.run("tellarix team red ride ghast 40 64 0 jump").contains("4 bots on 1 happy ghasts (1 spawned), leaping off"));
            boolean glided = false;
            // Ticks one at a time so that a single tick of Bot1 gliding with an elytra on its
            // chest is caught.
            for (int t = 0; t < 1500 && h.last("arrived").isEmpty(); t++) {
                h.launcher.tick(1);
                glided |= h.player("Bot1").isFallFlying() && h.player("Bot1").getItemBySlot(EquipmentSlot.CHEST).is(Items.ELYTRA);
            }
            assertTrue(glided, "glided on an elytra");
            // With max 0 this only checks for the arrival line, because the loop above has done
            // the ticking.
            untilArrived(h, 0);
            allNear(h, 40, 0, 5);
            assertTrue(h.player("Bot1").getItemBySlot(EquipmentSlot.CHEST).is(Items.DIAMOND_CHESTPLATE));
            for (HappyGhast g : all(h, HappyGhast.class)) assertFalse(g.isNoAi());
        }
    }

    @Test
    void statusTellsTheRideAndStopEndsIt(@TempDir Path dir) throws Exception {
        try (Harness h = team(dir)) {
            h.run("tellarix team blue create");
            // Team blue has no bots, so its ride is refused with the dimension message.
            assertTrue(h.run("tellarix team blue ride horse 10 64 10").contains("No bots of team blue are in this dimension."));
            assertTrue(h.run("tellarix team red status").contains("red has no order running."));
            h.run("tellarix team red ride horse 150 64 0");
            h.launcher.tick(60);
            assertTrue(h.run("tellarix team red status").contains("horse ride 4 bots, 4 horses, 0 on foot"));
            assertTrue(h.run("tellarix team red stop").contains("red stopped: horse ride."));
            for (String n : BOTS) assertNull(h.player(n).getVehicle());
            for (Horse horse : all(h, Horse.class)) assertFalse(horse.isNoAi());
            double x = h.player("Bot1").getX();
            h.launcher.tick(40);
            // After stop, Bot1's x may drift by at most 2 blocks over 40 ticks, room for stepping
            // off the horse.
            assertEquals(x, h.player("Bot1").getX(), 2, "stays where it was stopped, but for stepping off its horse");
            assertTrue(h.run("tellarix team red stop").contains("red has no order to stop."));
        }
    }

    @Test
    void statusNamesAVolley(@TempDir Path dir) throws Exception {
        try (Harness h = team(dir)) {
            h.run("give Bot1 minecraft:bow", "give Bot1 minecraft:arrow 8", "tp Alice 30 64 0", "tellarix team red volley Alice");
            assertTrue(h.run("tellarix team red status").contains("volley 4 bots"));
        }
    }

    @Test
    void aRideAndATripCallEachOtherOff(@TempDir Path dir) throws Exception {
        try (Harness h = team(dir)) {
            h.run("give Bot1 minecraft:obsidian 20", "give Bot1 minecraft:flint_and_steel", "tellarix team red travel nether");
            h.launcher.tick(20);
            h.run("tellarix team red ride horse 60 64 0");
            // A ride started while a nether trip runs drops the trip from status, and a trip
            // started after that drops the ride in turn.
            assertFalse(h.run("tellarix team red status").contains("dimension trip"));
            h.launcher.tick(20);
            h.run("tellarix team red travel nether");
            String status = h.run("tellarix team red status");
            assertTrue(status.contains("dimension trip 4 bots") && !status.contains("horse ride"), status);
        }
    }

    @Test
    void aMarchThatTimesOutIsNoArrival(@TempDir Path dir) throws Exception {
        try (Harness h = team(dir)) {
            // The obsidian block 40 to 50 by -6 to 6 by 64 to 67 is hollowed out from 41 to 49 by
            // -5 to 5 by 64 to 66. That leaves walls and a roof around the target at 45 64 0.
            // After 600 ticks, status shows the ride turned into a march on foot.
            h.run("fill 40 64 -6 50 67 6 minecraft:obsidian", "fill 41 64 -5 49 66 5 minecraft:air", "tellarix team red ride horse 45 64 0");
            h.launcher.tick(600);
            assertTrue(h.run("tellarix team red status").contains("march 4 bots on foot to 45 64 0"));
            h.launcher.tick(6000);
            // 6000 further ticks end the march without any arrival line being printed.
            assertNull(TeamMarch.get("red"));
            assertTrue(h.last("arrived").isEmpty(), h.last("arrived"));
        }
    }

    @Test
    void aSecondLiftWhileAirborneIsRefusedAndTheFirstSetsDown(@TempDir Path dir) throws Exception {
        try (Harness h = team(dir)) {
            h.run("tellarix team red ride ghast 200 64 0");
            h.launcher.tick(100);
            // A height above 70 at tick 100 marks the team as airborne.
            assertTrue(h.player("Bot1").getY() > 70, "airborne");
            assertTrue(h.run("tellarix team red ride ghast 100 64 100").contains("The happy ghasts of team red are setting down first."));
            h.launcher.tick(300);
            assertNull(GhastAirlift.get("red"));
            // After 300 ticks the airlift has ended, one happy ghast remains with its AI back, and
            // all four bots stand on the ground with no vehicle.
            assertEquals(1, all(h, HappyGhast.class).size());
            assertFalse(all(h, HappyGhast.class).get(0).isNoAi());
            for (String n : BOTS) assertTrue(h.player(n).onGround() && h.player(n).getVehicle() == null, n);
        }
    }

    @Test
    void aLiftCalledOffMidGlideLetsTheCrewsLandWithNoMarch(@TempDir Path dir) throws Exception {
        try (Harness h = team(dir)) {
            h.run("tellarix team red ride ghast 40 64 0 jump");
            // Ticks until Bot1 starts gliding, for at most 300 ticks.
            for (int t = 0; t < 300 && !h.player("Bot1").isFallFlying(); t++) h.launcher.tick(1);
            assertTrue(h.run("tellarix team red stop").contains("happy ghast airlift (setting down)"));
            h.launcher.tick(100);
            // Full health of 20 after landing shows the crews lost nothing coming down. Bot1's
            // empty chest slot shows the elytra was taken back, since it wore nothing there
            // before.
            for (String n : BOTS) assertEquals(20f, h.player(n).getHealth(), 0.01f, n);
            assertTrue(h.player("Bot1").getItemBySlot(EquipmentSlot.CHEST).isEmpty());
            assertNull(GhastAirlift.get("red"));
            assertTrue(h.last("arrived").isEmpty(), "no march");
        }
    }

    @Test
    void theAnchorWaitsForStragglersAndBoardingTimesOut(@TempDir Path dir) throws Exception {
        try (Harness h = team(dir)) {
            h.run("tellarix team red ride horse 150 64 0");
            // Bot3 boxed in 20 blocks off is mounted by force after the timeout; Bot4 boxed 60 off stays on foot.
            h.run("fill 19 64 19 21 65 21 minecraft:stone", "setblock 20 64 20 minecraft:air", "setblock 20 65 20 minecraft:air",
                    "fill 59 64 59 61 65 61 minecraft:stone", "setblock 60 64 60 minecraft:air", "setblock 60 65 60 minecraft:air",
                    "tp Bot3 20 64 20", "tp Bot4 60 64 60");
            // Keeps the Ride object to read its walker and horse counts and its anchor across
            // ticks.
            HorseRide.Ride r = HorseRide.get("red");
            h.launcher.tick(195);
            // At tick 195 Bot3 is still on foot and no walker is counted. By tick 210 it is on a
            // horse, Bot4 is the one walker and the ride has three horses, so the boarding timeout
            // falls between those ticks.
            assertNull(h.player("Bot3").getVehicle());
            assertEquals(0, r.walkerCount());
            h.launcher.tick(15);
            assertTrue(h.player("Bot3").getVehicle() instanceof Horse);
            assertEquals(1, r.walkerCount());
            assertEquals(3, r.horseCount());
            h.launcher.tick(20);
            // Two of three horses pulled far off their slots: the anchor stops until they are back.
            Mob a = (Mob) h.player("Bot1").getVehicle(), b = (Mob) h.player("Bot2").getVehicle();
            // Moves each of the two horses 30 blocks back along x.
            a.setPos(a.getX() - 30, a.getY(), a.getZ());
            b.setPos(b.getX() - 30, b.getY(), b.getZ());
            h.launcher.tick(1);
            // The anchor read one tick after the pull must stay equal over the next 20 ticks.
            // Sixty ticks later it must have moved more than a block along x.
            Vec3 held = r.anchor;
            h.launcher.tick(20);
            assertEquals(held, r.anchor);
            h.launcher.tick(60);
            assertTrue(r.anchor.x > held.x + 1, "moves on once they are back");
        }
    }

    @Test
    void waterRouteFollowsTheLakeToItsShoreOrGoesStraight(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir)) {
            // An L-shaped lake: east along z 0..4, then north along x 20..24 up to z 24.
            h.run("fill 0 62 0 24 63 4 minecraft:water", "fill 20 62 0 24 63 24 minecraft:water");
            ServerLevel level = h.launcher.server.overworld();
            // Plans from (2.5, 2.5) in the east arm toward (22, 40), past the north end of the
            // lake.
            WaterRoute r = WaterRoute.plan(level, new Vec3(2.5, 64, 2.5), new Vec3(22, 64, 40));
            // Samples the route every half block from 0 to its length, and each sample's column
            // must be water at y 63. So the path never cuts across the dry inside corner of the L.
            for (double s = 0; s <= r.length; s += 0.5) {
                Vec3 p = r.pointAt(s);
                assertTrue(level.getFluidState(BlockPos.containing(p.x, 63, p.z)).is(FluidTags.WATER), "on water at " + p);
            }
            Vec3 end = r.pts.get(r.pts.size() - 1);
            assertTrue(end.z > 23 && end.x > 19, "ends at the north end: " + end);
            // The lake's last row is z 24, a block spanning 24 to 25, so the shore point at z 25.5
            // is the centre of the first dry block past it, and that block must not be water.
            assertEquals(25.5, r.shore.z, 1e-9);
            assertFalse(level.getFluidState(BlockPos.containing(r.shore.x, 63, r.shore.z)).is(FluidTags.WATER));
            // With no water near the start, the route is just the start and the target, and there
            // is no shore.
            WaterRoute dry = WaterRoute.plan(level, new Vec3(2.5, 64, -40), new Vec3(2.5, 64, -80));
            assertEquals(2, dry.pts.size());
            assertVec(new Vec3(2.5, 64, -80), dry.pts.get(1));
            assertNull(dry.shore);
        }
    }

    @Test
    void formationSlotsAreCentredSpacedAndTurned() {
        Vec3 o = new Vec3(10, 64, 0);
        // Heading +x (yaw -90): a grid of 4 in rows of 3 has its front row a block ahead, the fourth a block behind.
        assertVec(new Vec3(11, 64, 2), FollowFormation.slotWorldSpaced(FollowFormation.Type.GRID, 0, 4, 3, o, -90, 2));
        assertVec(new Vec3(11, 64, -2), FollowFormation.slotWorldSpaced(FollowFormation.Type.GRID, 2, 4, 3, o, -90, 2));
        assertVec(new Vec3(9, 64, 0), FollowFormation.slotWorldSpaced(FollowFormation.Type.GRID, 3, 4, 3, o, -90, 2));
        // With yaw 0 and spacing 3, a LINE of three puts slot 0 at z +3 and slot 2 at z -3 from
        // the origin.
        assertVec(new Vec3(10, 64, 3), FollowFormation.slotWorldSpaced(FollowFormation.Type.LINE, 0, 3, 3, o, 0, 3));
        assertVec(new Vec3(10, 64, -3), FollowFormation.slotWorldSpaced(FollowFormation.Type.LINE, 2, 3, 3, o, 0, 3));
        // A CIRCLE of four with radius 2 puts slots 0 and 2 on opposite sides, at z +2 and z -2.
        assertVec(new Vec3(10, 64, 2), FollowFormation.slotWorldSpaced(FollowFormation.Type.CIRCLE, 0, 4, 3, o, 0, 2));
        assertVec(new Vec3(10, 64, -2), FollowFormation.slotWorldSpaced(FollowFormation.Type.CIRCLE, 2, 4, 3, o, 0, 2));
        // NONE returns the origin itself for any slot.
        assertVec(o, FollowFormation.slotWorldSpaced(FollowFormation.Type.NONE, 3, 4, 3, o, 0, 2));
    }

    private static void assertVec(Vec3 want, Vec3 got) {
        // Compares by distance with a 1e-9 tolerance, since the slots are computed from angles.
        assertTrue(want.distanceTo(got) < 1e-9, want + " != " + got);
    }
}
