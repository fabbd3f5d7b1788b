/*
 * Declares the engine hooks that a per-version module implements, plus one process-wide slot
 * holding the installed implementation. The module calls install once; every later caller reaches
 * the hooks through get, which throws IllegalStateException until install has run. Abstract
 * methods must be supplied by each implementation. The default methods fall back to no-ops, false,
 * an empty list, null, or an exception for the two Fabric-only accessors. replaceInventoryItems is
 * the only default with real logic: it swaps an inventory's backing list by reflection.
 */
package tellarix.platform;

/**
 * Version-specific engine hooks supplied by a per-version module.
 *
 * <p>Installed via {@link #install(Internals)} before any engine code runs.
 */
public interface Internals {

    /** Singleton store. Its only write is {@link #install}. */
    final class Holder {
        /**
         * Null until install runs. volatile makes a write by install on one thread visible to get
         * on another without a lock; a later install simply replaces the earlier one.
         */
        static volatile Internals INSTANCE;
        /**
         * Private constructor: Holder is only a container for the static field and is never
         * instantiated.
         */
        private Holder() {}
    }

    /** The installed internals; throws if the per-version module never ran {@code install}. */
    static Internals get() {
        // Reads the volatile field once into a local, so the null check and the returned value are
        // the same reference even if install runs concurrently.
        Internals i = Holder.INSTANCE;
        if (i == null) throw new IllegalStateException("[TellaRix] Internals not installed");
        return i;
    }

    /** Installs the per-version implementation. */
    static void install(Internals internals) {
        // Rejecting null keeps "never installed" the only way get can find the slot empty.
        if (internals == null) throw new IllegalArgumentException("internals");
        Holder.INSTANCE = internals;
    }

    /** Sets a connection's Netty channel. */
    void setConnectionChannel(net.minecraft.network.Connection conn, io.netty.channel.Channel channel);

    /** Writes a player's GameProfile. */
    void setGameProfile(net.minecraft.world.entity.player.Player player, com.mojang.authlib.GameProfile profile);

    /** The chunk tracker for {@code entityId}. */
    net.minecraft.server.level.ChunkMap.TrackedEntity trackedEntity(net.minecraft.server.level.ChunkMap chunkMap, int entityId);

    /** Forces equipment-change detection on the entity. */
    void detectEquipmentUpdates(net.minecraft.world.entity.LivingEntity entity);

    /** Runs the totem death-protection check; true if it saved the entity. */
    boolean checkTotemDeathProtection(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.damagesource.DamageSource source);

    /** Plays the secondary hurt sound for {@code source}. */
    void playSecondaryHurtSound(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.damagesource.DamageSource source);

    /** Stamps the victim's last-hit source and time. */
    void setLastDamage(net.minecraft.world.entity.LivingEntity entity, net.minecraft.world.damagesource.DamageSource source, long time);

    /** Disables the blocking item {@code shield} after a hit, via its BlocksAttacks component. */
    void disableBlocking(net.minecraft.world.item.component.BlocksAttacks blocksAttacks, net.minecraft.server.level.ServerLevel level,
                            net.minecraft.world.entity.LivingEntity player, float damagedShield, net.minecraft.world.item.ItemStack shield,
                            net.minecraft.world.entity.LivingEntity attacker);

    /** The fakeplayer {@link tellarix.fakeplayer.bot.BotPlayerActionPack} of {@code player}. */
    tellarix.fakeplayer.bot.BotPlayerActionPack actionPack(net.minecraft.server.level.ServerPlayer player);

    /** Sets the player's reported latency (ping). */
    void setLatency(net.minecraft.server.level.ServerPlayer player, int latency);

    /** Sets the player's affects-spawning flag; no-op by default. */
    default void setAffectsSpawning(net.minecraft.server.level.ServerPlayer player, boolean affectsSpawning) {}

    /** Sets the bot's simulation distance in chunks; no-op by default. */
    default void setBotSimulationDistance(net.minecraft.server.level.ServerPlayer bot, int chunks, boolean markForSync) {}

    /** Swaps the inventory's non-equipment item list for {@code newList} in place, locating the backing
     *  field by type. False if that field can't be found unambiguously or the swap doesn't take. */
    default boolean replaceInventoryItems(net.minecraft.world.entity.player.Inventory inv, net.minecraft.core.NonNullList<net.minecraft.world.item.ItemStack> newList) {
        // Every reflective or runtime failure below, including one thrown by setAccessible, ends
        // in false rather than propagating to the caller.
        try {
            // Holds the single matching field found so far. A second match aborts the search.
            java.lang.reflect.Field only = null;
            for (java.lang.reflect.Field f : net.minecraft.world.entity.player.Inventory.class.getDeclaredFields()) {
                // Static fields are skipped because they hold no per-inventory state.
                if (java.lang.reflect.Modifier.isStatic(f.getModifiers())) continue;
                // Exact class comparison on the declared type, so a field declared as a subclass
                // or supertype of NonNullList is not a candidate.
                if (f.getType() != net.minecraft.core.NonNullList.class) continue;
                // Two or more instance fields of type NonNullList make the choice ambiguous, so
                // nothing is written and the result is false.
                if (only != null) return false;
                only = f;
            }
            if (only == null) return false;
            only.setAccessible(true);
            // Identity check that the chosen field really backs getNonEquipmentItems before
            // writing. Without it, a lone NonNullList field holding some other list would be
            // overwritten.
            if (only.get(inv) != inv.getNonEquipmentItems()) return false;
            only.set(inv, newList);
            // Re-reads through the getter to confirm the swap is visible there. The field stays
            // written even when this comparison yields false; nothing is rolled back.
            return inv.getNonEquipmentItems() == newList;
        } catch (ReflectiveOperationException | RuntimeException e) {
            return false;
        }
    }

    /** Whether the tick end is counted in the server's tick times; true by default. */
    default boolean endTickCountedInTickTimes() { return true; }

    /** The sprint speed modifier, or {@code null} where none is applied. */
    default net.minecraft.world.entity.ai.attributes.AttributeModifier sprintSpeedModifier() { return null; }

    /** The loaded chunk at ({@code cx}, {@code cz}), or {@code null} if it isn't loaded. */
    default net.minecraft.world.level.chunk.LevelChunk fullChunkNow(net.minecraft.server.level.ServerLevel level, int cx, int cz) {
        // Delegates straight to the level's chunk source. Implementations can override this with a
        // version-specific lookup.
        return level.getChunkSource().getChunkNow(cx, cz);
    }

    /** Reads Entity#onGroundNoBlocks; Fabric-only. */
    default boolean onGroundNoBlocks(net.minecraft.world.entity.Entity entity) {
        // Throws by default, so callers may use this only where the installed implementation
        // overrides it.
        throw new UnsupportedOperationException("onGroundNoBlocks is Fabric-only");
    }

    /** Writes Entity#onGroundNoBlocks; Fabric-only. */
    default void setOnGroundNoBlocks(net.minecraft.world.entity.Entity entity, boolean v) {
        throw new UnsupportedOperationException("onGroundNoBlocks is Fabric-only");
    }

    /**
     * Returns true if the viewer can receive settings snapshots; false by default.
     */
    default boolean hasSettingsClient(net.minecraft.server.level.ServerPlayer player) {
        // The false default matches sendSettings, which does nothing unless overridden.
        return false;
    }

    /**
     * Sends a settings snapshot to the viewer.
     */
    default void sendSettings(net.minecraft.server.level.ServerPlayer player,
                                  tellarix.net.SettingsSnapshot payload) {
    }

    /** True if the viewer can receive panel snapshots; false by default. */
    default boolean hasPanelClient(net.minecraft.server.level.ServerPlayer player) {
        // The false default matches sendPanel, which does nothing unless overridden.
        return false;
    }

    /** A command source for {@code player} whose feedback goes to {@code sink}; by default the
     *  player's plain command source. */
    default net.minecraft.commands.CommandSourceStack capturingSource(
            net.minecraft.server.level.ServerPlayer player,
            java.util.function.Consumer<net.minecraft.network.chat.Component> sink) {
        // The default ignores sink, so command feedback is not captured unless an implementation
        // overrides this.
        return player.createCommandSourceStack();
    }

    /** Sends a panel snapshot to the viewer. */
    default void sendPanel(net.minecraft.server.level.ServerPlayer player,
                              tellarix.net.PanelSnapshot payload) {
    }

    /**
     * The server's Netty listen-channel futures; empty by default.
     */
    default java.util.List<io.netty.channel.ChannelFuture> serverChannels(net.minecraft.server.MinecraftServer server) {
        // List.of() is immutable, so callers must not try to add to the default result.
        return java.util.List.of();
    }

    /** The address the player joined through, or null if unknown. */
    default String joinAddress(net.minecraft.server.level.ServerPlayer player) { return null; }

    /** Clears the bot's respawn-wait state; no-op by default. */
    default void clearRespawnWait(net.minecraft.server.level.ServerPlayer bot) {}
}
