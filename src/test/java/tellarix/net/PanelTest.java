/*
 * Tests the panel network layer. Actions sent as a player are answered with a fresh PanelSnapshot
 * payload carrying a notice, and refusals come back as notices. The snapshot sorts kits, caps the
 * skin list and pads kit views. The codecs clamp list sizes and string lengths across an encode
 * and decode round trip.
 */
package tellarix.net;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tellarix.Harness;

class PanelTest {
    @Test
    void panelActionsActAndAFreshSnapshotFollows(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir)) {
            h.run("join Alice");
            // Opening the panel sends a tellarix:panel2 snapshot to the player.
            assertTrue(h.run("@Alice /tellarix panel").contains("[Alice] payload tellarix:panel2 PanelSnapshot[open=5"));
            h.run("@Alice panel spawn 1 - - here");
            // The reply text of a command run through the panel comes back as the snapshot's
            // notice.
            assertTrue(h.run("@Alice panel cmd /tellarix list").contains("notice=Bots (1): Bot1 team - target - following -"));
            int before = h.out.size();
            h.run("@Alice panel cmd say hi");
            assertTrue(h.last("payload").contains("notice=,"));
            // A command with no reply text still sends a snapshot, with an empty notice, and adds
            // exactly that one line of output.
            assertEquals(before + 1, h.out.size());
            assertTrue(h.run("@Alice panel dance").contains("payload tellarix:panel2"));
            h.run("deop Alice");
            // Once Alice is no longer an operator, the action produces no output at all.
            assertEquals("", h.run("@Alice panel newteam red"));
        }
    }

    @Test
    void setteamRefusesUnknownBotsAndTeams(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir)) {
            h.run("join Alice", "@Alice panel spawn 1 - - here");
            // A player name is refused where a bot is needed, and an unknown team is reported as
            // gone.
            assertTrue(h.run("@Alice panel setteam Alice -").contains("notice=Alice is not a bot."));
            assertTrue(h.run("@Alice panel setteam Bot1 gone").contains("notice=Team gone no longer exists."));
            assertTrue(h.run("@Alice panel newteam bad!name").contains("notice=A team name is 1-32 letters"));
        }
    }

    @Test
    void snapshotSortsCapsAndPadsKits(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir)) {
            Path skins = dir.resolve("plugins/TellaRix/skins");
            Files.createDirectories(skins);
            // Writes 205 empty skin files, s000 to s204. The snapshot keeps names up to s199 and
            // none from s200 on, 200 in all.
            for (int i = 0; i < 205; i++) Files.writeString(skins.resolve(String.format("s%03d.png", i)), "");
            Path kits = dir.resolve("plugins/TellaRix/kits");
            Files.createDirectories(kits);
            String slot = "{\"id\":\"minecraft:mace\",\"count\":1,\"enchantments\":{\"minecraft:breach\":4}}";
            // Kit b holds 36 copies of one mace slot with Breach 4. It is written before A.json,
            // yet the snapshot must list A first.
            Files.writeString(kits.resolve("b.json"), "[" + String.join(",", Collections.nCopies(36, slot)) + "]");
            Files.writeString(kits.resolve("A.json"), "[]");
            h.run("join Alice", "@Alice panel viewkit b");
            String snap = h.last("payload");
            assertTrue(snap.contains("kits=[A, b]"));
            assertTrue(snap.contains("s199]") && !snap.contains("s200"));
            // The viewed kit shows 41 slots, its 36 plus 5 empty ones, and the last of them is
            // empty.
            assertEquals(41, snap.split("Slot\\[").length - 1);
            assertTrue(snap.contains("info=Breach 4"));
            assertTrue(snap.endsWith("Slot[id=, count=0, info=]]]]"));
        }
    }

    @Test
    void codecsClampCountsAndStrings() {
        ByteBuf buf = Unpooled.buffer();
        PanelAction.CODEC.encode(new FriendlyByteBuf(buf), new PanelAction("cmd", Collections.nCopies(10, "x")));
        // Ten arguments go in and eight come out after the round trip.
        assertEquals(8, PanelAction.CODEC.decode(new FriendlyByteBuf(buf)).args().size());
        String longName = "n".repeat(50);
        PanelSnapshot.Bot bot = new PanelSnapshot.Bot(longName, "", 20, 20, 0, 0, 20, 0, 0, 0, "minecraft:overworld", "", "", List.of());
        PanelSnapshot s = new PanelSnapshot(0, "", 0, 0, 0, List.of(bot), List.of(), List.of(), List.of(), List.of(), PanelSnapshot.KitView.NONE);
        ByteBuf b2 = Unpooled.buffer();
        PanelSnapshot.CODEC.encode(new FriendlyByteBuf(b2), s);
        // A 50-character bot name comes back cut to 40 characters.
        assertEquals(40, PanelSnapshot.CODEC.decode(new FriendlyByteBuf(b2)).bots().get(0).name().length());
    }
}
