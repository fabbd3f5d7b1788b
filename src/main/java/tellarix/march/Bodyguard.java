/*
 * Keeps a record of which bot guards which player and which entity each guard is currently
 * fighting, and works out guard targets on demand. start gives the bot a circular follow formation
 * around the player and records the pairing; stop undoes both. guarding keeps a pairing only while
 * the bot's follow target still names that player, so any other order that changes the follow
 * target ends guard duty the next time it is checked. threat keeps the stored fight while worth
 * still accepts it, and otherwise picks candidates by squared distance to the guarded player. Both
 * maps are concurrent and keyed by lower-cased bot names.
 */
package tellarix.march;

import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;

import tellarix.bot.BotManager;
import tellarix.bot.ai.FollowFormation;
import tellarix.team.TeamManager;

/**
 * Toggleable "guard X": a guarding bot follows its player in a tight circle
 * and fights whatever threatens that player.
 */
public final class Bodyguard {

    private Bodyguard() {}

    /** Guard leash distance (blocks). */
    public static final double LEASH = 16.0;

    private static final double MOB_NEAR = 6.0;   // a mob this close to the player counts as a threat
    private static final double MOB_SCAN = 12.0;  // radius around the player scanned for mobs

    /** How recent a hit must be to count (ticks). */
    private static final int HIT_TICKS = 100;
    /** Formation size bodyguards form around the guarded player. */
    private static final int RING_SIZE = 3;

    /** bot name → player it currently guards. */
    private static final Map<String, String> GUARDS = new ConcurrentHashMap<>();
    /** bot name → threat it is currently fighting. */
    private static final Map<String, LivingEntity> ON = new ConcurrentHashMap<>();

    /**
     * Uses the root locale so keys come out the same whatever the server's default locale.
     */
    private static String key(String s) { return s.toLowerCase(Locale.ROOT); }

    /** Start guarding {@code player}: a tight circular follow formation. */
    public static void start(String bot, String player) {
        // When the name cannot be resolved, the name as given is used both for the follow order
        // and as the map key.
        String c = BotManager.resolveCanonicalBotName(bot);
        if (c == null) c = bot;
        BotManager.setFollowTarget(c, player, FollowFormation.Type.CIRCLE, RING_SIZE);
        GUARDS.put(key(c), player);
        // Drops any earlier fight so the next threat call searches afresh for the new player.
        ON.remove(key(c));
    }

    /** Stand the guard down. Returns false if the bot wasn't guarding anyone. */
    public static boolean stop(String bot) {
        String c = BotManager.resolveCanonicalBotName(bot);
        if (c == null) c = bot;
        ON.remove(key(c));
        // Returns before clearing the follow target when no pairing existed, so a bot that was
        // only following keeps its order; any stored fight is removed either way.
        if (GUARDS.remove(key(c)) == null) return false;
        BotManager.clearFollowTarget(c);
        return true;
    }

    /** The player this bot guards — null once another order took over. */
    public static String guarding(String bot) {
        // Skips the lookups when nobody is guarding.
        if (GUARDS.isEmpty()) return null;
        String p = GUARDS.get(key(bot));
        if (p == null) return null;
        String follow = BotManager.getFollowTarget(bot);
        // Case-insensitive, so a pairing with "Alex" survives a follow target of "alex"; any other
        // follow target, or none, drops the pairing and its fight.
        if (follow == null || !follow.equalsIgnoreCase(p)) {
            GUARDS.remove(key(bot));   // re-tasked since
            ON.remove(key(bot));
            return null;
        }
        return p;
    }

    /**
     * What this guard should be fighting right now, if anything.
     * Priority: whoever recently hurt its player, then a mob that recently hurt
     * the guard, then whatever its player recently hit, then hostile mobs
     * targeting the player or the guard or standing close to the player.
     * Sticky: while the current threat is still worth fighting, keep it.
     */
    public static LivingEntity threat(ServerPlayer bot, MinecraftServer server) {
        String name = bot.getScoreboardName();
        String p = guarding(name);
        if (p == null) return null;
        ServerPlayer vip = BotManager.resolvePlayerOrBotByName(server, p);
        // No threat when the guarded player is missing, dead, or in a different level from the
        // guard.
        if (vip == null || !vip.isAlive() || vip.level() != bot.level()) return null;

        // keep the current threat while it is still worth fighting
        LivingEntity cur = ON.get(key(name));
        if (cur != null && worth(bot, vip, cur)) return cur;

        LivingEntity best = null;
        double bestD = Double.MAX_VALUE;
        // Timestamps for the guarded player are measured against its own tickCount; the guard's
        // hurt timestamp below uses the guard's tickCount.
        int now = vip.tickCount;

        // 1. whoever recently hurt the guarded player
        LivingEntity hurtVip = vip.getLastHurtByMob();
        if (hurtVip != null && now - vip.getLastHurtByMobTimestamp() <= HIT_TICKS
                && worth(bot, vip, hurtVip)) {
            best = hurtVip;
            // bestD is a squared distance to the guarded player, and the later checks take over
            // only when strictly closer: an attacker 5 blocks away sets 25, and a mob that hit the
            // guard from 3 blocks (9) replaces it.
            bestD = hurtVip.distanceToSqr(vip);
        }
        // a mob that recently hurt this guard, if it is closer to the player
        LivingEntity hurtMe = bot.getLastHurtByMob();
        if (hurtMe instanceof Mob && bot.tickCount - bot.getLastHurtByMobTimestamp() <= HIT_TICKS
                && worth(bot, vip, hurtMe) && hurtMe.distanceToSqr(vip) < bestD) {
            best = hurtMe;
            bestD = hurtMe.distanceToSqr(vip);
        }
        // 2. a player or monster the guarded player recently hit
        LivingEntity hit = vip.getLastHurtMob();
        // Only players and Enemy types count, so a passive animal the player struck is never
        // chased.
        if (hit != null && (hit instanceof Player || hit instanceof Enemy)
                && now - vip.getLastHurtMobTimestamp() <= HIT_TICKS
                && worth(bot, vip, hit) && hit.distanceToSqr(vip) < bestD) {
            best = hit;
            bestD = hit.distanceToSqr(vip);
        }
        // 3. hostile mobs targeting the player or the guard, or close to the player
        if (best == null) {
            // The box reaches 12 blocks sideways but only 4 up and down around the player.
            AABB box = vip.getBoundingBox().inflate(MOB_SCAN, 4, MOB_SCAN);
            for (Mob m : vip.level().getEntitiesOfClass(Mob.class, box, e -> e instanceof Enemy && e.isAlive())) {
                double d = m.distanceToSqr(vip);
                boolean coming = m.getTarget() == vip || m.getTarget() == bot;
                // A mob aiming at the player or guard qualifies anywhere in the box; otherwise it
                // must be within 6 blocks, 36 squared.
                if ((coming || d <= MOB_NEAR * MOB_NEAR) && d < bestD && worth(bot, vip, m)) {
                    best = m;
                    bestD = d;
                }
            }
        }
        // Stores the pick so the next call can keep it while it stays worth fighting.
        if (best == null) ON.remove(key(name));
        else ON.put(key(name), best);
        return best;
    }

    /** Whether {@code t} is a valid target: alive, near the guarded player, and not on our side. */
    private static boolean worth(ServerPlayer bot, ServerPlayer vip, LivingEntity t) {
        if (t == bot || t == vip || !t.isAlive() || t.isRemoved() || t.level() != bot.level()) return false;
        // only fight what is within 16 blocks of the guarded player
        if (t.distanceToSqr(vip) > LEASH * LEASH) return false;
        if (t instanceof ServerPlayer sp) {
            if (sp.isSpectator() || sp.isCreative()) return false;
            String n = sp.getScoreboardName();
            if (TeamManager.isAlliedWithBot(bot.getScoreboardName(), n)) return false;
            // don't fight an ally of the guarded player's team
            TeamManager.BotTeam vipTeam = TeamManager.getTeamForMember(vip.getScoreboardName());
            if (vipTeam != null && TeamManager.isAlliedWithTeam(vipTeam, n)) return false;
            // don't fight other guards of the same player
            if (guarding(n) != null && guarding(n).equalsIgnoreCase(vip.getScoreboardName())) return false;
        }
        return true;
    }

    /**
     * Forgets every pairing and fight; follow targets set by start are left as they are.
     */
    public static void clear() {
        GUARDS.clear();
        ON.clear();
    }
}
