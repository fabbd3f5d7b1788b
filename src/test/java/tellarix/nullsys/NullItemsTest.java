/*
 * Tests the null items. The Totem of Null makes its holder boss of team null and arms a bot, and
 * when it pops it sends the other null members into the void. Fishing rods, cast and then used
 * again, bring in bots: the pearl cannon lands soldiers at its pearls, while the team portal and
 * orbital rods keep their settings on the rod. Each test works through commands, damage and ticks,
 * then reads team membership, inventories, log lines and placed blocks.
 */
package tellarix.nullsys;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tellarix.Harness;
import tellarix.api.TellaRixApi;
import tellarix.team.TeamManager;

class NullItemsTest {
    @Test
    void theTotemMakesItsCarrierTheNullBossAndArmsABot(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir)) {
            assertTrue(h.run("join Alice", "tellarix null totem Alice").contains("Gave The Totem Of Null to Alice."));
            h.launcher.tick(10);
            assertTrue(h.last("[Alice]").contains("You are the Null"));
            // Giving the totem to a player puts that player on null as its boss.
            assertEquals(List.of("Alice"), TeamManager.get("null").getPlayerNames());
            assertEquals("Alice", TeamManager.get("null").tactics.boss);
            h.run("@Alice panel spawn 1 - - here", "tellarix null totem Bot1");
            h.launcher.tick(40);
            ServerPlayer bot = h.player("Bot1");
            // Forty ticks after a bot gets the totem, the marked one sits in its offhand and slot
            // 0 holds a plain totem of undying. The bot joins null, while the boss stays Alice.
            assertTrue(TotemOfNull.is(bot.getOffhandItem()), "armed: the marked totem in the offhand");
            assertTrue(bot.getInventory().getItem(0).is(Items.TOTEM_OF_UNDYING) && !TotemOfNull.is(bot.getInventory().getItem(0)));
            assertEquals(List.of("Bot1"), TeamManager.get("null").getBotNames());
            assertEquals("Alice", TeamManager.get("null").tactics.boss);
        }
    }

    @Test
    void thePopDropsTheOtherMembersIntoTheVoid(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir)) {
            h.run("join Alice", "join Bob", "tellarix null totem Alice", "tellarix team null create",
                    "tellarix team null addplayer Bob", "@Alice panel spawn 2 - null here", "damage Alice 100");
            // The pop takes three members, Bob and the two bots, and the log line is there as soon
            // as the 100 damage is dealt.
            assertTrue(h.log().contains("The Totem Of Null popped on Alice: 3 null member(s) into the void."));
            h.launcher.tick(105);
            // After 105 ticks Bob has died in the void and Alice has not, and both bots are gone
            // from the world and from the API list.
            assertTrue(h.out.contains("Bob died"), "Bob dropped into the void");
            assertFalse(h.out.contains("Alice died"));
            assertNull(h.player("Bot1"));
            assertTrue(TellaRixApi.listBots().isEmpty());
        }
    }

    @Test
    void thePearlCannonRodLandsASoldierAtEachPearl(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir)) {
            // Alice looks down at pitch 40 and casts the rod, and two ticks later she uses it
            // again. After that second use her hand is empty.
            h.run("join Alice", "tp Alice 0 64 0", "@Alice look 0 40", "@Alice /tellarix null rod pearlcannon 4", "@Alice use");
            h.launcher.tick(2);
            h.run("@Alice use");
            assertTrue(h.player("Alice").getMainHandItem().isEmpty(), "the rod breaks on use");
            h.launcher.tick(100);
            // The 4 in the rod command gives four bots on team null.
            assertEquals(List.of("Bot1", "Bot2", "Bot3", "Bot4"), TeamManager.get("null").getBotNames());
            for (String n : TeamManager.get("null").getBotNames()) {
                ServerPlayer bot = h.player(n);
                // Each bot stands at y 64, within 0.8 of x 0.5 and of z 2.5.
                assertEquals(64.0, bot.getY(), 1e-6);
                assertEquals(0.5, bot.getX(), 0.8 + 1e-6);
                assertEquals(2.5, bot.getZ(), 0.8 + 1e-6);
            }
        }
    }

    @Test
    void aPlainTotemPopsBeforeTheMarkedOneAndHandsAreChosenMainFirst(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir)) {
            h.run("join Alice", "tellarix team null create", "tellarix team null addplayer Alice", "@Alice panel spawn 1 - - here",
                    "give Bot1 minecraft:diamond_sword", "tellarix null totem Bot1");
            h.launcher.tick(40);
            // The first 100 damage is met by a plain totem, so no popped line is logged, and the
            // sword sits in slot 1.
            h.run("damage Bot1 100");
            ServerPlayer bot = h.player("Bot1");
            assertFalse(h.log().contains("popped"), "the plain totem popped");
            assertTrue(bot.getInventory().getItem(1).is(Items.DIAMOND_SWORD), "the sword took the plain totem's slot");
            h.launcher.tick(20);
            h.run("damage Bot1 100");
            // The second 100 damage pops the marked totem and counts Alice as the one other null
            // member.
            assertTrue(h.log().contains("popped on Bot1: 1 null member(s)"));
            ServerPlayer alice = h.player("Alice");
            alice.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, new ItemStack(Items.TOTEM_OF_UNDYING));
            alice.setItemInHand(net.minecraft.world.InteractionHand.OFF_HAND, TotemOfNull.create(h.launcher.server));
            // With a plain totem in the main hand and the marked one in the offhand,
            // beforeTotemCheck returns false, leaving the plain one to pop first.
            assertFalse(TotemOfNull.beforeTotemCheck(alice), "a player's plain main-hand totem pops first");
            ItemStack fake = new ItemStack(Items.TOTEM_OF_UNDYING);
            CompoundTag other = new CompoundTag();
            other.putBoolean("other", true);
            fake.set(DataComponents.CUSTOM_DATA, CustomData.of(other));
            // A totem whose custom data holds some other tag is not the marked totem, and neither
            // is a fishing rod.
            assertFalse(TotemOfNull.is(fake));
            assertFalse(TotemOfNull.is(new ItemStack(Items.FISHING_ROD)));
        }
    }

    @Test
    void aRodKeepsItsSettingsAndSwitchingItemsCancels(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir)) {
            h.run("join Alice", "tp Alice 0 64 0", "tellarix team red create",
                    "@Alice /tellarix null rod teamportal red - 3 false 2", "@Alice use");
            h.launcher.tick(2);
            h.run("@Alice select 1");
            h.launcher.tick(5);
            // Switching the hotbar slot after the cast clears the hook, and no bots appear.
            h.run("@Alice select 0");
            assertNull(h.player("Alice").fishing);
            assertTrue(TellaRixApi.listBots().isEmpty(), "switching items cancelled the shot");
            h.run("@Alice use");
            h.launcher.tick(2);
            h.run("@Alice use");
            // The second use builds obsidian at y 79, z -3, at both x -4 and x 2.
            assertEquals("minecraft:obsidian", h.run("inspect block -4 79 -3").replaceAll(".*: ", ""));
            assertEquals("minecraft:obsidian", h.run("inspect block 2 79 -3").replaceAll(".*: ", ""), "two portals where she stands");
            h.launcher.tick(20);
            // Twenty ticks later, three bots have joined team red.
            assertEquals(List.of("Bot1", "Bot2", "Bot3"), TeamManager.get("red").getBotNames());
            h.run("@Alice /tellarix null rod teamorbital red - 2");
            // The teams are cleared between setting the rod and using it. The shot then reports
            // that red no longer exists, and the rod is kept in her hand.
            TeamManager.clear();
            h.run("@Alice use");
            h.launcher.tick(2);
            h.run("@Alice use");
            assertTrue(h.last("[Alice]").contains("Team red no longer exists."));
            assertTrue(h.player("Alice").getMainHandItem().is(Items.FISHING_ROD), "the rod stays");
        }
    }
}
