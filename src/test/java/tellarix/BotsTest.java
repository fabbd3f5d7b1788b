/*
 * Console-driven tests of the bot commands, each run through a Harness in its own temporary
 * folder: panel spawns with a team and a saved kit, spawns with no team, the bot list, kicks
 * during and after joining, the team commands and what of them survives a restart, and bot chat.
 * Results are read back from printed lines, the captured log, the server's player list and the
 * team manager.
 */
package tellarix;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tellarix.bot.BotManager;
import tellarix.fakeplayer.bot.BotPlayer;
import tellarix.team.TeamManager;

class BotsTest {
    @Test
    void panelSpawnPutsBotsOnTheTeamWearingTheKit(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir)) {
            // The player is moved to (5, 64, 7) before spawning "here", so the bots appear on that
            // block; its centre is 5.5 and 7.5, which the loop below checks.
            h.run("join Alice", "tp Alice 5 64 7", "give Alice minecraft:diamond_sword", "@Alice /tellarix kit save k1",
                    "@Alice panel newteam red", "@Alice panel spawn 3 k1 red here");
            assertTrue(h.last("payload").contains("notice=Spawned 3 bots: Bot1, Bot2, Bot3 on red with kit k1."));
            for (String n : List.of("Bot1", "Bot2", "Bot3")) {
                ServerPlayer bot = h.player(n);
                assertTrue(bot instanceof BotPlayer);
                assertEquals(5.5, bot.getX(), 1e-9);
                assertEquals(7.5, bot.getZ(), 1e-9);
                assertTrue(bot.getMainHandItem().is(Items.DIAMOND_SWORD));
                assertEquals("red", TeamManager.getTeamForBot(n).getName());
            }
            h.run("@Alice panel viewkit k1");
            String view = h.last("payload");
            // Splitting on "Slot[" gives one piece more than there are matches, hence the minus
            // one; 41 is a player's full inventory with armour and offhand.
            assertEquals(41, view.split("Slot\\[").length - 1);
            assertTrue(view.contains("Slot[id=minecraft:diamond_sword, count=1"));
            // With "x" as the count and dashes for kit and team, no bot is expected to spawn: the
            // player and three bots make the four online.
            h.run("@Alice panel spawn x - - here");
            assertEquals(4, h.launcher.server.getPlayerList().getPlayerCount());
        }
    }

    @Test
    void aBotSpawnedWithNoTeamIsOnNone(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir)) {
            h.run("join Alice", "tellarix team red create", "@Alice panel spawn 2 - red here");
            // The tick lets the join finish first, since a kick while a bot is still joining is
            // ignored.
            h.launcher.tick(1);
            h.run("kick Bot2");
            h.launcher.tick(1);
            // Bot2's name is free again after the kick, so the new bot takes it, and it must not
            // inherit red from the earlier Bot2.
            h.run("@Alice panel spawn 1 - - here");
            assertTrue(h.last("payload").contains("notice=Spawned 1 bot: Bot2."));
            assertNull(TeamManager.getTeamForBot("Bot2"));
        }
    }

    @Test
    void listShowsTeamTargetAndFollow(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir)) {
            h.run("join Alice", "tellarix team red create", "@Alice panel spawn 2 - red here");
            // The target is set straight on BotManager, not by a console command, and the list
            // must still show it.
            BotManager.setAttackTarget("Bot1", "Alice");
            String list = h.run("tellarix list");
            assertTrue(list.contains("Bots (2):"));
            // Each bot's line reads name, team, target and followed player, with a dash for none.
            assertTrue(list.contains("Bot1 team red target Alice following -"));
            assertTrue(list.contains("Bot2 team red target - following -"));
        }
    }

    @Test
    void aKickWhileJoiningIsIgnoredAndALaterOneLeavesNextTick(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir)) {
            // The kick comes in the same run as the spawn, while the bot is still joining, so it
            // is only logged and the bot stays after the next tick.
            h.run("join Alice", "@Alice panel spawn 1 - - here", "kick Bot1");
            assertTrue(h.log().contains("Ignored a join-time disconnect for bot 'Bot1'"));
            h.launcher.tick(1);
            assertNotNull(h.player("Bot1"));
            h.run("kick Bot1");
            // A kick after joining does not remove the bot at once; it is gone only after the
            // following tick.
            assertNotNull(h.player("Bot1"));
            h.launcher.tick(1);
            assertNull(h.player("Bot1"));
            assertFalse(BotManager.isTrackedBotName("Bot1"));
            // Spawning again with the freed name must give a bot that can be teleported and is in
            // its level's player list.
            h.run("@Alice panel spawn 1 - - here", "tp Bot1 20 64 -3");
            assertEquals(20.5, h.player("Bot1").getX(), 1e-9);
            assertTrue(h.player("Bot1").level().players().contains(h.player("Bot1")));
        }
    }

    @Test
    void teamCommandsSetMembersAlliesAndTargets(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir)) {
            h.run("join Alice", "tellarix team red create", "tellarix team blue create", "@Alice panel spawn 2 - - here");
            assertTrue(h.run("tellarix team red add Bot1 Bot2").contains("Added Bot1, Bot2 to red."));
            // Names that are not bots are refused with a message, not added.
            assertTrue(h.run("tellarix team red add Nobody").contains("Nobody is not a bot."));
            // The player joins blue and red allies blue, so red's bots count that player as an
            // ally.
            h.run("tellarix team blue addplayer Alice", "tellarix team red ally blue");
            assertTrue(TeamManager.isAlliedWithBot("Bot1", "Alice"));
            // The second name is not online in this test, yet the mode still becomes SPECIFIC.
            h.run("tellarix team red target Alice Bob");
            assertEquals(TeamManager.TargetMode.SPECIFIC, TeamManager.get("red").getMode());
            h.run("tellarix team red targetteam blue");
            assertEquals(TeamManager.TargetMode.SPECIFIC_TEAMS, TeamManager.get("red").getMode());
            h.run("tellarix team red target none");
            assertEquals(TeamManager.TargetMode.NONE, TeamManager.get("red").getMode());
            assertTrue(h.run("tellarix team green add Bot1").contains("No team named 'green'."));
            // After the restart the team manager holds only what was saved, so these checks prove
            // membership was stored.
            h.restart();
            assertEquals(List.of("Bot1", "Bot2"), TeamManager.get("red").getBotNames());
            assertEquals(List.of("Alice"), TeamManager.get("blue").getPlayerNames());
        }
    }

    @Test
    void botChatReachesEveryone(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir)) {
            h.run("join Alice", "join Bob", "@Alice panel spawn 1 - - here");
            String said = h.run("tellarix say Bot1 hello there");
            // Each receiving player's copy of the chat is printed with their name in brackets, so
            // one line per player shows it reached both.
            assertTrue(said.contains("[Alice] <Bot1> hello there"));
            assertTrue(said.contains("[Bob] <Bot1> hello there"));
            assertTrue(h.run("tellarix say Alice hi").contains("Alice is not a bot."));
        }
    }
}
