/*
 * Reads the tier-lab layout from the world's JSON file: the lobby, player and bot spawn points
 * with their yaws, an optional start block, an optional bounding box and a map of named arenas.
 * `load` builds the default layout, and `in` derives a copy in which one named arena supplies the
 * player and bot spots and the box. Consent records live in the same file under "consent". Every
 * `read` parses the file again, and every `write` replaces the whole file, so consent updates and
 * layout data share one read-modify-write path.
 */
package tellarix.tierlab;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.phys.Vec3;

/**
 * After `box` has normalized it, `box` holds min x, y, z and then max x, y, z, or it is null when
 * there is no box.
 */
record TierLabArena(Vec3 lobby, float lobbyYaw, Vec3 player, float playerYaw, Vec3 bot, float botYaw, BlockPos start,
                    int[] box, JsonObject arenas) {

    static TierLabArena load(MinecraftServer server) {
        JsonObject json = read(server);
        // Returns null unless all three of lobby, player and bot are present, so callers must
        // handle a missing layout.
        if (json == null || !json.has("lobby") || !json.has("player") || !json.has("bot")) return null;
        JsonObject arenas = json.has("arenas") && json.get("arenas").isJsonObject()
                ? json.getAsJsonObject("arenas") : new JsonObject();
        return new TierLabArena(pos(json, "lobby"), yaw(json, "lobby"), pos(json, "player"), yaw(json, "player"),
                pos(json, "bot"), yaw(json, "bot"), block(json), box(json), arenas);
    }

    TierLabArena in(String name) {
        // Unknown names, a null name and non-object entries all keep the default layout.
        if (name == null || !arenas.has(name) || !arenas.get(name).isJsonObject()) return this;
        JsonObject a = arenas.getAsJsonObject(name);
        try {
            if (!a.has("player") || !a.has("bot")) return this;
            // Lobby and start always come from the default layout. The box comes only from the
            // arena entry, so an arena without "box" yields a null box even when the default has
            // one.
            return new TierLabArena(lobby, lobbyYaw, pos(a, "player"), yaw(a, "player"), pos(a, "bot"), yaw(a, "bot"),
                    start, a.has("box") ? box(a) : null, arenas);
        } catch (RuntimeException e) {
            return this; // a malformed arena entry falls back to the default layout
        }
    }

    boolean inAnyBox(BlockPos p) {
        // Checks the own box first and then every arena's box, so a position counts if any
        // configured arena contains it, whichever arena this instance was derived from.
        if (inside(box, p)) return true;
        for (String id : arenas.keySet()) {
            try {
                if (arenas.get(id).isJsonObject() && inside(box(arenas.getAsJsonObject(id)), p)) return true;
            } catch (RuntimeException ignored) {
                // skip malformed arena entries
            }
        }
        return false;
    }

    private static boolean inside(int[] b, BlockPos p) {
        // Bounds are inclusive on both ends, so box [0,60,0,10,70,10] contains block (10,70,10)
        // but not (11,70,10).
        return b != null && p.getX() >= b[0] && p.getX() <= b[3] && p.getY() >= b[1] && p.getY() <= b[4]
                && p.getZ() >= b[2] && p.getZ() <= b[5];
    }

    private static BlockPos block(JsonObject json) {
        if (!json.has("start")) return null;
        JsonArray a = json.getAsJsonArray("start");
        return new BlockPos(a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt());
    }

    private static int[] box(JsonObject json) {
        if (!json.has("box")) return null;
        JsonArray a = json.getAsJsonArray("box");
        // Any length other than six is treated as no box.
        if (a.size() != 6) return null;
        int[] b = new int[6];
        for (int i = 0; i < 6; i++) b[i] = a.get(i).getAsInt();
        // Normalize min/max: a corner pair entered in reverse order would otherwise make the
        // containment check match nothing, so sort each axis.
        for (int i = 0; i < 3; i++) {
            // Example: an x pair given as 10 then 0 is stored as b[0]=0 and b[3]=10.
            int lo = Math.min(b[i], b[i + 3]);
            int hi = Math.max(b[i], b[i + 3]);
            b[i] = lo;
            b[i + 3] = hi;
        }
        return b;
    }

    static boolean consented(MinecraftServer server, UUID player) {
        JsonObject json = read(server);
        // Consent is the mere presence of the player's UUID key. The stored value is the time of
        // consent in milliseconds.
        return json != null && json.has("consent") && json.getAsJsonObject("consent").has(player.toString());
    }

    /** False, with nothing written, when the file is there but could not be read. */
    static boolean consent(MinecraftServer server, UUID player) {
        JsonObject json = read(server);
        // Writing back an unreadable file would wipe its layout and earlier consents.
        if (json == null) return false;
        // The existing consent map is extended rather than replaced, and the whole parsed file is
        // written back, so the layout keys are kept.
        JsonObject consent = json.has("consent") ? json.getAsJsonObject("consent") : new JsonObject();
        consent.addProperty(player.toString(), System.currentTimeMillis());
        json.add("consent", consent);
        write(server, json);
        return true;
    }

    private static Vec3 pos(JsonObject json, String key) {
        JsonArray a = json.getAsJsonArray(key);
        return new Vec3(a.get(0).getAsDouble(), a.get(1).getAsDouble(), a.get(2).getAsDouble());
    }

    private static float yaw(JsonObject json, String key) {
        JsonArray a = json.getAsJsonArray(key);
        // The yaw is an optional fourth array element and defaults to 0 when absent.
        return a.size() > 3 ? a.get(3).getAsFloat() : 0f;
    }

    /**
     * A missing or empty file gives an empty object; an I/O or parse error or another root gives null.
     * Either way `load` then returns null and `consented` returns false.
     */
    private static JsonObject read(MinecraftServer server) {
        Path file = TierLab.worldFile(server);
        try {
            if (Files.exists(file)) {
                JsonElement el = JsonParser.parseString(Files.readString(file, StandardCharsets.UTF_8));
                // An empty file holds nothing to lose and reads as an empty object.
                return el.isJsonObject() ? el.getAsJsonObject() : el.isJsonNull() ? new JsonObject() : null;
            }
        } catch (Exception ignored) {
            return null;
        }
        return new JsonObject();
    }

    private static void write(MinecraftServer server, JsonObject json) {
        try {
            // Write failures are swallowed, so a failed `consent` call leaves the player
            // unconsented on the next read.
            Files.writeString(TierLab.worldFile(server), json.toString(), StandardCharsets.UTF_8);
        } catch (Exception ignored) {
        }
    }
}
