/*
 * Builds charged fishing rods and runs their cast-then-reel firing. create and createTeam write
 * the rod's kind, count, aim, portal count and team settings into the item's CustomData, and tag()
 * reads them back to recognise a rod. A cast is recorded by onUseItem. The reel is detected either
 * there or in tickArmed, and both paths reach fire, which drops pearls or opens portals. Three
 * static collections (ARMED, ZONES, FLYING) each sit behind their own lock and carry work across
 * ticks. serverTick must run every server tick to advance them, and clear empties all three on
 * teardown.
 */
package tellarix.nullsys;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.Style;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import tellarix.TellaRix;
import tellarix.bot.BotManager;
import tellarix.command.TellaRixCommand;
import tellarix.i18n.VexText;
import tellarix.team.TeamManager;

/** Charged fishing rods that call in bots:
 *
 *  ▸ kind PEARLCANNON — ender pearls fall from the sky; a null soldier lands with each.
 *  ▸ kind PORTAL — a square of null portals opens in the sky; null soldiers drop out.
 *  ▸ kinds TEAM_ORBITAL and TEAM_PORTAL — the same, but members of a team come down.
 *
 *  Use: cast the rod, then reel in to fire; the rod is used up. Switching items before reeling
 *  in cancels. Each rod is a plain fishing rod whose settings ride in CustomData. */
public final class NullRods {
    private NullRods() {}

    // CustomData keys
    private static final String TAG_KIND = "tellarix:null_rod";
    private static final String TAG_COUNT = "tellarix:null_count";
    private static final String TAG_TEAM = "tellarix:orbital_team";
    private static final String TAG_KIT = "tellarix:orbital_kit";
    private static final String TAG_AIM = "tellarix:rod_aim";
    /**
     * Written on every rod, including pearl kinds that never use it; fire clamps the stored value
     * to 1..64.
     */
    private static final String TAG_PORTALS = "tellarix:rod_portals";

    public static final int SQUARE_PORTALS = 8;

    /**
     * The id is the string stored under TAG_KIND and matched by byId, title becomes the item's
     * name, and what is the last line of the rod-specific lore.
     */
    public enum Kind {
        PEARLCANNON("pearlcannon", "Pearl Orbital Rod",
                "Ender pearls rain down; a null soldier lands with each."),
        PORTAL("nullportal", "Null Portal Rod",
                "A square of null portals opens in the sky; null soldiers drop out."),
        TEAM_ORBITAL("teamorbital", "Pearl Orbital Rod",
                "Ender pearls rain down; a team bot lands with each."),
        TEAM_PORTAL("teamportal", "Portal Rod",
                "A square of portals opens in the sky; team bots drop out.");

        public final String id;
        final String what;
        public final String title;

        /**
         * Takes title before what, the same order in which the constants pass their strings.
         */
        Kind(String id, String title, String what) {
            this.id = id;
            this.title = title;
            this.what = what;
        }

        /**
         * Linear scan over the four constants. An unknown or empty id gives null, and tag() treats
         * that as "not one of ours".
         */
        static Kind byId(String id) {
            for (Kind k : values()) if (k.id.equals(id)) return k;
            return null;
        }
    }

    /** Build a charged rod. Always a FISHING ROD item; {@code kind}, {@code count}, aim and
     *  portal count ride in CustomData. */
    public static ItemStack create(Kind kind, int count, boolean aimed, int portals) {
        // Count is shown for every kind, but the portal line only for PORTAL, although the portal
        // count is stored either way.
        List<String> about = new ArrayList<>(List.of("§7Null soldiers: §e" + count));
        if (kind == Kind.PORTAL) about.add("§7Portals: §e" + portals);
        about.add("§7" + kind.what);
        CompoundTag extra = new CompoundTag();
        extra.putInt(TAG_PORTALS, portals);
        return build(kind, count, aimed, "§5", about, "§8[TellaRix Null]", extra);
    }

    /** A team rod: the same cast-and-reel use, but what falls are members of {@code team},
     *  wearing {@code kit} (null = their own gear). */
    public static ItemStack createTeam(Kind kind, String team, String kit, int count, boolean aimed, int portals) {
        CompoundTag extra = new CompoundTag();
        extra.putString(TAG_TEAM, team);
        // A null kit is written as the empty string and turned back into null in fire, where null
        // means the bots keep their own gear.
        extra.putString(TAG_KIT, kit == null ? "" : kit);
        extra.putInt(TAG_PORTALS, portals);
        // The lore label has three cases: null gives "their own gear", "randomgear" gives "random
        // gear", and any other kit name is shown as it is.
        String got = kit == null ? "their own gear" : "randomgear".equals(kit) ? "random gear" : kit;
        List<String> about = new ArrayList<>(List.of(
                "§7Team: §e" + team, "§7Kit: §e" + got, "§7Bots: §e" + count));
        if (kind == Kind.TEAM_PORTAL) about.add("§7Portals: §e" + portals);
        about.add("§7" + kind.what);
        return build(kind, count, aimed, "§b", about, "§8[TellaRix]", extra);
    }

    private static ItemStack build(Kind kind, int count, boolean aimed, String colour,
                                   List<String> about, String footer, CompoundTag extra) {
        // The item is always a vanilla fishing rod, so the vanilla cast behaviour produces the
        // bobber that the reel logic watches.
        ItemStack stack = new ItemStack(Items.FISHING_ROD);
        stack.set(DataComponents.CUSTOM_NAME,
                VexText.literal(colour + kind.title).setStyle(Style.EMPTY.withItalic(false)));
        List<String> lore = new ArrayList<>(about);
        lore.add(aimed ? "§7Aim: §ewhere you look" : "§7Aim: §ewhere you stand");
        lore.add("§7Cast, then reel in to fire. Breaks on use.");
        lore.add("§7Switch items before reeling in to cancel.");
        lore.add(footer);
        List<Component> lines = new ArrayList<>();
        // Italic is turned off on every lore line, because custom lore is drawn italic unless a
        // style says otherwise.
        for (String l : lore) lines.add(VexText.literal(l).setStyle(Style.EMPTY.withItalic(Boolean.FALSE)));
        stack.set(DataComponents.LORE, new ItemLore(lines));
        // damaged to one point below its max durability
        stack.set(DataComponents.DAMAGE, Math.max(0, stack.getMaxDamage() - 1));
        // Kind, count and aim go into the caller's tag after its own keys, so these three values
        // win over anything the caller put under the same names.
        extra.putString(TAG_KIND, kind.id);
        extra.putInt(TAG_COUNT, count);
        extra.putBoolean(TAG_AIM, aimed);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(extra));
        return stack;
    }

    /** The rod's tag if this stack is one of ours, else null. */
    private static CompoundTag tag(ItemStack stack) {
        // Only non-empty fishing rods qualify. Any other item, or a rod without custom data,
        // returns null.
        if (stack == null || stack.isEmpty() || !stack.is(Items.FISHING_ROD)) return null;
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        if (cd == null) return null;
        CompoundTag t = cd.copyTag();
        // A tag counts only if its kind id matches a known Kind, so a rod with an edited or
        // unknown id is ignored by both onUseItem and tickArmed.
        return t.contains(TAG_KIND) && Kind.byId(t.getStringOr(TAG_KIND, "")) != null ? t : null;
    }

    // ── casting and reeling ──

    private static final class Armed {
        final InteractionHand hand;
        boolean seen; // has the bobber been seen out since the cast?
        /**
         * Counted up once per tickArmed call, and used only to give up on a cast whose bobber
         * never shows up.
         */
        int age;

        Armed(InteractionHand hand) { this.hand = hand; }
    }

    /**
     * One pending cast per player UUID; a new cast replaces any older entry for the same player.
     */
    private static final Map<UUID, Armed> ARMED = new HashMap<>();

    /** A right-click with a charged rod. Already casting → it is a reel: discard the bobber and
     *  fire now (true = cancel the vanilla use). Not casting → it is the cast: remember the hand
     *  so the reel can be caught in {@link #tickArmed}. */
    public static boolean onUseItem(
            net.minecraft.server.level.ServerPlayer player, InteractionHand hand, ItemStack stack) {
        CompoundTag t = tag(stack);
        if (t == null) return false;
        // A bobber that is already out means this right-click is the reel, so the rod fires at
        // once instead of waiting for tickArmed.
        if (player.fishing != null) {
            player.fishing.discard();
            // The entry is removed before firing so that tickArmed, which would otherwise see the
            // bobber vanish next tick, cannot fire the same rod a second time.
            synchronized (ARMED) {
                ARMED.remove(player.getUUID());
            }
            fire(player, hand, stack, t);
            return true;
        }
        synchronized (ARMED) {
            ARMED.put(player.getUUID(), new Armed(hand));
        }
        // Returning false lets the vanilla cast go ahead and spawn the bobber that tickArmed then
        // waits for.
        return false;
    }

    /**
     * Detects reels that happen without passing through onUseItem: a cast whose bobber was seen
     * and is now gone counts as reeled in. Entries are dropped for players who left or died.
     * Matches are collected under the lock and fired only after it is released.
     */
    private static void tickArmed(net.minecraft.server.MinecraftServer server) {
        List<Object[]> fire = null;
        synchronized (ARMED) {
            if (ARMED.isEmpty()) return;
            java.util.Iterator<Map.Entry<UUID, Armed>> it = ARMED.entrySet().iterator();
            while (it.hasNext()) {
                Map.Entry<UUID, Armed> e = it.next();
                Armed a = e.getValue();
                net.minecraft.server.level.ServerPlayer p =
                        server.getPlayerList().getPlayer(e.getKey());
                if (p == null || !p.isAlive()) { it.remove(); continue; }
                a.age++;
                if (p.fishing != null) {
                    a.seen = true; // bobber still out
                    continue;
                }
                if (!a.seen) {
                    // The limit is checked after age is incremented, so an entry whose bobber
                    // never appears is dropped on its eleventh tick.
                    if (a.age > 10) it.remove(); // the bobber never appeared
                    continue;
                }
                // the bobber was out and is gone → the line was reeled in
                it.remove();
                // Rechecks the stack in the hand that cast. If the player switched items, tag()
                // returns null and nothing fires, which is how cancelling works.
                ItemStack held = p.getItemInHand(a.hand);
                CompoundTag t = tag(held);
                if (t != null) {
                    if (fire == null) fire = new ArrayList<>();
                    fire.add(new Object[] {p, a.hand, held, t});
                }
                // the rod is no longer in that hand → nothing fires
            }
        }
        if (fire == null) return;
        // Each rod fires in its own try, so one failure is logged and does not stop the other
        // players' rods.
        for (Object[] f : fire) {
            try {
                fire((net.minecraft.server.level.ServerPlayer) f[0], (InteractionHand) f[1],
                        (ItemStack) f[2], (CompoundTag) f[3]);
            } catch (Throwable x) {
                TellaRix.LOGGER.error("[TellaRix] rod failed to fire", x);
            }
        }
    }

    private static void fire(net.minecraft.server.level.ServerPlayer player, InteractionHand hand,
                             ItemStack stack, CompoundTag t) {
        Kind kind = Kind.byId(t.getStringOr(TAG_KIND, ""));
        // Clamped to 1..500, with 10 when the key is missing; for example, a stored 900 gives 500
        // and a stored 0 gives 1.
        int count = Math.max(1, Math.min(500, t.getIntOr(TAG_COUNT, 10)));
        // A rod whose tag lacks the aim key fires where the player looks.
        boolean aimed = t.getBooleanOr(TAG_AIM, true);
        int portals = Math.max(1, Math.min(64, t.getIntOr(TAG_PORTALS, SQUARE_PORTALS)));

        // where they go: the block you're looking at, or where you stand
        Vec3 spot = aimed ? aim(player) : player.position();
        ServerLevel level = player.level();
        // a quiet command source positioned at the target spot
        CommandSourceStack src = player.createCommandSourceStack()
                .withPosition(spot).withSuppressedOutput();
        // Team kinds spawn through TellaRixCommand.panelSpawn with the rod's team and kit, one bot
        // per landing spot; the other kinds use the plain null-soldier helpers.
        if (kind == Kind.TEAM_ORBITAL || kind == Kind.TEAM_PORTAL) {
            String team = t.getStringOr(TAG_TEAM, "");
            String kit = t.getStringOr(TAG_KIT, "");
            if (!TeamManager.exists(team)) {
                // the rod outlived its team — nothing fires and the rod is kept
                player.sendSystemMessage(VexText.literal(
                        "§c[TellaRix] Team " + team + " no longer exists."));
                return;
            }
            // an empty kit means the bots keep their own gear
            String k = kit.isEmpty() ? null : kit;
            java.util.function.Consumer<Vec3> one = at -> // one bot per landing
                    TellaRixCommand.panelSpawn(src, 1, k, team, at);
            // Team pearl rain goes through fireHeldPearls, so each bot already exists when its
            // pearl is launched and is only released at the landing.
            if (kind == Kind.TEAM_ORBITAL) fireHeldPearls(level, spot, count, one);
            else {
                // Team portals open PORTAL_LIFT blocks above the spot, and a drop zone then
                // cushions the bots' fall to the ground below.
                TellaRixCommand.teamPortals(src, spot, count, portals, PORTAL_LIFT, one);
                dropZone(level, spot);
            }
        } else {
        // Plain pearl rain uses a single consumer for every pearl, with no held bots.
        if (kind == Kind.PEARLCANNON) firePearls(level, spot, count, TellaRixCommand.plainNullSoldiers(src));
        else {
            TellaRixCommand.plainNullPortals(src, spot, count, portals);
            dropZone(level, spot);
        }
        }
        // Played at the player, not at the target, with a lowered pitch of 0.6.
        level.playSound(null, player.getX(), player.getY(), player.getZ(),
                SoundEvents.ENDER_EYE_DEATH, SoundSource.PLAYERS, 1.0F, 0.6F);
        // The event byte is picked from the hand that held the rod.
        level.broadcastEntityEvent(player,
                (byte) (hand == InteractionHand.MAIN_HAND ? 47 : 48));
        stack.shrink(1); // the rod BREAKS on use
    }

    /**
     * Used both as the block-pick distance and, in tickZones, as a squared distance, where 256
     * gives a radius of 16 blocks.
     */
    private static final double RANGE = 256.0;

    /** Where the rod POINTS — on top of the block you're looking at, else where you stand. */
    private static Vec3 aim(net.minecraft.server.level.ServerPlayer player) {
        // Fluids are not picked, so aiming at water targets the block beneath or beyond it.
        HitResult hit = player.pick(RANGE, 1.0F, false);
        if (hit.getType() == HitResult.Type.BLOCK) {
            BlockPos at = ((BlockHitResult) hit).getBlockPos();
            // Targets the centre of the top face of the hit block; for example, a hit on (10, 63,
            // -4) gives (10.5, 64, -3.5).
            return Vec3.atBottomCenterOf(at.above());
        }
        return player.position();
    }

    /** Height above the target spot at which team rod portals open. */
    public static final int PORTAL_LIFT = 15;

    /** How long a drop zone cushions falls, in ticks (one minute). */
    private static final int DROP_ZONE_TICKS = 1200;

    /** A column around a portal rod's target in which falling bots lose their fall distance.
     *  floor = the ground height under the target. */
    private static final class DropZone {
        final ServerLevel level;
        final double x;
        final double z;
        final double floor;
        /**
         * Counted down once per tickZones call; the zone is removed when it reaches zero, after
         * 1200 ticks.
         */
        int left = DROP_ZONE_TICKS;

        DropZone(ServerLevel level, Vec3 at) { this.level = level; this.x = at.x; this.z = at.z; this.floor = at.y; }
    }

    /**
     * Every access to this list happens while holding the list itself.
     */
    private static final List<DropZone> ZONES = new ArrayList<>(); // guarded by its own lock

    /** Open a drop zone on the ground under {@code spot}. */
    private static void dropZone(ServerLevel level, Vec3 spot) {
        Vec3 ground = standable(level, spot.x, spot.y, spot.z); // snap the spot down to the ground
        synchronized (ZONES) {
            ZONES.add(new DropZone(level, ground));
        }
    }

    /** Per tick: tracked bots that are airborne inside a zone — from 4 below the floor to 8 above
     *  the portal height, within 16 blocks sideways — have their fall distance reset. */
    private static void tickZones() {
        synchronized (ZONES) {
            if (ZONES.isEmpty()) return;
            for (int i = ZONES.size() - 1; i >= 0; i--) {
                DropZone z = ZONES.get(i);
                if (--z.left <= 0) { ZONES.remove(i); continue; }
                for (net.minecraft.server.level.ServerPlayer p : z.level.players()) {
                    // With a floor of 64 the band runs from y 60 to y 87: 4 below the floor up to
                    // PORTAL_LIFT plus 8 above it. Grounded players are skipped.
                    if (p.onGround() || p.getY() < z.floor - 4.0
                            || p.getY() > z.floor + PORTAL_LIFT + 8.0) continue;
                    double dx = p.getX() - z.x;
                    double dz = p.getZ() - z.z;
                    // The squared horizontal distance is compared with 256, a 16-block radius; a
                    // player 12 blocks east and 11 north is at 265 and is skipped.
                    if (dx * dx + dz * dz > RANGE) continue;
                    // Only names BotManager tracks as bots are cushioned; real players in the zone
                    // keep their fall distance.
                    if (!BotManager.isTrackedBotName(p.getGameProfile().name())) continue;
                    p.resetFallDistance();
                }
            }
        }
    }

    // ── tracked ender pearls ──

    private static final class Flight {
        final Entity pearl;
        final ServerLevel level;
        final java.util.function.Consumer<Vec3> soldier;
        /**
         * Updated every tick while the pearl is still present, so the landing uses the last
         * position seen before the pearl was removed.
         */
        Vec3 last;
        int age;

        Flight(Entity pearl, ServerLevel level, java.util.function.Consumer<Vec3> soldier) {
            this.pearl = pearl;
            this.level = level;
            this.soldier = soldier;
            this.last = pearl.position();
        }
    }

    /**
     * Every access to this list happens while holding the list itself.
     */
    private static final List<Flight> FLYING = new ArrayList<>(); // guarded by its own lock

    /** Drop {@code count} pearls in a square grid above {@code spot} and hand each landing spot
     *  to {@code soldier}. */
    private static void firePearls(ServerLevel level, Vec3 spot, int count, java.util.function.Consumer<Vec3> soldier) {
        firePearls(level, spot, count, soldier, null);
    }

    /** The pearl shower; when {@code perPearl} is given, each pearl gets its own consumer made
     *  from its ground position instead of {@code soldier}. */
    private static void firePearls(ServerLevel level, Vec3 spot, int count, java.util.function.Consumer<Vec3> soldier,
                                   java.util.function.Function<Vec3, java.util.function.Consumer<Vec3>> perPearl) {
        // The pearls form a side-by-side grid centred on the spot. For count 10: side = 4 and half
        // = 3 × 1.6 / 2 = 2.4, so pearl 5 is in column 1, row 1, at spot.x − 0.8 and spot.z − 0.8,
        // starting 25 ± 0.8 blocks up.
        int side = (int) Math.ceil(Math.sqrt(count));
        double half = (side - 1) * PEARL_GAP / 2.0;
        double y = spot.y + PEARL_HEIGHT;
        Vec3 motion = new Vec3(0.0, -0.15, 0.0);
        for (int i = 0; i < count; i++) {
            double x = spot.x - half + (i % side) * PEARL_GAP;
            double z = spot.z - half + (i / side) * PEARL_GAP;
            double dy = (ThreadLocalRandom.current().nextDouble() * 2.0 - 1.0) * PEARL_JITTER;
            // The perPearl function is called at launch with the grid point at the spot's height,
            // so its side effects happen before the pearl falls.
            var land = perPearl == null ? soldier : perPearl.apply(new Vec3(x, spot.y, z));
            launch(level, new Vec3(x, y + dy, z), motion, land);
        }
    }

    /** Team pearl rain: each pearl's bot is spawned and held right away, then released where its
     *  pearl lands. */
    private static void fireHeldPearls(ServerLevel level, Vec3 spot, int count,
                                       java.util.function.Consumer<Vec3> soldier) {
        // The ground spot under each grid point is passed to the team consumer inside
        // BotManager.holding. The names it returns are passed to releaseHeld with the real landing
        // spot once the pearl is gone.
        firePearls(level, spot, count, null, ground -> {
            var names = BotManager.holding(() -> soldier.accept(ground));
            return at -> BotManager.releaseHeld(names, at);
        });
    }

    private static final int PEARL_HEIGHT = 25;      // how far above the spot pearls start
    private static final double PEARL_JITTER = 0.8;  // half-range of the random height offset
    private static final double PEARL_GAP = 1.6;     // spacing between neighbouring pearls
    private static final int PEARL_MAX_FLIGHT = 200; // 10 s safety net for a pearl that hits nothing

    private static void launch(ServerLevel level, Vec3 from, Vec3 motion,
                               java.util.function.Consumer<Vec3> soldier) {
        // The pearl type is looked up by its vanilla id; if the lookup or creation yields nothing,
        // no pearl flies.
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE
                .getOptional(Identifier.withDefaultNamespace("ender_pearl")).orElse(null);
        Entity pearl = type == null ? null : type.create(level, EntitySpawnReason.TRIGGERED);
        // Subtracting PEARL_HEIGHT takes the search back to roughly the spot's own height, plus or
        // minus the jitter, before snapping to the ground.
        if (pearl == null) { // no pearl entity: land the soldier right away on the ground below
            soldier.accept(standable(level, from.x, from.y - PEARL_HEIGHT, from.z));
            return;
        }
        pearl.setPos(from.x, from.y, from.z);
        pearl.setDeltaMovement(motion);
        level.addFreshEntity(pearl);
        level.playSound(null, from.x, from.y, from.z,
                SoundEvents.ENDER_PEARL_THROW, SoundSource.NEUTRAL, 1.0F, 0.5F);
        synchronized (FLYING) {
            // Tracked only after the pearl has been added to the level, so serverTick never
            // watches a pearl that was never spawned.
            FLYING.add(new Flight(pearl, level, soldier));
        }
    }

    /** Per server tick: pearls that were removed (or flew too long) have landed — land a soldier
     *  at their last known position. The landing work runs outside the FLYING lock. */
    public static void serverTick(net.minecraft.server.MinecraftServer server) {
        // Arming and zone ticks run before the pearl check, so the early return below for an empty
        // FLYING does not skip them.
        tickArmed(server);
        tickZones();
        List<Flight> landed = null;
        synchronized (FLYING) {
            if (FLYING.isEmpty()) return;
            for (int i = FLYING.size() - 1; i >= 0; i--) {
                Flight f = FLYING.get(i);
                f.age++;
                // A pearl that is removed counts as landed. One still flying after 200 ticks is
                // discarded so it stops, and its bot lands at its last seen position.
                if (f.pearl.isRemoved() || f.age >= PEARL_MAX_FLIGHT) {
                    // gone or out of time: drop it from flight
                    if (!f.pearl.isRemoved()) f.pearl.discard();
                    if (landed == null) landed = new ArrayList<>();
                    // Iterating from the back keeps the removal by index from skipping the next
                    // flight.
                    landed.add(FLYING.remove(i));
                } else {
                    f.last = f.pearl.position(); // remember the last position in flight
                }
            }
        }
        if (landed == null) return;
        for (Flight f : landed) {
            try {
                // The last position is snapped to the ground, and the effects and the consumer all
                // use that ground point.
                Vec3 at = standable(f.level, f.last.x, f.last.y, f.last.z);
                // portal effect where the soldier arrives
                f.level.sendParticles(ParticleTypes.PORTAL,
                        at.x, at.y + 1.0, at.z, 40, 0.3, 0.8, 0.3, 0.6);
                f.level.sendParticles(ParticleTypes.REVERSE_PORTAL,
                        at.x, at.y + 0.2, at.z, 15, 0.4, 0.1, 0.4, 0.05);
                f.level.playSound(null, at.x, at.y, at.z,
                        SoundEvents.ENDERMAN_TELEPORT, SoundSource.HOSTILE, 1.0F, 0.7F);
                // Each landing runs in its own try, so one failing consumer does not stop the
                // other landings in the same tick.
                f.soldier.accept(at);
            } catch (Throwable t) {
                TellaRix.LOGGER.error("[TellaRix] null pearl landing failed", t);
            }
        }
    }

    /** Teardown: forget in-flight pearls, armed rods and drop zones. */
    public static void clear() {
        // Each collection is cleared under its own lock, one after another, never holding two
        // locks at once.
        synchronized (FLYING) {
            FLYING.clear();
        }
        synchronized (ARMED) {
            ARMED.clear();
        }
        synchronized (ZONES) {
            ZONES.clear();
        }
    }

    /** Snap (x, topY, z) to the ground height given by {@link NullPortals#ground}, keeping x and z. */
    private static Vec3 standable(ServerLevel level, double x, double topY, double z) {
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        // The small offset keeps a height just under a whole block in that block; 63.995 becomes
        // 64.005 and floors to 64, not 63.
        int gy = NullPortals.ground(level, bx, (int) Math.floor(topY + 0.01), bz);
        return new Vec3(x, gy, z);
    }
}
