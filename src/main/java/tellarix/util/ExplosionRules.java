/*
 * Shared static deques hold the recent aims and position notes. Every method that touches them is
 * synchronized on the class, so server-thread callers see a consistent history. Callers must
 * record `note` and `noteStrike` during play before a blast can be attributed from that history. A
 * running tier lab denies block damage regardless of any setting or attribution.
 */
package tellarix.util;

import java.util.ArrayDeque;
import java.util.Iterator;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EndCrystal;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.phys.Vec3;

import tellarix.BotSettings;
import tellarix.TellaRix;
import tellarix.team.TeamManager;
import tellarix.tierlab.TierLab;

/**
 * Decides whether an explosion may damage blocks.
 *
 * Two parts:
 * (1) {@link #note} and {@link #noteStrike} remember recent player actions, so an explosion without
 * an owner can still be attributed to the player who most likely caused it.
 * (2) {@link #blocksAllowed} decides per blast: when every configuration allows block damage the blast
 * is allowed outright; otherwise the attributed player's own setting (team or global) decides.
 */
public final class ExplosionRules {
    private ExplosionRules() {}

    // Position notes: only kept for the current and previous tick.
    private static final double NOTE_RADIUS = 12.0;
    /**
     * Both deques are capped at this size, and the oldest entry is dropped to make room.
     */
    private static final int MAX_NOTES = 256;
    private record Note(UUID player, ServerLevel level, Vec3 pos, int tick) {}
    private static final ArrayDeque<Note> NOTES = new ArrayDeque<>();

    // Recent aims: the player's position and the block point they were looking at, used to attribute
    // ownerless primed TNT.
    private static final int STRIKE_TICKS = 600;
    private static final double STRIKE_RADIUS = 96.0;
    private static final double AIM_RANGE = 256.0;
    private record Strike(UUID player, ServerLevel level, double cx, double cz, double hx, double hz, int tick) {}
    private static final ArrayDeque<Strike> STRIKES = new ArrayDeque<>();

    /** Note where this player stands and where they are aiming. */
    public static synchronized void noteStrike(ServerPlayer player) {
        MinecraftServer server = TellaRix.SERVER;
        if (server == null || !((Object) player.level() instanceof ServerLevel level)) return;
        int tick = server.getTickCount();
        while (!STRIKES.isEmpty() && STRIKES.peekFirst().tick() < tick - STRIKE_TICKS) STRIKES.removeFirst();
        if (STRIKES.size() >= MAX_NOTES) STRIKES.removeFirst();
        Vec3 eye = player.getEyePosition();
        // Casts a ray up to 256 blocks along the look direction against block outlines, ignoring
        // fluids, to find the aimed point.
        Vec3 end = eye.add(player.getViewVector(1f).scale(AIM_RANGE));
        Vec3 hit = level.clip(new ClipContext(eye, end, ClipContext.Block.OUTLINE,
                ClipContext.Fluid.NONE, player)).getLocation();
        // Only horizontal coordinates are kept, because matching in `striker` ignores height.
        STRIKES.addLast(new Strike(player.getUUID(), level, player.getX(), player.getZ(), hit.x, hit.z, tick));
    }

    /** Note that this player acted at the given position. */
    public static synchronized void note(ServerPlayer player, Vec3 pos) {
        MinecraftServer server = TellaRix.SERVER;
        if (server == null || !((Object) player.level() instanceof ServerLevel level)) return;
        int tick = server.getTickCount();
        while (!NOTES.isEmpty() && NOTES.peekFirst().tick() < tick - 1) NOTES.removeFirst();
        if (NOTES.size() >= MAX_NOTES) NOTES.removeFirst();
        NOTES.addLast(new Note(player.getUUID(), level, pos, tick));
    }

    /** True when this blast may damage blocks under the involved player's own configuration. */
    public static boolean blocksAllowed(ServerLevel level, Vec3 center,
                                        Entity direct, Entity indirect, DamageSource source) {
        // No block damage while the tier lab is running
        if (TierLab.active(level.getServer())) return false;
        if (allEnabled()) return true;
        ServerPlayer actor = actor(level, center, direct, indirect, source);
        // A blast with no attributable player is allowed to damage blocks.
        return actor == null || allowedFor(actor);
    }

    public static boolean allowedFor(ServerPlayer actor) {
        TeamManager.BotTeam team = TeamManager.getTeamForMember(actor.getScoreboardName());
        // A team's setting overrides the global setting for its members.
        return team != null ? team.doBlockExplosion : BotSettings.doBlockExplosion;
    }

    private static boolean allEnabled() {
        if (!BotSettings.doBlockExplosion) return false;
        // A single team that disables block damage stops the shortcut, forcing per-actor
        // attribution.
        for (TeamManager.BotTeam team : TeamManager.allTeams()) if (!team.doBlockExplosion) return false;
        return true;
    }

    /** An explicit actor wins; otherwise fall back to the recorded aims and notes. */
    private static ServerPlayer actor(ServerLevel level, Vec3 center,
                                      Entity direct, Entity indirect, DamageSource source) {
        // Precedence is the indirect player, then the damage source's player, then aim matching
        // for ownerless TNT, then the position notes.
        if (indirect instanceof ServerPlayer player) return player;
        if (source != null && source.getEntity() instanceof ServerPlayer owner) return owner;
        // Ownerless primed TNT: match it against recent aims by its spawn tick and position.
        if (direct instanceof PrimedTnt t && t.getOwner() == null) {
            ServerPlayer striker = striker(level, center, t.tickCount);
            if (striker != null) return striker;
        }
        // Positional attribution only for crystals and sourceless blasts.
        return (direct == null || direct instanceof EndCrystal) ? noted(level, center) : null;
    }

    // The player whose aim best matches a TNT spawned `age` ticks ago near `center`.
    private static synchronized ServerPlayer striker(ServerLevel level, Vec3 center, int age) {
        MinecraftServer server = TellaRix.SERVER;
        if (server == null || STRIKES.isEmpty()) return null;
        // Example: at server tick 1000, TNT aged 80 ticks spawned at 920, so strikes recorded from
        // tick 320 through 921 are considered.
        int spawned = server.getTickCount() - age;
        Strike best = null;
        // Horizontal distance to either the player's position or the aimed point, whichever is closer.
        double bestD = STRIKE_RADIUS * STRIKE_RADIUS;
        for (Strike s : STRIKES) {
            if (s.level() != level) continue;
            if (s.tick() > spawned + 1 || spawned - s.tick() > STRIKE_TICKS) continue; // one tick of tolerance
            double dhx = center.x - s.hx(); dhx *= dhx;
            double dhz = center.z - s.hz(); dhz *= dhz;
            double hitSq = dhx + dhz;
            double dcx = center.x - s.cx(); dcx *= dcx;
            double dcz = center.z - s.cz(); dcz *= dcz;
            double posSq = dcx + dcz;
            // Closest match wins; ties go to the most recent strike.
            double d = Math.min(hitSq, posSq);
            // Because of `<=`, an equal distance replaces the current best, and since the deque is
            // iterated oldest to newest, the newer strike wins.
            if (d <= bestD) { bestD = d; best = s; }
        }
        return best == null ? null : server.getPlayerList().getPlayer(best.player());
    }

    private static synchronized ServerPlayer noted(ServerLevel level, Vec3 center) {
        MinecraftServer server = TellaRix.SERVER;
        if (server == null) return null;
        int tick = server.getTickCount();
        Note best = null;
        double bestDistance = NOTE_RADIUS * NOTE_RADIUS;
        Iterator<Note> it = NOTES.descendingIterator();
        while (it.hasNext()) {
            Note note = it.next();
            // Only notes from the current or previous tick in the same level count, matched by
            // full 3D squared distance within 12 blocks.
            if (note.tick() < tick - 1 || note.level() != level) continue;
            double distance = note.pos().distanceToSqr(center);
            if (distance <= bestDistance) { bestDistance = distance; best = note; }
        }
        // Returns null when the matched player is no longer online.
        return best == null ? null : server.getPlayerList().getPlayer(best.player());
    }
}
