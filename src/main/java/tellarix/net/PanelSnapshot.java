/*
 * Carries everything the control panel shows from the server to the client in one payload. write
 * emits the fields in a fixed order and read consumes them in exactly that order, so adding or
 * moving a field means changing both. Each string is clipped by cut to the same bound that is
 * passed to writeUtf and to readUtf on the other side. Reading also clamps bots to MAX_BOTS, gear
 * to 8 entries, team players to 50 and kit slots to KIT_SLOTS.
 */
package tellarix.net;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/**
 * Everything the control panel shows, sent to the client in one payload.
 *
 * <p>The largest lists are capped when they are built, and every string is trimmed to
 * its field size when {@link #CODEC} encodes it.
 */
public record PanelSnapshot(
        /** The tab to show. */
        int open,
        /** A line of feedback from the last action ("" if none). */
        String notice,
        /** Where the player is standing. */
        double px,
        double py,
        double pz,
        List<Bot> bots,
        List<String> teams,
        List<String> kits,
        List<String> skins,
        /** Who is on each team. */
        List<Team> teamInfo,
        /** The contents of the kit the client is looking at, or {@link KitView#NONE}. */
        KitView kit) implements CustomPacketPayload {

    /** One bot as the panel draws it. */
    public record Bot(
            String name, String team, float health, float maxHealth, float absorption,
            int armor, int food, double x, double y, double z, String dim,
            String target, String following, List<String> gear) {
    }

    /**
     * A team's name, its number of bots and its player names.
     */
    public record Team(String name, int bots, List<String> players) {
    }

    /** A kit slot: "" id with count 0 when empty. */
    public record Slot(String id, int count, String info) {
    }

    /**
     * The viewed kit's name and its slots, in slot order.
     */
    public record KitView(String name, List<Slot> slots) {
        /**
         * Encodes as an empty name and a slot count of 0.
         */
        public static final KitView NONE = new KitView("", List.of());
    }

    /** Slots in a kit view. */
    public static final int KIT_SLOTS = 41;

    /** Most bots sent per snapshot; the nearest ones are kept. */
    public static final int MAX_BOTS = 400;

    /**
     * A separate channel from PanelAction's, carrying traffic from server to client.
     */
    public static final Identifier CHANNEL = Identifier.parse("tellarix:panel2");
    public static final Type<PanelSnapshot> TYPE = new Type<>(CHANNEL);

    /**
     * Tab ids carried in open. The server sends whatever open or perform passes, including 0 after
     * an action.
     */
    public static final int BOTS = 1;
    public static final int SPAWN = 2;
    public static final int KITS = 3;
    public static final int TEAMS = 4;
    public static final int HOME = 5;

    /** Field bounds shared by the write side and the read side. */
    private static final int MAX_NAME = 40;

    /**
     * MAX_ID bounds item ids in gear and slots. Dimension ids, kit names and skin names use 64
     * inline, and slot info uses 160.
     */
    private static final int MAX_ID = 80;
    private static final int MAX_NOTICE = 300;

    /** Clips a string to at most {@code max} characters; null becomes "". */
    private static String cut(String s, int max) {
        // Mapping null to "" lets records with null string fields still encode.
        if (s == null) {
            return "";
        }
        // Clipping to the same max that is passed to writeUtf keeps the length check there from
        // failing. For example, a 50-character bot name is sent as its first 40 characters.
        return s.length() <= max ? s : s.substring(0, max);
    }

    public static final StreamCodec<FriendlyByteBuf, PanelSnapshot> CODEC = CustomPacketPayload.codec(
            (s, buf) -> s.write(buf),
            PanelSnapshot::read);

    private void write(FriendlyByteBuf buf) {
        buf.writeVarInt(open);
        buf.writeUtf(cut(notice, MAX_NOTICE), MAX_NOTICE);
        buf.writeDouble(px);
        buf.writeDouble(py);
        buf.writeDouble(pz);
        // The bot count is not capped here; snapshot in PanelNet already limits it to MAX_BOTS,
        // and read clamps it again.
        buf.writeVarInt(bots.size());
        for (Bot b : bots) {
            buf.writeUtf(cut(b.name(), MAX_NAME), MAX_NAME);
            buf.writeUtf(cut(b.team(), MAX_NAME), MAX_NAME);
            buf.writeFloat(b.health());
            buf.writeFloat(b.maxHealth());
            buf.writeFloat(b.absorption());
            buf.writeVarInt(b.armor());
            buf.writeVarInt(b.food());
            buf.writeDouble(b.x());
            buf.writeDouble(b.y());
            buf.writeDouble(b.z());
            buf.writeUtf(cut(b.dim(), 64), 64);
            buf.writeUtf(cut(b.target(), MAX_NAME), MAX_NAME);
            buf.writeUtf(cut(b.following(), MAX_NAME), MAX_NAME);
            // The gear count is sent as is; PanelNet always builds six entries, which is within
            // the reader's limit of 8.
            buf.writeVarInt(b.gear().size());
            for (String g : b.gear()) {
                buf.writeUtf(cut(g, MAX_ID), MAX_ID);
            }
        }
        buf.writeVarInt(teams.size());
        for (String t : teams) {
            buf.writeUtf(cut(t, MAX_NAME), MAX_NAME);
        }
        buf.writeVarInt(kits.size());
        for (String k : kits) {
            buf.writeUtf(cut(k, 64), 64);
        }
        buf.writeVarInt(skins.size());
        for (String k : skins) {
            buf.writeUtf(cut(k, 64), 64);
        }
        buf.writeVarInt(teamInfo.size());
        for (Team t : teamInfo) {
            buf.writeUtf(cut(t.name(), MAX_NAME), MAX_NAME);
            buf.writeVarInt(t.bots());
            // At most 50 players are sent per team, and the count written matches the entries that
            // follow.
            int np = Math.min(t.players().size(), 50);
            buf.writeVarInt(np);
            for (int i = 0; i < np; i++) {
                buf.writeUtf(cut(t.players().get(i), MAX_NAME), MAX_NAME);
            }
        }
        // A null kit is written the same way as NONE.
        KitView kv = kit == null ? KitView.NONE : kit;
        buf.writeUtf(cut(kv.name(), 64), 64);
        // Slots beyond KIT_SLOTS are not sent.
        int ns = Math.min(kv.slots().size(), KIT_SLOTS);
        buf.writeVarInt(ns);
        for (int i = 0; i < ns; i++) {
            Slot sl = kv.slots().get(i);
            buf.writeUtf(cut(sl.id(), MAX_ID), MAX_ID);
            buf.writeVarInt(sl.count());
            buf.writeUtf(cut(sl.info(), 160), 160);
        }
    }

    private static PanelSnapshot read(FriendlyByteBuf buf) {
        int open = buf.readVarInt();
        String notice = buf.readUtf(MAX_NOTICE);
        double px = buf.readDouble();
        double py = buf.readDouble();
        double pz = buf.readDouble();
        // A count above MAX_BOTS is clamped, so the loop never reads or allocates more than 400
        // bots.
        int n = Math.min(buf.readVarInt(), MAX_BOTS);
        List<Bot> bots = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            String name = buf.readUtf(MAX_NAME);
            String team = buf.readUtf(MAX_NAME);
            float hp = buf.readFloat();
            float max = buf.readFloat();
            float abs = buf.readFloat();
            int armor = buf.readVarInt();
            int food = buf.readVarInt();
            double x = buf.readDouble();
            double y = buf.readDouble();
            double z = buf.readDouble();
            String dim = buf.readUtf(64);
            String target = buf.readUtf(MAX_NAME);
            String following = buf.readUtf(MAX_NAME);
            // A count above 8 is clamped to 8.
            int g = Math.min(buf.readVarInt(), 8);
            List<String> gear = new ArrayList<>(g);
            for (int j = 0; j < g; j++) {
                gear.add(buf.readUtf(MAX_ID));
            }
            bots.add(new Bot(name, team, hp, max, abs, armor, food, x, y, z, dim, target, following, gear));
        }
        // Team, kit and skin counts are read as sent; the server caps kits at 300 and skins at 200
        // when it builds the lists.
        int t = buf.readVarInt();
        List<String> teams = new ArrayList<>(t);
        for (int i = 0; i < t; i++) {
            teams.add(buf.readUtf(MAX_NAME));
        }
        int k = buf.readVarInt();
        List<String> kits = new ArrayList<>(k);
        for (int i = 0; i < k; i++) {
            kits.add(buf.readUtf(64));
        }
        int sk = buf.readVarInt();
        List<String> skins = new ArrayList<>(sk);
        for (int i = 0; i < sk; i++) {
            skins.add(buf.readUtf(64));
        }
        int ti = buf.readVarInt();
        List<Team> info = new ArrayList<>(ti);
        for (int i = 0; i < ti; i++) {
            String name = buf.readUtf(MAX_NAME);
            int nb = buf.readVarInt();
            // Clamped to 50, the same limit write uses.
            int np = Math.min(buf.readVarInt(), 50);
            List<String> players = new ArrayList<>(np);
            for (int j = 0; j < np; j++) {
                players.add(buf.readUtf(MAX_NAME));
            }
            info.add(new Team(name, nb, players));
        }
        String kitName = buf.readUtf(64);
        int ns = Math.min(buf.readVarInt(), KIT_SLOTS);
        List<Slot> slots = new ArrayList<>(ns);
        for (int i = 0; i < ns; i++) {
            // Java evaluates constructor arguments left to right, so id, count and info are read
            // in the same order write wrote them.
            slots.add(new Slot(buf.readUtf(MAX_ID), buf.readVarInt(), buf.readUtf(160)));
        }
        return new PanelSnapshot(open, notice, px, py, pz, bots, teams, kits, skins, info,
                new KitView(kitName, slots));
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
