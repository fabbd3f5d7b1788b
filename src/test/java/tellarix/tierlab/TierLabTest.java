/*
 * Tests the tier lab duel against a layout JSON written into the world folder. A duel can only
 * start after consent is recorded. Starting teleports both fighters and places a redstone block,
 * and no blast breaks blocks while the duel runs. The bot's death ends the duel, sends the player
 * back to the lobby and writes two tierlab- files. Other tests cover box normalising and arena
 * fallback, consent kept across a restart, and the recorder's combo counting on its own.
 */
package tellarix.tierlab;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tellarix.Harness;

class TierLabTest {
    /** The box's corners are given high first; arena "open" has no box, "broken" no bot spot. */
    private static final String LAYOUT = """
            {"lobby": [0, 64, 0], "player": [20, 64, 0, -90], "bot": [22, 64, 0, 90],
             "box": [30, 80, 8, 10, 60, -8], "start": [0, 64, 5],
             "arenas": {"arena2": {"player": [100, 64, 0], "bot": [102, 64, 0, 90], "box": [90, 60, -8, 110, 80, 8]},
                        "open": {"player": [200, 64, 0], "bot": [202, 64, 0]}, "broken": {"player": [1, 2, 3]}}}""";

    private static Harness lab(Path dir) throws Exception {
        Harness h = new Harness(dir);
        // The layout must be on disk before any tierlab command reads it; its path comes from
        // TierLab.worldFile for this server.
        Files.writeString(TierLab.worldFile(h.launcher.server), LAYOUT);
        return h;
    }

    @Test
    void aConsentedDuelIsRecordedUntilTheBotFalls(@TempDir Path dir) throws Exception {
        try (Harness h = lab(dir)) {
            MinecraftServer server = h.launcher.server;
            h.run("join Alice", "give Alice minecraft:diamond_sword", "@Alice panel spawn 1 - - here");
            // Consent is per player, and start is refused until the player has given it.
            assertTrue(h.run("@Alice /tellarix tierlab start Bot1").contains("Give consent first"));
            h.run("@Alice /tellarix tierlab consent");
            assertTrue(h.run("@Alice /tellarix tierlab start Bot1").contains("duel against Bot1"));
            ServerPlayer alice = h.player("Alice");
            // Start teleports Alice to the layout's player spot facing yaw -90, and the bot to x
            // 22.
            assertEquals(20, alice.getX(), 0.01);
            assertEquals(-90, alice.getYRot());
            assertEquals(22, h.player("Bot1").getX(), 0.01);
            assertTrue(server.overworld().getBlockState(new BlockPos(0, 64, 5)).is(Blocks.REDSTONE_BLOCK));
            assertTrue(TierLab.active(server));
            // This blast at 40 64 40 lies outside the box (x runs 10 to 30), yet it must not break
            // the stone below it, because a duel is active.
            var tnt = new net.minecraft.world.entity.item.PrimedTnt(server.overworld(), 40, 64, 40, null);
            new net.minecraft.world.level.ServerExplosion(server.overworld(), tnt, null, 40, 64, 40, 4).explode();
            assertTrue(server.overworld().getBlockState(new BlockPos(40, 63, 40)).is(Blocks.STONE), "no blast breaks blocks in a duel");
            // Three hits, the middle one a crit from a fall; the stats below expect 3 hits, 1 crit
            // and 20.0 damage, with the bot ending at 0 HP.
            strike(h, alice, false);
            strike(h, alice, true);
            strike(h, alice, false);
            // One more tick lets the bot's death end the duel.
            h.launcher.tick(1);
            assertFalse(TierLab.active(server));
            assertTrue(h.last("Tier lab:").contains("Alice won"), h.last("Tier lab:"));
            assertEquals(0, alice.distanceToSqr(0, 64, 0), 0.01, "back in the lobby");
            assertTrue(server.overworld().getBlockState(new BlockPos(0, 64, 5)).isAir());
            List<Path> out;
            // Sorted by name, the first file holds the JSON stats and the second has one line per
            // hit; three of its lines start with h, and contain ,p, for Alice's three hits.
            try (var files = Files.list(TierLab.worldFile(server).getParent())) {
                out = files.filter(p -> p.getFileName().toString().startsWith("tierlab-")).sorted().toList();
            }
            assertEquals(2, out.size(), out.toString());
            JsonObject stats = JsonParser.parseString(Files.readString(out.get(0))).getAsJsonObject();
            assertEquals("player", stats.get("winner").getAsString());
            JsonObject p = stats.getAsJsonObject("player");
            assertEquals(3, p.get("hits").getAsInt(), stats.toString());
            assertEquals(1, p.get("crits").getAsInt(), stats.toString());
            assertEquals(20.0, p.get("damage").getAsDouble());
            assertEquals(0.0, stats.get("bot_hp_end").getAsDouble());
            assertEquals(3, Files.readString(out.get(1)).lines().filter(l -> l.startsWith("h,") && l.contains(",p,")).count());
        }
    }

    /** Alice hits Bot1 fully charged: from a fall (a crit) or once she stands on the ground. */
    private static void strike(Harness h, ServerPlayer alice, boolean falling) {
        // 13 ticks covers a sword's 12.5-tick cooldown (attack speed 1.6), so each hit is fully
        // charged.
        h.launcher.tick(13);
        ServerPlayer bot = h.player("Bot1");
        // Alice stands 1.5 blocks on the bot's -x side facing +x (yaw -90); for a crit she starts
        // at y 66 and falls for 3 ticks, so she is still in the air when she strikes.
        h.run("tp Alice " + (bot.getX() - 1.5) + " " + (falling ? 66 : bot.getY()) + " " + bot.getZ() + " -90 0");
        if (falling) h.launcher.tick(3);
        while (!falling && !alice.onGround()) h.launcher.tick(1);
        h.run("@Alice attack Bot1");
    }

    @Test
    void theBoxIsNormalisedAndArenasFallBackToTheDefault(@TempDir Path dir) throws Exception {
        try (Harness h = lab(dir)) {
            TierLabArena a = TierLabArena.load(h.launcher.server);
            // The layout gives the high corner first, and load sorts each axis so box() lists the
            // low corner and then the high one.
            assertArrayEquals(new int[]{10, 60, -8, 30, 80, 8}, a.box());
            // Both ends are inclusive: the corner 30 80 8 is inside, while x 31 is outside.
            assertTrue(a.inAnyBox(new BlockPos(30, 80, 8)) && !a.inAnyBox(new BlockPos(31, 70, 0)));
            // arena2 has its own player, bot and box, but it inherits lobby and start from the top
            // level.
            TierLabArena two = a.in("arena2");
            assertEquals(100, two.player().x);
            assertEquals(90, two.botYaw());
            assertEquals(a.lobby(), two.lobby());
            assertEquals(a.start(), two.start());
            assertNull(a.in("open").box(), "an arena without a box has none");
            // An arena with no bot spot, an unknown name and null all return the default arena
            // object itself.
            assertSame(a, a.in("broken"));
            assertSame(a, a.in("nosuch"));
            assertSame(a, a.in(null));
            // A file holding only a lobby is not a usable layout, so load returns null and start
            // says so.
            Files.writeString(TierLab.worldFile(h.launcher.server), "{\"lobby\": [0, 64, 0]}");
            assertNull(TierLabArena.load(h.launcher.server));
            h.run("join Alice", "@Alice panel spawn 1 - - here", "@Alice /tellarix tierlab consent");
            assertTrue(h.run("@Alice /tellarix tierlab start Bot1").contains("No tier lab layout"));
        }
    }

    @Test
    void consentIsKeptInTheLayoutFileWithoutLosingTheLayout(@TempDir Path dir) throws Exception {
        try (Harness h = lab(dir)) {
            h.run("join Alice", "join Bob", "@Alice /tellarix tierlab consent", "@Bob /tellarix tierlab consent");
            UUID alice = h.player("Alice").getUUID(), bob = h.player("Bob").getUUID();
            // Consent outlives the restart because it is stored in the layout file, and the layout
            // still reads afterwards.
            h.restart();
            MinecraftServer server = h.launcher.server;
            assertTrue(TierLabArena.consented(server, alice) && TierLabArena.consented(server, bob));
            assertFalse(TierLabArena.consented(server, UUID.randomUUID()));
            assertEquals(22, TierLabArena.load(server).bot().x, "the layout is kept");
            // Dropping the last two characters leaves broken JSON; recording consent then fails
            // with a message and leaves the file byte for byte as it was.
            String halfWritten = LAYOUT.substring(0, LAYOUT.length() - 2);
            Files.writeString(TierLab.worldFile(server), halfWritten);
            assertTrue(h.run("join Alice", "@Alice /tellarix tierlab consent").contains("consent not recorded"));
            assertEquals(halfWritten, Files.readString(TierLab.worldFile(server)), "an unreadable file is not written over");
        }
    }

    @Test
    void combosNeedThreeHitsWithin20TicksUnbrokenAndCritsCount() {
        TierLabRecorder r = new TierLabRecorder();
        // Player hits at ticks 10, 25, 40 and 55 are 15 apart, so all four chain into one combo of
        // 4, with one crit at 25.
        for (int t : new int[]{10, 25, 40, 55}) r.hit(t, true, 2, t == 25, false);
        // A hit by the bot (second argument false) ends the player's chain; its last argument
        // shows up as one blocked hit in the bot's stats.
        r.hit(60, false, 1, false, true);
        r.hit(62, true, 2, true, false);  // the bot's hit broke the chain: 1
        r.hit(70, true, 2, false, false); // 2
        r.hit(95, true, 2, false, false); // over 20 ticks: 1
        r.hit(100, true, 2, false, false);
        // Trace: 62 starts a new chain (its crit makes 2 crits), 70 makes 2, the 25-tick gap to 95
        // resets to 1, and 100 and 105 reach 3 for combo 2; the longest is still 4.
        r.hit(105, true, 2, false, false); // 3 again: a second combo
        JsonObject p = r.stats("player").getAsJsonObject("player");
        assertEquals(2, p.get("combos").getAsInt());
        assertEquals(4, p.get("longest_combo").getAsInt());
        assertEquals(2, p.get("crits").getAsInt());
        assertEquals(1, r.stats("player").getAsJsonObject("bot").get("blocked").getAsInt());
    }
}
