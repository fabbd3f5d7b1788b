/*
 * Collects per-bot close-combat tallies in memory and writes them to the log from time to time.
 * Callers report clicks, hits dealt, hits taken and distance samples, each keyed by the bot's
 * scoreboard name, and every bot gets its own Counts record, created on first use in a concurrent
 * map. Only sample() logs these tallies, once every 200 of its own calls, printing all five maps
 * together. healStart() logs at once and keeps no state. Nothing here reads ON, so callers decide
 * whether to report at all.
 */
package tellarix.bot.ai;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

import tellarix.TellaRix;

/** Diagnostic tallies for close combat, logged with a [closedbg] prefix. Enabled with -Dtellarix.closedebug=true. */
public final class CloseDebug {
    /**
     * Read once when the class loads. It is true only when the property equals "true", ignoring
     * case, so changing the property later has no effect.
     */
    public static final boolean ON = Boolean.getBoolean("tellarix.closedebug");

    private CloseDebug() {}

    /**
     * TreeMaps keep the keys in sorted order, so each logged map prints its keys alphabetically.
     */
    private static final class Counts {
        final Map<String, Integer> face = new TreeMap<>();   // dist <= 1.5
        final Map<String, Integer> reach = new TreeMap<>();  // dist <= 3.2 but not face
        final Map<String, Integer> clicks = new TreeMap<>(); // face:/reach: + target|other-entity|block:<name>|air
        final Map<String, Integer> hits = new TreeMap<>();   // crit|sprint|plain + optional -weak when swing charge < 0.9
        final Map<String, Integer> taken = new TreeMap<>();
        /**
         * Counts calls to sample() for this bot, not game ticks, and sets the 200-sample logging
         * interval.
         */
        int ticks;
    }

    private static final Map<String, Counts> BY_BOT = new ConcurrentHashMap<>();

    /** Tallies a sample by distance band; every 200 samples it logs the running totals. */
    static void sample(String bot, double dist, String what) {
        Counts c = BY_BOT.computeIfAbsent(bot, k -> new Counts());
        // A sample beyond 3.2 blocks still advances ticks but is tallied nowhere. For example,
        // dist 1.5 goes to face, 2.0 goes to reach, and 3.3 only moves the counter.
        if (dist <= 3.2) (dist <= 1.5 ? c.face : c.reach).merge(what, 1, Integer::sum);
        // Logs on the 200th call, the 400th, and so on. The totals add up across intervals and are
        // never reset.
        if (++c.ticks % 200 == 0) {
            TellaRix.LOGGER.info("[closedbg] {} face {} | reach {} | clicks {} | hits {} | taken {}",
                    bot, c.face, c.reach, c.clicks, c.hits, c.taken);
        }
    }

    /** Records what a click hit while another player is within 3.2 blocks: the closest player ("target"), another entity, a block, or air. */
    public static void click(ServerPlayer bot, HitResult hit) {
        Player t = null;
        // Starting at the 3.2 cap means only players within it can be picked. Because the
        // comparison is <=, a later player at exactly the same distance replaces the earlier one.
        double d = 3.2;
        for (Player o : bot.level().players()) {
            if (o == bot || !o.isAlive() || o.isSpectator()) continue;
            double od = bot.distanceTo(o);
            if (od <= d) { d = od; t = o; }
        }
        if (t == null) return;
        String band = d <= 1.5 ? "face:" : "reach:";
        String what = switch (hit.getType()) {
            case ENTITY -> ((EntityHitResult) hit).getEntity() == t ? "target" : "other-entity";
            // Strips the vanilla description-id prefix, so block.minecraft.cobweb becomes
            // block:cobweb. Ids from other namespaces are kept whole.
            case BLOCK -> "block:" + bot.level().getBlockState(((BlockHitResult) hit).getBlockPos()).getBlock().getDescriptionId().replace("block.minecraft.", "");
            default -> "air";
        };
        BY_BOT.computeIfAbsent(bot.getScoreboardName(), k -> new Counts()).clicks.merge(band + what, 1, Integer::sum);

        // A click on the target also counts as a hit of the current kind.
        if (what.equals("target")) hit(bot.getScoreboardName(), kind(bot, bot.getAttackStrengthScale(0.0F)));
    }

    /** Classifies an attack as crit (falling and not grounded, climbing, in water or sprinting), sprint or plain, with "-weak" when the charge is below 0.9. */
    public static String kind(Player player, float charge) {
        boolean crit = player.fallDistance > 0.0 && !player.onGround()
                && !player.onClimbable() && !player.isInWater() && !player.isSprinting();
        return (crit ? "crit" : player.isSprinting() ? "sprint" : "plain")
                + (charge < 0.9F ? "-weak" : "");
    }

    /** Tallies a hit of the given kind dealt by the bot. */
    public static void hit(String bot, String kind) {
        BY_BOT.computeIfAbsent(bot, k -> new Counts()).hits.merge(kind, 1, Integer::sum);
    }

    /** Tallies a hit of the given kind taken by the bot. */
    public static void taken(String bot, String kind) {
        BY_BOT.computeIfAbsent(bot, k -> new Counts()).taken.merge(kind, 1, Integer::sum);
    }

    /** Logs the start of a heal with its cause and the situation at that moment. */
    static void healStart(String bot, String cause, double dist, float hp, float targetHp, boolean flee, boolean air) {
        TellaRix.LOGGER.info("[closedbg] {} heal start cause={} dist={} hp={} target={} flee={} air={}",
                bot, cause, String.format(Locale.ROOT, "%.1f", dist), hp, targetHp, flee, air);
    }
}
