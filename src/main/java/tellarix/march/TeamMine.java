/*
 * A team's digging job: the team's bots break the blocks of a box that pass a filter. startFiltered
 * lists those blocks once; on its tick each bot claims the nearest block no other bot holds, walks
 * into reach, looks at it and mines it through its action pack. A block that no longer passes the
 * filter is dropped, one a bot neither comes closer to nor mines for a while is given up, and the
 * job ends (get no longer returns it) when none are left.
 */
package tellarix.march;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiPredicate;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import tellarix.TellaRix;
import tellarix.fakeplayer.util.RayTrace;
import tellarix.platform.Internals;
import tellarix.team.TeamManager;
import tellarix.util.BotCommands;

/** Digs out the filtered blocks of a box with a bot team. */
public final class TeamMine {
    private TeamMine() {}

    /** Reach for breaking blocks, measured from the eyes. */
    private static final double REACH = 4.5;

    /** Ticks without coming closer to its block or mining before a bot gives the block up. */
    private static final int STUCK_TICKS = 60;

    /** One digging job; per-bot maps are keyed by the lowercased bot name. */
    public static final class Job {
        public final String teamName;
        final ServerLevel level;
        final BiPredicate<ServerLevel, BlockPos> filter;
        /** Blocks still to break, in scan order. */
        final Set<BlockPos> blocks = new LinkedHashSet<>();
        /** The block each bot is breaking. */
        final Map<String, BlockPos> claims = new HashMap<>();
        final Map<String, Integer> claimTicks = new HashMap<>();     // age of the claim
        /** Nearest eye distance to the claimed block so far, and the claim tick of the last progress. */
        final Map<String, Double> closest = new HashMap<>();
        final Map<String, Integer> progressAt = new HashMap<>();

        Job(String teamName, ServerLevel level, BiPredicate<ServerLevel, BlockPos> filter) {
            this.teamName = teamName;
            this.level = level;
            this.filter = filter;
        }
    }

    /** Keyed by the lowercased team name. */
    private static final Map<String, Job> BY_TEAM = new ConcurrentHashMap<>();

    private static String key(String s) {
        return s.toLowerCase(Locale.ROOT);
    }

    /** The team's running job, or null once it has ended or was stopped. */
    public static Job get(String teamName) {
        return BY_TEAM.get(key(teamName));
    }

    /**
     * Starts digging the blocks between the corners (inclusive) that pass {@code filter}, in place
     * of any job the team had. With none, the returned job never runs.
     */
    public static Job startFiltered(String teamName, ServerLevel level, BlockPos a, BlockPos b,
                                    BiPredicate<ServerLevel, BlockPos> filter) {
        stop(teamName);
        Job job = new Job(teamName, level, filter);
        for (BlockPos p : BlockPos.betweenClosed(a, b))
            if (filter.test(level, p)) job.blocks.add(p.immutable());
        if (!job.blocks.isEmpty()) BY_TEAM.put(key(teamName), job);
        return job;
    }

    /** Ends the team's job and stops its bots' mining; the job, or null if none ran. */
    public static Job stop(String teamName) {
        Job job = BY_TEAM.remove(key(teamName));
        if (job != null && TellaRix.SERVER != null)
            for (String n : job.claims.keySet()) BotCommands.stopMining(TellaRix.SERVER, n);
        return job;
    }

    /**
     * One digging step for a bot of a team with a job in the bot's level.
     *
     * @return true if the job controlled the bot this tick
     */
    public static boolean tick(ServerPlayer bot, MinecraftServer server, Consumer<Vec3> chase) {
        if (BY_TEAM.isEmpty()) return false;
        String name = bot.getScoreboardName();
        TeamManager.BotTeam team = TeamManager.getTeamForBot(name);
        Job job = team == null ? null : BY_TEAM.get(key(team.getName()));
        if (job == null || bot.level() != job.level) return false;
        String who = key(name);
        BlockPos cur = job.claims.get(who);
        if (cur == null) {
            cur = nearest(bot, job);
            if (cur == null) {
                // Nothing left for this bot: it stands (its chase goal where it is); the job ends
                // once no bot holds a block either.
                BotCommands.stopMoving(server, name);
                chase.accept(bot.position());
                if (job.claims.isEmpty()) BY_TEAM.remove(key(job.teamName), job);
                return true;
            }
            job.claims.put(who, cur);
            job.claimTicks.put(who, 0);
            job.closest.remove(who);
        }
        Vec3 at = Vec3.atCenterOf(cur);
        double d = bot.getEyePosition().distanceTo(at);
        int age = job.claimTicks.merge(who, 1, Integer::sum);
        // Progress is coming half a block closer, or mining (below).
        Double best = job.closest.get(who);
        if (best == null || d < best - 0.5) {
            job.closest.put(who, d);
            job.progressAt.put(who, age);
        }
        // Broken (by this bot or otherwise), or no progress for STUCK_TICKS: drop it.
        if (!job.filter.test(job.level, cur) || age - job.progressAt.get(who) > STUCK_TICKS) {
            job.blocks.remove(cur);
            job.claims.remove(who);
            BotCommands.stopMining(server, name);
            return true;
        }
        if (d > REACH) {
            BotCommands.stopMining(server, name);
            chase.accept(at);
            return true;
        }
        BotCommands.stopMoving(server, name);
        chase.accept(bot.position());
        Internals.get().actionPack(bot).lookAt(at);
        // Mines what the look meets when it is this block or another one to dig; else walks closer.
        HitResult hit = RayTrace.rayTraceBlocks(bot, 1f, REACH, false);
        if (hit instanceof BlockHitResult bh && hit.getType() == HitResult.Type.BLOCK
                && (bh.getBlockPos().equals(cur) || job.filter.test(job.level, bh.getBlockPos()))) {
            BotCommands.mineContinuous(server, name);
            job.progressAt.put(who, age);
        } else {
            BotCommands.stopMining(server, name);
            chase.accept(at);
        }
        return true;
    }

    /** The nearest block left that no other bot holds; blocks no longer passing the filter go. */
    private static BlockPos nearest(ServerPlayer bot, Job job) {
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (Iterator<BlockPos> it = job.blocks.iterator(); it.hasNext(); ) {
            BlockPos p = it.next();
            if (!job.filter.test(job.level, p)) {
                it.remove();
                continue;
            }
            if (job.claims.containsValue(p)) continue;
            double d = bot.distanceToSqr(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5);
            if (d < bestD) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }
}
