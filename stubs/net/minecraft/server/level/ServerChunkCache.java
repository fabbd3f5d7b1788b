// Stand-in for Minecraft's ServerChunkCache: a level's chunks, each made on first touch.
package net.minecraft.server.level;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    private final Level level;
    private final Map<Long, LevelChunk> chunks = new HashMap<>();

    public ServerChunkCache(Level level) { this.level = level; }

    public LevelChunk getChunk(int cx, int cz) { return chunks.computeIfAbsent(key(cx, cz), k -> new LevelChunk(level)); }

    /** The chunk if it was touched before, else null. */
    public LevelChunk getChunkNow(int cx, int cz) { return chunks.get(key(cx, cz)); }

    /** Tracks a moved player; nothing to do in the stand-in. */
    public void move(ServerPlayer player) { }

    private static long key(int cx, int cz) { return (long) cx << 32 | (cz & 0xffffffffL); }
}
