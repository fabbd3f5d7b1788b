// Stand-in for Minecraft's Level: a dimension with its entities, game time and blocks (flat: overworld
// from y=-64, 384 high; nether and end from y=0, 256 high).
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerChunkCache;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.Container;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;

public abstract class Level implements BlockGetter {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, Identifier.withDefaultNamespace("the_end"));

    protected final ResourceKey<Level> dimension;
    protected final List<Entity> entities = new ArrayList<>();
    protected long gameTime;
    private final int minY, height;
    private final ServerChunkCache chunkSource = new ServerChunkCache(this);

    protected Level(ResourceKey<Level> dimension) {
        this.dimension = dimension;
        minY = dimension == OVERWORLD ? -64 : 0;
        height = dimension == OVERWORLD ? 384 : 256;
    }

    public ResourceKey<Level> dimension() { return dimension; }

    public abstract MinecraftServer getServer();

    public long getGameTime() { return gameTime; }

    /**
     * A fixed point here, where the game reads the world spawn from the level's saved data.
     */
    public BlockPos getSharedSpawnPos() { return new BlockPos(0, 64, 0); }

    public abstract List<? extends Player> players();

    public Player getPlayerByUUID(UUID id) {
        for (Player p : players()) if (p.getUUID().equals(id)) return p;
        return null;
    }

    /**
     * Always gives true, even when the entity is already listed; the game refuses an entity whose
     * UUID is already in use and gives false.
     */
    public boolean addFreshEntity(Entity e) {
        if (!entities.contains(e)) entities.add(e);
        return true;
    }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : entities) if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : entities)
            if (type.isInstance(e) && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(type.cast(e))) out.add(type.cast(e));
        return out;
    }

    /** The nearest player within dist of the point (any distance if dist < 0) that the filter (if any) passes. */
    public Player getNearestPlayer(double x, double y, double z, double dist, Predicate<Entity> filter) {
        Player best = null;
        double bestD = dist < 0 ? Double.MAX_VALUE : dist * dist;
        for (Player p : players()) {
            double d = p.distanceToSqr(x, y, z);
            if (filter != null && !filter.test(p)) continue;
            if (d < bestD) { bestD = d; best = p; }
        }
        return best;
    }

    /**
     * Does nothing here; the game sends the event to the clients that track the entity.
     */
    public void broadcastEntityEvent(Entity e, byte event) { }

    /**
     * Neither overload plays anything here; the game sends the sound to nearby players.
     */
    public void playSound(Entity source, BlockPos pos, SoundEvent sound, SoundSource category, float volume, float pitch) { }

    public void playSound(Entity source, double x, double y, double z, SoundEvent sound, SoundSource category, float volume, float pitch) { }

    // ---- blocks

    public ServerChunkCache getChunkSource() { return chunkSource; }

    public LevelChunk getChunk(int cx, int cz) { return chunkSource.getChunk(cx, cz); }

    /** Every chunk is made at once on first touch, so all count as present. */
    public boolean hasChunk(int cx, int cz) { return true; }

    public int getMinY() { return minY; }

    public int getHeight() { return height; }

    private boolean outside(BlockPos p) { return p.getY() < minY || p.getY() >= minY + height; }

    @Override public BlockState getBlockState(BlockPos p) {
        return outside(p) ? Blocks.AIR.defaultBlockState() : getChunk(p.getX() >> 4, p.getZ() >> 4).getBlockState(p);
    }

    @Override public BlockEntity getBlockEntity(BlockPos p) { return getChunk(p.getX() >> 4, p.getZ() >> 4).getBlockEntities().get(p); }

    /** Sets a block (no neighbour updates whatever the flags, but water set over a cobweb washes it away at once); true if it changed. */
    public boolean setBlock(BlockPos p, BlockState state, int flags) {
        boolean changed = !outside(p) && !getChunk(p.getX() >> 4, p.getZ() >> 4).setBlockState(p, state).equals(state);
        if (changed && state.getFluidState().is(FluidTags.WATER) && getBlockState(p.below()).is(Blocks.COBWEB)) destroyBlock(p.below(), true);
        return changed;
    }

    public boolean setBlockAndUpdate(BlockPos p, BlockState state) { return setBlock(p, state, 3); }

    /**
     * Always leaves air; the game leaves the block's fluid behind, so a waterlogged block becomes
     * water.
     */
    public boolean removeBlock(BlockPos p, boolean isMoving) { return setBlock(p, Blocks.AIR.defaultBlockState(), 3); }

    public boolean destroyBlock(BlockPos p, boolean drop) { return destroyBlock(p, drop, null); }

    /** Breaks the block; with drop, its item and a container's contents fall as item entities. */
    public boolean destroyBlock(BlockPos p, boolean drop, Entity breaker) {
        BlockState s = getBlockState(p);
        if (s.isAir()) return false;
        if (drop) {
            List<ItemStack> drops = new ArrayList<>();
            // The drop is the item that shares the block's id, with no loot table or tool check as
            // in the game.
            Item item = BuiltInRegistries.ITEM.getValue(BuiltInRegistries.BLOCK.getKey(s.getBlock()));
            if (item != null) drops.add(new ItemStack(item));
            if (getBlockEntity(p) instanceof Container c)
                for (int i = 0; i < c.getContainerSize(); i++) if (!c.getItem(i).isEmpty()) drops.add(c.getItem(i));
            for (ItemStack st : drops) addFreshEntity(new ItemEntity(this, p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5, st));
        }
        return setBlock(p, Blocks.AIR.defaultBlockState(), 3);
    }

    /** Block events (a chest lid opening or closing) have no effect in the stand-in. */
    public void blockEvent(BlockPos pos, Block block, int type, int data) { }

    /** One above the column's top block of the heightmap's kind; min Y if none. */
    public int getHeight(Heightmap.Types type, int x, int z) {
        LevelChunkSection[] sections = getChunk(x >> 4, z >> 4).getSections();
        for (int i = sections.length - 1; i >= 0; i--) {
            if (sections[i].hasOnlyAir()) continue;
            for (int y = 15; y >= 0; y--)
                if (type.isOpaque().test(sections[i].getBlockState(x & 15, y, z & 15))) return minY + (i << 4) + y + 1;
        }
        return minY;
    }

    /** True if no block's collision box meets the box. */
    public boolean noCollision(Entity e, AABB box) {
        // Only block shapes count here; the game also checks solid entities such as boats, and the
        // world border.
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(box.minX, box.minY, box.minZ), BlockPos.containing(box.maxX, box.maxY, box.maxZ)))
            for (AABB b : getBlockState(p).getCollisionShape(this, p).toAabbs())
                if (b.move(p.getX(), p.getY(), p.getZ()).intersects(box)) return false;
        return true;
    }
}
