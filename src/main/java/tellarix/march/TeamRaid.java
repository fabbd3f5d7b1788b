/*
 * Runs a team raid on a box of blocks as a phase machine: LOOT, TNT, LIGHT, BLAST, FIRE, then
 * MINE. start scans the box, sets the ruin level from the lowest built block, lends items to
 * online bots and stores one Job per lowercased team name. serverTick advances each Job's phase
 * from its shared state, while tick, called for each bot, dispatches that bot to the handler of
 * the current phase. Bots coordinate through the Job's claim map, keyed by lowercased bot name,
 * and enter resets that per-phase state on every change. MINE hands the digging to TeamMine, and
 * stop or finish take the lent items back.
 */
package tellarix.march;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import tellarix.TellaRix;
import tellarix.bot.BotManager;
import tellarix.bot.ai.ScaffoldController;
import tellarix.compat.McCompat;
import tellarix.i18n.VexText;
import tellarix.team.TeamManager;
import tellarix.util.BotCommands;
import tellarix.util.InventoryUtils;

/**
 * Raids an area with a bot team, in phases:
 *
 * <ol>
 *   <li>LOOT — every container inside the area is emptied into the bots' inventories.</li>
 *   <li>TNT — bots place lent TNT at planned spots in a band above the ruin level.</li>
 *   <li>LIGHT — bots go to the charges and light them together, or after a timeout.</li>
 *   <li>BLAST — bots keep clear until no primed TNT is left; unlit TNT is lit again or primed
 *       directly, then another wave follows while TNT is left.</li>
 *   <li>FIRE — flammable built blocks low in the ruin are set on fire.</li>
 *   <li>MINE — the band above the ruin level is dug out; built blocks only.</li>
 * </ol>
 */
public final class TeamRaid {

    public static final int MAX_BLOCKS = 64 * 64 * 64;

    /** Reach for interacting with blocks, measured from the eyes. */
    private static final double REACH = 4.5;

    /** Ticks without getting closer to a claimed spot before it is written off as unreachable. */
    private static final int CLAIM_TICKS = 300;

    /** Ticks in front of an opened container before it is emptied. */
    private static final int OPEN_TICKS = 8;

    /** Distance^2 under which a TNT spot will not take another one next to it. */
    private static final int SPACING_SQ = 16;

    /** Most TNT spots planned per wave. */
    private static final int MAX_SPOTS = 400;

    /** How long LIGHT waits for bots to reach their charges before only ready bots count. */
    private static final int READY_WAIT = 400;

    /** Extra ticks LIGHT waits for ready bots before lighting anyway. */
    private static final int CLEAR_WAIT = 160;

    /** Ticks without primed TNT near the area before a blast round is over. */
    private static final int QUIET_TICKS = 40;

    /** LIGHT rounds per wave before leftover TNT is primed directly. */
    private static final int MAX_ROUNDS = 2;

    /** TNT waves per raid. */
    private static final int MAX_WAVES = 4;

    /** Height of the band above the ruin level that MINE digs. */
    private static final int REACH_UP = 5;

    /** Most blocks a bot climbs up to reach a spot. */
    private static final int MAX_PILLAR = 3;

    /** Height of the band above the ruin level where TNT spots are planned. */
    private static final int TNT_UP = 8;

    /** Cobblestone lent to every bot for climbing. */
    private static final int PILLAR_BLOCKS = 24;

    /** Fewest built blocks around a spot for it to get TNT. */
    private static final int MIN_MASS = 6;

    /** Fires each bot sets in the FIRE phase. */
    private static final int FIRES_PER_BOT = 3;

    /** Distance outside the area that bots retreat to. */
    private static final int CLEAR = 9;

    /** Ticks after being hurt in which a bot is left to its combat logic. */
    private static final int HIT_TICKS = 40;

    /** How far around the area defenders are attacked. */
    private static final double FIGHT_RANGE = 16.0;

    /**
     * Phases run in this order, but BLAST can return to LIGHT or TNT, and MINE can return to TNT
     * once when topple is not yet set.
     */
    public enum Phase { LOOT, TNT, LIGHT, BLAST, FIRE, MINE }

    /**
     * All state of one raid. serverTick and every bot's tick read and write it; per-bot maps are
     * keyed by the lowercased scoreboard name.
     */
    public static final class Job {
        public final String teamName;
        final ServerLevel level;
        public final BlockPos min, max;                 // inclusive corners
        final UUID requester;            // player who ordered the raid; never attacked
        public Phase phase = Phase.LOOT;
        int ruinY;                       // one above the lowest built block
        final Set<BlockPos> containers = new LinkedHashSet<>();
        final List<BlockPos> spots = new ArrayList<>();     // planned TNT positions of the current wave
        final Set<BlockPos> placed = new LinkedHashSet<>();     // TNT placed by this raid, not yet lit
        final Set<BlockPos> skipped = new HashSet<>();      // spots given up (TNT) or already tried (FIRE)
        /**
         * Position each bot is working on. claimedByOther keeps two bots off the same position,
         * and enter clears the map on every phase change.
         */
        final Map<String, BlockPos> claims = new HashMap<>();
        /**
         * Per-bot tick counter: stuck resets it on progress, while fire uses it as the plain age
         * of a claim.
         */
        final Map<String, Integer> claimTicks = new HashMap<>();
        /**
         * Best distance to the claimed position seen so far; stuck only resets the counter when
         * the bot beats it by more than half a block.
         */
        final Map<String, Double> closest = new HashMap<>();
        /**
         * Pruned to living bots every 20 ticks by serverTick, so the LIGHT wait does not hang on a
         * bot that left.
         */
        final Set<String> ready = new HashSet<>();          // LIGHT-Phase: steht am Platz
        /**
         * Bots finished for this LIGHT round (lit, gave up, or their charge vanished); light sends
         * them straight to clearOut.
         */
        final Set<String> lit = new HashSet<>();
        /**
         * TNT that actually fit into each bot's inventory, so handBack never takes more than was
         * lent.
         */
        final Map<String, Integer> lentTnt = new HashMap<>();
        final Set<String> lentFlint = new HashSet<>();
        final Map<String, Integer> lentBlocks = new HashMap<>();
        /**
         * Block under the bot's feet when it last jumped while pillaring; stepUp places on top of
         * it, and reach keeps a bot pillaring rather than walking while this is set.
         */
        final Map<String, BlockPos> support = new HashMap<>();
        final Map<String, Integer> fires = new HashMap<>();     // fires set per bot in this FIRE phase

        final Map<String, Integer> opened = new HashMap<>();  // Ticks vor der offenen Kiste
        /**
         * Lighting signal set by serverTick in LIGHT; once true, bots standing at their charges
         * use flint and steel and light takes no new claims.
         */
        boolean lightNow;
        boolean topple;         // one extra TNT wave for what still stands above the dig band
        /**
         * Reset by enter; drives every phase timeout and the 20-tick claim pruning.
         */
        int phaseTicks;
        int quiet;              // BLAST: Ticks in Folge ohne offene Ladung im Raum
        int rounds;             // LIGHT-Runden der aktuellen Welle
        int waves;              // volle TNT-Wellen, durch MAX_WAVES begrenzt
        int litBefore;          // tntLit zu Beginn der Runde
        /**
         * Totals reported by finish.
         */
        public int looted, emptied, tntPlaced, tntLit, fireSet;
        /**
         * TeamMine job started by MINE; compared by identity with TeamMine.get to tell whether
         * digging is still running.
         */
        TeamMine.Job dig;
        /**
         * Built blocks counted by start; mined compares the current count against it.
         */
        int built;
        Job(String teamName, ServerLevel level, BlockPos a, BlockPos b, UUID requester) {
            this.teamName = teamName;
            this.level = level;
            // Corners are normalised so a and b may be given in any order.
            this.min = new BlockPos(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()),
                    Math.min(a.getZ(), b.getZ()));
            this.max = new BlockPos(Math.max(a.getX(), b.getX()), Math.max(a.getY(), b.getY()),
                    Math.max(a.getZ(), b.getZ()));
            this.requester = requester;
        }
        boolean contains(BlockPos p) {
            return p.getX() >= min.getX() && p.getX() <= max.getX()
                    && p.getY() >= min.getY() && p.getY() <= max.getY()
                    && p.getZ() >= min.getZ() && p.getZ() <= max.getZ();
        }
        /**
         * Block coordinates name a block's lower corner, so max gets +1: min x 0 and max x 9 give
         * a box from 0 to 10, covering ten blocks.
         */
        AABB box() {
            return new AABB(min.getX(), min.getY(), min.getZ(),
                    max.getX() + 1, max.getY() + 1, max.getZ() + 1);
        }
        /**
         * Rescans the whole box on every call, so its cost grows with the area's volume.
         */
        public int mined() {
            int left = 0;
            BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
            for (int y = min.getY(); y <= max.getY(); y++)
                for (int x = min.getX(); x <= max.getX(); x++)
                    for (int z = min.getZ(); z <= max.getZ(); z++)
                        if (TeamRaid.isBuilt(level, m.set(x, y, z))) left++;
            // Floored at zero because blocks built after start can push the current count above
            // the starting one.
            return Math.max(0, built - left);
        }
    }

    /**
     * Keyed by the lowercased team name. serverTick iterates a copy, since finish removes entries
     * during the loop.
     */
    private static final Map<String, Job> BY_TEAM = new ConcurrentHashMap<>();
    private TeamRaid() {}

    private static String key(String s) {
        // Locale.ROOT keeps lowercasing independent of the server's locale.
        return s.toLowerCase(Locale.ROOT);
    }

    public static Job get(String teamName) {
        return BY_TEAM.get(key(teamName));
    }

    private static Job forBot(String botName) {
        // Cheap exit so bots skip the team lookup while no raid runs.
        if (BY_TEAM.isEmpty()) return null;
        TeamManager.BotTeam t = TeamManager.getTeamForBot(botName);
        return t == null ? null : BY_TEAM.get(key(t.getName()));
    }

    /**
     * @param tntPerBot TNT lent to every bot of the team
     * @return the number of built blocks in the area; 0 starts nothing
     */
    public static int start(MinecraftServer server, String teamName, ServerLevel level,
                            BlockPos a, BlockPos b, UUID requester, int tntPerBot) {
        // Job is built first so its normalised corners drive the scan below.
        Job job = new Job(teamName, level, a, b, requester);
        // Only built blocks count; the lowest one sets the ruin level.
        int built = 0, lowest = Integer.MAX_VALUE;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int y = job.min.getY(); y <= job.max.getY(); y++)
            for (int x = job.min.getX(); x <= job.max.getX(); x++)
                for (int z = job.min.getZ(); z <= job.max.getZ(); z++)
                    if (isBuilt(level, m.set(x, y, z))) {
                        built++;
                        lowest = Math.min(lowest, y);
                    }
        // Returns before stop, so an empty area leaves any running raid of this team untouched.
        if (built == 0) return 0;
        // Example: the lowest built block at y 64 gives ruinY 65, so TNT spots go in 65 to 73,
        // MINE digs 66 to 70 and hanging looks from 71 up.
        job.ruinY = lowest + 1;
        job.built = built;
        findContainers(job);
        // Any earlier raid of this team is stopped first so its lent items go back before the new
        // job replaces it.
        stop(server, teamName);
        BY_TEAM.put(key(teamName), job);

        TeamManager.BotTeam team = TeamManager.get(teamName);
        // Only bots online right now get items; bots that join later get none.
        if (team != null) for (String n : team.getBotNames()) {
            ServerPlayer bot = server.getPlayerList().getPlayerByName(n);
            if (bot == null) continue;
            lend(job, bot, tntPerBot);
        }
        // Without containers LOOT is skipped, and entering TNT plans the first wave at once.
        if (job.containers.isEmpty()) enter(job, Phase.TNT);
        return built;
    }

    /** @return the raid that was just stopped, or null. */
    public static Job stop(MinecraftServer server, String teamName) {
        Job job = BY_TEAM.remove(key(teamName));
        if (job == null) return null;
        // TeamMine is stopped only while its current job is this raid's own dig, so a mine started
        // separately keeps running.
        if (job.dig != null && TeamMine.get(teamName) == job.dig) TeamMine.stop(teamName);
        handBack(server, job);
        TeamManager.BotTeam team = TeamManager.get(teamName);
        // Every bot of the team is stopped, not only those that got items.
        if (team != null) for (String n : team.getBotNames())
            BotCommands.stopMining(server, n);
        return job;
    }

    public static void clear() {
        BY_TEAM.clear();
    }

    /** Server tick: moves each raid on to its next phase once the current one is done. */
    public static void serverTick(MinecraftServer server) {
        if (BY_TEAM.isEmpty()) return;
        // Iterates a copy because finish removes jobs from BY_TEAM while the loop runs.
        for (Job job : new ArrayList<>(BY_TEAM.values())) {
            job.phaseTicks++;
            // Claims of bots that are gone or dead are dropped every second.
            if (job.phaseTicks % 20 == 0 && !job.claims.isEmpty()) {
                Set<String> alive = new HashSet<>();
                for (ServerPlayer b : activeBots(server, job)) alive.add(key(b.getScoreboardName()));
                // Both the claim keys and the alive set use lowercased names, so retainAll
                // compares like with like.
                job.claims.keySet().retainAll(alive);
                job.ready.retainAll(alive);
            }
            switch (job.phase) {
                case LOOT -> {
                    // A container that was broken or replaced is dropped. The phase also waits for
                    // open claims so a bot in the middle of emptying can finish.
                    job.containers.removeIf(p -> !(job.level.getBlockEntity(p) instanceof Container));
                    if (job.containers.isEmpty() && job.claims.isEmpty()) enter(job, Phase.TNT);
                }
                case TNT -> {
                    // An open spot is one neither placed nor skipped.
                    boolean left = false;
                    for (BlockPos s : job.spots)
                        if (!job.placed.contains(s) && !job.skipped.contains(s)) {
                            left = true;
                            break;
                        }
                    boolean tntLeft = false;
                    for (ServerPlayer b : activeBots(server, job))
                        if (count(b, Items.TNT) > 0) {
                            tntLeft = true;
                            break;
                        }
                    // Done when no open spot or no TNT is left, and no claim is open.
                    if ((!left || !tntLeft) && job.claims.isEmpty()) enter(job, Phase.LIGHT);
                }
                case LIGHT -> {
                    // Keeps only charges still standing as TNT blocks, dropping those lit or
                    // destroyed.
                    job.placed.removeIf(p -> !job.level.getBlockState(p).is(Blocks.TNT));
                    // Ready when every bot with a claim stands at its charge and every other bot
                    // is out of the danger zone.
                    boolean set = true;
                    // Danger zone is the area grown by 8 blocks sideways and 4 vertically.
                    AABB danger = job.box().inflate(8, 4, 8);
                    for (ServerPlayer b : activeBots(server, job)) {
                        String k = key(b.getScoreboardName());
                        // A bot with a claim holds things up until it reports ready; a bot without
                        // one holds them up while it stands in the danger zone.
                        boolean waits = job.claims.containsKey(k)
                                ? !job.ready.contains(k) : danger.contains(b.position());
                        if (waits) {
                            set = false;
                            break;
                        }
                    }
                    // After READY_WAIT only bots already at their charge keep their claims.
                    if (!job.lightNow && job.phaseTicks > READY_WAIT)
                        job.claims.keySet().retainAll(job.ready);
                    // Lighting starts when some claim is left and everyone is set, or after 560
                    // ticks (400 + 160) at the latest; bots not yet at their charge lose their
                    // claim so they cannot light late.
                    if (!job.lightNow && !job.claims.isEmpty() && (set || job.phaseTicks > READY_WAIT + CLEAR_WAIT)) {
                        job.lightNow = true;
                        job.claims.keySet().retainAll(job.ready);
                    }
                    // BLAST follows when nothing is placed, when every lighting bot has finished,
                    // when no claim survived READY_WAIT, or after a hard limit of 860 ticks (400 +
                    // 160 + 300).
                    if (job.placed.isEmpty() || (job.lightNow && job.claims.isEmpty())
                            || (!job.lightNow && job.phaseTicks > READY_WAIT && job.claims.isEmpty())
                            || job.phaseTicks > READY_WAIT + CLEAR_WAIT + CLAIM_TICKS) enter(job, Phase.BLAST);
                }
                case BLAST -> {
                    // A round ends after QUIET_TICKS without primed TNT near the area.
                    boolean primed = !job.level.getEntitiesOfClass(PrimedTnt.class, job.box().inflate(6))
                            .isEmpty();
                    job.quiet = primed ? 0 : job.quiet + 1;
                    // continue moves on to the next job in the loop, so nothing below runs until
                    // QUIET_TICKS quiet ticks in a row have passed.
                    if (job.quiet < QUIET_TICKS) continue;
                    job.placed.removeIf(p -> !job.level.getBlockState(p).is(Blocks.TNT));
                    // Unlit TNT is primed directly when this round lit nothing or MAX_ROUNDS is
                    // reached, otherwise LIGHT runs again.
                    if (!job.placed.isEmpty() && (job.tntLit == job.litBefore || job.rounds >= MAX_ROUNDS))
                        fuse(job);
                    else if (!job.placed.isEmpty())
                        enter(job, Phase.LIGHT);
                    else if (job.waves < MAX_WAVES && anyTnt(server, job)) {
                        // enter(TNT) replans spots and counts the wave; a wave with no spots falls
                        // through to FIRE at once.
                        enter(job, Phase.TNT);
                        // No spot found for a new wave: go on to FIRE.
                        if (job.spots.isEmpty()) enter(job, Phase.FIRE);
                    } else
                        enter(job, Phase.FIRE);
                }
                case FIRE -> {
                    // Done only when no claim is open and every active bot has used up its
                    // FIRES_PER_BOT; after 600 ticks MINE starts regardless.
                    boolean done = job.claims.isEmpty();
                    for (ServerPlayer b : activeBots(server, job))
                        if (job.fires.getOrDefault(key(b.getScoreboardName()), 0)
                                < FIRES_PER_BOT) {
                            done = false;
                            break;
                        }
                    if (done || job.phaseTicks > 600) enter(job, Phase.MINE);
                }
                case MINE -> {
                    // Digging counts as finished once TeamMine no longer holds this raid's dig
                    // job.
                    if (job.dig == null || TeamMine.get(job.teamName) != job.dig) {
                        // Digging is done. If something still stands above the dig band and the
                        // bots carry TNT, one more TNT wave is tried; otherwise the raid ends.
                        if (!job.topple && hanging(job) && anyTnt(server, job)) {
                            job.topple = true;
                            enter(job, Phase.TNT);
                            // The extra wave goes through LIGHT, BLAST and FIRE again; when MINE
                            // ends the second time, topple is set and the raid finishes.
                            if (job.spots.isEmpty()) finish(server, job);
                        } else finish(server, job);
                    }
                }
            }
        }
    }

    /**
     * Enabled with the JVM system property tellarix.raiddebug=true.
     */
    private static final boolean DEBUG = Boolean.getBoolean("tellarix.raiddebug");

    /** Whether anything built stands above the band MINE digs. */
    private static boolean hanging(Job job) {
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Starts just above the top of the dig band: ruinY + REACH_UP + 1.
        for (int y = job.ruinY + REACH_UP + 1; y <= job.max.getY(); y++)
            for (int x = job.min.getX(); x <= job.max.getX(); x++)
                for (int z = job.min.getZ(); z <= job.max.getZ(); z++)
                    if (isBuilt(job.level, m.set(x, y, z))) return true;
        return false;
    }

    /** Primes the TNT blocks still placed, staggered by three ticks each. */
    private static void fuse(Job job) {
        // i counts only the charges actually primed, so skipped positions do not stretch the
        // fuses.
        int i = 0;
        for (BlockPos p : job.placed) {
            if (!job.level.getBlockState(p).is(Blocks.TNT)) continue;
            // The TNT block is removed before the entity spawns, so the charge is never in the
            // world twice.
            job.level.removeBlock(p, false);
            PrimedTnt t = new PrimedTnt(job.level, p.getX() + 0.5, p.getY(), p.getZ() + 0.5, null);
            // Fuses run 20, 23, 26 ticks and so on: the third charge goes off 26 ticks after
            // priming.
            t.setFuse(20 + 3 * i++);
            job.level.addFreshEntity(t);
            job.level.playSound(null, p, SoundEvents.TNT_PRIMED, SoundSource.BLOCKS, 1f, 1f);
        }
        job.tntLit += i;
        // litBefore is synced so the count after this call starts from the new total.
        job.litBefore = job.tntLit;
        job.placed.clear();
        // Resetting quiet makes BLAST wait for these explosions before deciding again.
        job.quiet = 0;
        if (DEBUG) TellaRix.LOGGER.info("[RaidDBG] {} fused {} unreachable charge(s)", job.teamName, i);
    }

    /** True once the bot has not come closer to its claimed spot for CLAIM_TICKS ticks. */
    private static boolean stuck(Job job, String who, ServerPlayer bot, Vec3 at) {
        double d = bot.position().distanceTo(at);
        Double best = job.closest.get(who);
        // Progress means getting more than half a block closer: with a best of 10.0, a distance of
        // 9.7 still counts a tick, while 9.4 resets the counter.
        if (best == null || d < best - 0.5) {
            job.closest.put(who, d);
            job.claimTicks.put(who, 0);
            return false;
        }
        // Returns true on the 301st tick without progress.
        return job.claimTicks.merge(who, 1, Integer::sum) > CLAIM_TICKS;
    }

    private static void enter(Job job, Phase p) {
        if (DEBUG) TellaRix.LOGGER.info("[RaidDBG] {} {} -> {} after {} ticks (wave {}, round {}, placed {}, spots {})",
                job.teamName, job.phase, p, job.phaseTicks, job.waves, job.rounds, job.placed.size(), job.spots.size());
        job.phase = p;
        job.phaseTicks = 0;
        // All per-bot claim and lighting state is dropped, so bots pick fresh targets in the new
        // phase.
        job.claims.clear();
        job.claimTicks.clear();
        job.closest.clear();
        job.opened.clear();
        job.support.clear();
        job.ready.clear();
        job.lit.clear();
        job.lightNow = false;
        job.quiet = 0;
        switch (p) {
            case TNT -> {
                // planSpots runs first because it caps the spots by the TNT the bots carry right
                // now.
                planSpots(job);
                job.waves++;
                // Rounds are per wave, so MAX_ROUNDS restarts with each new wave.
                job.rounds = 0;
            }
            case LIGHT -> {
                job.rounds++;
                // Snapshot that BLAST compares tntLit against to see whether this round lit
                // anything.
                job.litBefore = job.tntLit;
            }
            // Each FIRE phase, the topple wave's too, sets its own fires.
            case FIRE -> job.fires.clear();
            case MINE -> {
                // Dig the band above the ruin level: built blocks and leftover TNT.
                int ruin = job.ruinY;
                job.dig = TeamMine.startFiltered(job.teamName, job.level, job.min, job.max,
                        (lv, pos) -> pos.getY() > ruin && pos.getY() <= ruin + REACH_UP
                                && (TeamRaid.isBuilt(lv, pos) || lv.getBlockState(pos).is(Blocks.TNT)));
            }
        }
    }

    private static void finish(MinecraftServer server, Job job) {
        // A null remove means stop already ran, so items are not handed back twice.
        if (BY_TEAM.remove(key(job.teamName)) == null) return;
        handBack(server, job);
        // The § codes colour the chat text.
        String msg = "[TellaRix] Team §e" + job.teamName + "§r raided the area: §e" + job.looted
                + "§r item(s) looted from §e" + job.emptied + "§r container(s), §e"
                + job.tntPlaced + "§r TNT set, §e" + job.fireSet
                + "§r fire(s), §e" + job.mined() + "§r of §e" + job.built
                + "§r built block(s) destroyed.";
        server.getPlayerList().broadcastSystemMessage(VexText.literal(msg), false);
        // The regex drops each § together with the character after it, leaving plain text for the
        // log.
        TellaRix.LOGGER.info(msg.replaceAll("§.", ""));
    }

    // ---- Bot tick ------------------------------------------------------------------

    /**
     * Runs one raid step for a bot of a raiding team.
     *
     * @return true if the raid controlled the bot this tick
     */
    public static boolean tick(ServerPlayer bot, MinecraftServer server, Consumer<Vec3> chase) {
        if (BY_TEAM.isEmpty()) return false;
        String name = bot.getScoreboardName();
        Job job = forBot(name);
        // Bots in another dimension than the raid are left alone.
        if (job == null || bot.level() != job.level) return false;
        // Recently hurt by a mob: leave the bot to its combat logic.
        if (bot.getLastHurtByMob() != null && bot.tickCount - bot.getLastHurtByMobTimestamp() <= HIT_TICKS)
            return false;
        // Every ten ticks look for defenders and attack the nearest one.
        if ((bot.tickCount + name.hashCode()) % 10 == 0) {
            ServerPlayer enemy = defender(bot, job);
            if (enemy != null) {
                BotManager.setAttackTarget(name, enemy.getScoreboardName());
                // Returning false hands the tick back to the bot's own logic, which carries out
                // the attack target.
                return false;
            }
        }
        String who = key(name);
        return switch (job.phase) {
            case LOOT -> loot(server, bot, job, who, chase);
            case TNT -> place(server, bot, job, who, chase);
            case LIGHT -> light(server, bot, job, who, chase);
            case BLAST -> clearOut(server, bot, job, chase);
            case FIRE -> fire(server, bot, job, who, chase);
            // MINE is driven entirely by TeamMine.
            case MINE -> TeamMine.tick(bot, server, chase);
        };
    }

    /** Nearest player around the area who is neither the requester nor allied with the bot. */
    private static ServerPlayer defender(ServerPlayer bot, Job job) {
        AABB area = job.box().inflate(FIGHT_RANGE);
        ServerPlayer best = null;
        double bestD = Double.MAX_VALUE;
        for (ServerPlayer p : job.level.players()) {
            // Dead players, spectators and creative players are never defenders.
            if (p == bot || !p.isAlive() || p.isSpectator() || p.isCreative()) continue;
            if (job.requester != null && p.getUUID().equals(job.requester)) continue;
            if (!area.contains(p.position())) continue;
            if (TeamManager.isAlliedWithBot(bot.getScoreboardName(), p.getScoreboardName())) continue;
            // Squared distance is enough for finding the nearest.
            double d = p.distanceToSqr(bot);
            if (d < bestD) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }

    // ---- LOOT ------------------------------------------------------------------

    /** Collects all container block entities inside the area, chunk by chunk. */
    private static void findContainers(Job job) {
        // >> 4 turns block into chunk coordinates: x from -5 to 20 covers chunks -1 to 1. Whole
        // chunks are scanned, so contains filters the positions.
        for (int cx = job.min.getX() >> 4; cx <= job.max.getX() >> 4; cx++)
            for (int cz = job.min.getZ() >> 4; cz <= job.max.getZ() >> 4; cz++)
                for (BlockEntity be : job.level.getChunk(cx, cz).getBlockEntities().values())
                    if (be instanceof Container && job.contains(be.getBlockPos()))
                        job.containers.add(be.getBlockPos().immutable());
    }

    private static boolean loot(MinecraftServer server, ServerPlayer bot, Job job, String who,
                                Consumer<Vec3> chase) {
        BlockPos cur = job.claims.get(who);
        if (cur == null) {
            // Takes the nearest container no other bot has claimed.
            cur = nearest(bot, job.containers, job, who);
            // Nothing left to take: the bot leaves the area.
            if (cur == null) return clearOut(server, bot, job, chase); // nothing left to loot
            job.claims.put(who, cur);
            job.claimTicks.put(who, 0);
            // Forgetting the old best distance makes stuck measure progress toward the new
            // container from scratch.
            job.closest.remove(who);
        }
        BlockEntity be = job.level.getBlockEntity(cur);
        // The limit is OPEN_TICKS * 4 = 32 ticks.
        if (!(be instanceof Container c) || job.opened.getOrDefault(who, 0) > OPEN_TICKS * 4) {
            // Gone, no longer a container, or held open too long.
            job.containers.remove(cur);
            job.claims.remove(who);
            job.opened.remove(who);
            return true;
        }
        Vec3 at = Vec3.atCenterOf(cur);
        if (bot.getEyePosition().distanceTo(at) > REACH) {
            // A container that cannot be reached is given up for the whole raid, not only by this
            // bot.
            if (stuck(job, who, bot, at)) {
                job.containers.remove(cur);
                job.claims.remove(who);
                job.opened.remove(who);
                return true;
            }
            chase.accept(at);
            return true;
        }
        BotCommands.stopMoving(server, bot.getScoreboardName());
        lookAt(bot, at);
        Integer opened = job.opened.get(who);
        if (opened == null) {
            // Play the opening animation, then wait OPEN_TICKS before emptying.
            BlockState s = job.level.getBlockState(cur);
            // Block event 1 with parameter 1 opens a chest's lid; the same event with 0 at the
            // close closes it.
            job.level.blockEvent(cur, s.getBlock(), 1, 1);
            job.level.playSound(null, cur, SoundEvents.CHEST_OPEN, SoundSource.BLOCKS, 0.5f, 1f);
            McCompat.swing(bot, InteractionHand.MAIN_HAND);
            job.opened.put(who, 0);
            return true;
        }
        // Counts up from 0 to OPEN_TICKS, so emptying happens on the tick after the counter
        // reaches 8.
        if (opened < OPEN_TICKS) {
            job.opened.put(who, opened + 1);
            return true;
        }
        Inventory inv = bot.getInventory();
        boolean took = false;
        // Each stack is copied and Inventory.add shrinks the copy by what fit: a stack of 64 with
        // room for 40 adds 40 to looted and leaves 24 in the container.
        for (int i = 0; i < c.getContainerSize(); i++) {
            ItemStack st = c.getItem(i);
            if (st.isEmpty()) continue;
            ItemStack copy = st.copy();
            int before = copy.getCount();
            inv.add(copy);
            int moved = before - copy.getCount();
            if (moved > 0) {
                job.looted += moved;
                took = true;
            }
            c.setItem(i, copy.isEmpty() ? ItemStack.EMPTY : copy);
        }
        c.setChanged();
        // A container counts as emptied if it gave up at least one item, even when some stayed
        // behind.
        if (took) job.emptied++;
        BlockState s = job.level.getBlockState(cur);
        job.level.blockEvent(cur, s.getBlock(), 1, 0);
        job.level.playSound(null, cur, SoundEvents.CHEST_CLOSE, SoundSource.BLOCKS, 0.5f, 1f);
        job.opened.remove(who);
        // The container is done even if a full inventory left items in it.
        job.containers.remove(cur);
        job.claims.remove(who);
        return true;
    }

    // ---- TNT -------------------------------------------------------------------

    /**
     * Plans the TNT spots of a wave: air blocks with something to place against, in the band of
     * TNT_UP blocks above the ruin level, with the most built mass around them first, kept apart
     * and capped by the TNT the bots carry.
     */
    private static void planSpots(Job job) {
        // Local record pairing a candidate position with its mass score.
        record Cand(BlockPos p, int score) {}
        List<Cand> cands = new ArrayList<>();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // The band is clamped to the area, from ruinY to ruinY + TNT_UP.
        int y0 = Math.max(job.min.getY(), job.ruinY);
        int y1 = Math.min(job.max.getY(), job.ruinY + TNT_UP);
        for (int y = y0; y <= y1; y++) for (int x = job.min.getX(); x <= job.max.getX(); x++)
            for (int z = job.min.getZ(); z <= job.max.getZ(); z++) {
                m.set(x, y, z);
                if (!job.level.getBlockState(m).isAir()) continue;
                if (against(job, m) == null) continue; // nothing to place against
                int mass = mass(job, m);
                if (mass >= MIN_MASS) cands.add(new Cand(m.immutable(), mass));
            }
        // Most mass first; on equal mass, lower spots come first.
        cands.sort(Comparator.comparingInt((Cand c) -> -c.score()).thenComparingInt(c -> c.p().getY()));
        // skipped is cleared here, so spots given up in one wave may be planned again in the next.
        job.spots.clear();
        job.skipped.clear();
        // Example: three bots carrying 10 TNT each allow at most 30 spots.
        int cap = Math.min(MAX_SPOTS, tntCarried(job));
        for (Cand c : cands) {
            boolean far = true;
            for (BlockPos s : job.spots)
                if (s.distSqr(c.p()) < SPACING_SQ) {
                    far = false;
                    break;
                }
            if (!far) continue;
            job.spots.add(c.p());
            if (job.spots.size() >= cap) return;
        }
    }

    /** Built blocks in a 5x5 column from one below to three above the spot, above the ruin level. */
    private static int mass(Job job, BlockPos c) {
        int n = 0;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        for (int dy = -1; dy <= 3; dy++) {
            int y = c.getY() + dy;
            if (y <= job.ruinY) continue;
            for (int dx = -2; dx <= 2; dx++) for (int dz = -2; dz <= 2; dz++)
                if (isBuilt(job.level, m.set(c.getX() + dx, y, c.getZ() + dz))) n++;
        }
        return n;
    }

    /** The block to place against: below, else a horizontal neighbour, else above. */
    private static BlockPos against(Job job, BlockPos spot) {
        BlockPos below = spot.below();
        if (solid(job, below)) return below;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos n = spot.relative(d);
            if (solid(job, n)) return n;
        }
        return solid(job, spot.above()) ? spot.above() : null;
    }

    /**
     * Needs a collision shape, and excludes TNT and any block with a block entity.
     */
    private static boolean solid(Job job, BlockPos p) {
        BlockState s = job.level.getBlockState(p);
        return !s.getCollisionShape(job.level, p).isEmpty()
                && !s.is(Blocks.TNT) && job.level.getBlockEntity(p) == null;
    }

    private static int tntCarried(Job job) {
        MinecraftServer server = job.level.getServer();
        int n = 0;
        // Counts the 36 main inventory slots of the active bots only.
        for (ServerPlayer b : activeBots(server, job)) n += count(b, Items.TNT);
        return n;
    }

    private static boolean anyTnt(MinecraftServer server, Job job) {
        for (ServerPlayer b : activeBots(server, job))
            if (count(b, Items.TNT) > 0) return true;
        return false;
    }

    /**
     * Moves the bot to the floor beside a spot, on the side the spot faces away from; once there,
     * climbs by pillaring up to MAX_PILLAR blocks.
     */
    private static void reach(MinecraftServer server, ServerPlayer bot, Job job, String who,
                              BlockPos spot, Direction away, Consumer<Vec3> chase) {
        // The bot stands on the far side of the spot from its support; with a vertical face, as
        // for a spot resting on the floor, it stands east of the spot.
        Vec3 stand = floorUnder(job, away.getAxis().isHorizontal()
                ? spot.relative(away) : spot.east());
        double dx = bot.getX() - stand.x, dz = bot.getZ() - stand.z;
        // The bot walks while it is more than 0.8 blocks away sideways, is on the ground and is
        // not in the middle of a pillar step.
        if (dx * dx + dz * dz > 0.8 * 0.8 && bot.onGround() && job.support.get(who) == null) {
            chase.accept(stand);
            return;
        }
        // Climbing stops at MAX_PILLAR blocks above the standing point, or when no pillar block is
        // left; then the bot walks again.
        if (bot.getY() - stand.y >= MAX_PILLAR - 0.01 || !stepUp(server, bot, job, who)) chase.accept(stand);
    }

    /**
     * One pillaring step: jump, then place a block under the feet once high enough.
     *
     * @return false if the bot has no block for it in its hotbar or inventory
     */
    private static boolean stepUp(MinecraftServer server, ServerPlayer bot, Job job, String who) {
        Inventory inv = bot.getInventory();
        int slot = -1;
        // Searches the 36 main slots and takes the first pillar block found.
        for (int i = 0; i < 36 && slot < 0; i++)
            if (ScaffoldController.isPillarBlock(inv.getItem(i))) slot = i;
        if (slot < 0) return false;
        slot = slot < 9 ? slot : InventoryUtils.moveToHotbarSafe(inv, slot);
        // Gives up if the stack could not be brought into the hotbar.
        if (slot < 0 || slot > 8) return false;
        InventoryUtils.select(inv, slot);
        String name = bot.getScoreboardName();
        BotCommands.stopMoving(server, name);
        BotCommands.setSprinting(server, name, false);
        // Looks straight down and damps sideways speed to 40% so the jump stays over the support.
        bot.setXRot(90f);
        Vec3 v = bot.getDeltaMovement();
        bot.setDeltaMovement(v.x * 0.4, v.y, v.z * 0.4);
        // On the ground: remember the block under the feet, then jump.
        if (bot.onGround()) {
            job.support.put(who, bot.blockPosition().below());
            BotCommands.jumpOnce(server, name);
            return true;
        }
        BlockPos sup = job.support.get(who);
        // Once the feet are two blocks above the support, the block on top of it is free, so the
        // item is used against the support's upper face.
        if (sup != null && bot.getY() >= sup.getY() + 2.0) {
            BlockPos at = sup.above();
            if (job.level.getBlockState(at).canBeReplaced() && !job.level.getBlockState(sup).isAir()) {
                bot.gameMode.useItemOn(bot, job.level, inv.getItem(slot), InteractionHand.MAIN_HAND,
                        new BlockHitResult(Vec3.atCenterOf(sup).add(0, 0.5, 0), Direction.UP, sup, false));
                McCompat.swing(bot, InteractionHand.MAIN_HAND);
            }
            // Cleared either way, so the next landing records a fresh support.
            job.support.remove(who);
        }
        return true;
    }

    /** Drops a position down onto the floor below it, at most seven blocks. */
    private static Vec3 floorUnder(Job job, BlockPos p) {
        BlockPos q = p;
        // Walks down while the block below has no collision, at most 7 steps: from y 70 above a
        // solid block at y 66, q goes down to 67.
        for (int i = 0; i < 7 && !solid(job, q.below())
                && job.level.getBlockState(q.below()).getCollisionShape(job.level, q.below()).isEmpty(); i++)
            q = q.below();
        return Vec3.atBottomCenterOf(q);
    }

    private static boolean place(MinecraftServer server, ServerPlayer bot, Job job, String who,
                                 Consumer<Vec3> chase) {
        BlockPos cur = job.claims.get(who);
        // The claimed spot got filled: count it if it is TNT, else give it up.
        if (cur != null && (job.placed.contains(cur) || !job.level.getBlockState(cur).isAir())) {
            if (job.level.getBlockState(cur).is(Blocks.TNT) && job.placed.add(cur)) job.tntPlaced++;
            else if (!job.placed.contains(cur)) job.skipped.add(cur);
            job.claims.remove(who);
            cur = null;
        }
        if (cur == null) {
            // Without TNT the bot leaves the area.
            if (count(bot, Items.TNT) == 0) return clearOut(server, bot, job, chase);
            List<BlockPos> open = new ArrayList<>();
            for (BlockPos s : job.spots)
                if (!job.placed.contains(s) && !job.skipped.contains(s)) open.add(s);
            cur = nearest(bot, open, job, who);
            if (cur == null) return clearOut(server, bot, job, chase);
            job.claims.put(who, cur);
            job.claimTicks.put(who, 0);
            job.closest.remove(who);
        }
        // A spot the bot makes no progress toward is given up for this wave.
        if (stuck(job, who, bot, Vec3.atCenterOf(cur))) {
            job.skipped.add(cur);
            job.claims.remove(who);
            return true;
        }
        // The support is looked up again every tick because the blocks around may have changed.
        BlockPos on = against(job, cur);
        if (on == null) {
            job.skipped.add(cur);
            job.claims.remove(who);
            return true;
        }
        Direction face = Direction.UP;
        // face is the direction from the support to the spot; it stays UP if none matches.
        for (Direction d : Direction.values())
            if (on.relative(d).equals(cur)) face = d;
        // Aims at the centre of the shared face: a support below the spot gives face UP and the
        // top centre of the support.
        Vec3 aim = Vec3.atCenterOf(on).add(face.getStepX() * 0.5, face.getStepY() * 0.5, face.getStepZ() * 0.5);
        if (bot.getEyePosition().distanceTo(aim) > REACH) {
            reach(server, bot, job, who, cur, face, chase);
            return true;
        }
        // Standing in the spot: step aside first.
        if (bot.getBoundingBox().intersects(new AABB(cur))) {
            chase.accept(Vec3.atCenterOf(cur).add(1.5, 0, 0));
            return true;
        }
        if (!hold(bot, Items.TNT)) return clearOut(server, bot, job, chase);
        BotCommands.stopMoving(server, bot.getScoreboardName());
        lookAt(bot, aim);
        // Sneaking makes the click place the TNT rather than use the clicked block.
        bot.setShiftKeyDown(true);
        bot.gameMode.useItemOn(bot, job.level, bot.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(aim, face, on, false));
        bot.setShiftKeyDown(false);
        McCompat.swing(bot, InteractionHand.MAIN_HAND);
        // Only a confirmed TNT block frees the claim; otherwise the same spot is tried again on
        // the next tick.
        if (job.level.getBlockState(cur).is(Blocks.TNT)) {
            job.placed.add(cur);
            job.tntPlaced++;
            job.claims.remove(who);
        }
        return true;
    }

    // ---- LIGHT -----------------------------------------------------------------

    /**
     * Goes to a placed charge, reports ready there and lights it once the team lights together.
     * Every bot lights at most one charge per round.
     */
    private static boolean light(MinecraftServer server, ServerPlayer bot, Job job, String who,
                                 Consumer<Vec3> chase) {
        // A bot finished for this round only waits outside.
        if (job.lit.contains(who)) return clearOut(server, bot, job, chase);
        BlockPos cur = job.claims.get(who);
        // The claimed charge is gone already: this bot is done.
        if (cur != null && !job.level.getBlockState(cur).is(Blocks.TNT)) {
            job.claims.remove(who);
            job.ready.remove(who);
            job.lit.add(who);
            return clearOut(server, bot, job, chase);
        }
        if (cur == null) {
            // No new claims once lighting has started or READY_WAIT is over.
            if (job.lightNow || job.phaseTicks > READY_WAIT) return clearOut(server, bot, job, chase);
            // Charges are picked from placed in insertion order, and ties keep the first one
            // found.
            cur = nearest(bot, job.placed, job, who);
            if (cur == null) return clearOut(server, bot, job, chase);
            job.claims.put(who, cur);
            job.claimTicks.put(who, 0);
            job.closest.remove(who);
        }
        Vec3 at = Vec3.atCenterOf(cur);
        if (bot.getEyePosition().distanceTo(at) > REACH) {
            // A bot that cannot reach its charge counts as finished, so the lighting wait does not
            // hang on it.
            if (stuck(job, who, bot, at)) {
                job.claims.remove(who);
                job.lit.add(who);
                return true;
            }
            // Approaches from the north side of the charge.
            reach(server, bot, job, who, cur, Direction.NORTH, chase);
            return true;
        }
        // At the charge: look at it and wait for the signal.
        BotCommands.stopMoving(server, bot.getScoreboardName());
        lookAt(bot, at);
        // Ready is set again on every tick at the charge, and that is what serverTick waits for.
        job.ready.add(who);
        if (!job.lightNow) return true;
        if (!hold(bot, Items.FLINT_AND_STEEL)) {
            job.claims.remove(who);
            job.lit.add(who);
            return true;
        }
        bot.gameMode.useItemOn(bot, job.level, bot.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(at, Direction.UP, cur, false));
        McCompat.swing(bot, InteractionHand.MAIN_HAND);
        // A lit TNT block turns into a primed entity, so the block no longer being TNT confirms
        // the hit.
        if (!job.level.getBlockState(cur).is(Blocks.TNT)) job.tntLit++;
        job.claims.remove(who);
        job.ready.remove(who);
        job.lit.add(who);
        return true;
    }

    /** Sends the bot out of the area to CLEAR blocks past its nearest edge; once out, it waits. */
    private static boolean clearOut(MinecraftServer server, ServerPlayer bot, Job job, Consumer<Vec3> chase) {
        double x = bot.getX(), z = bot.getZ();
        // Distances to each edge of the area; a value goes negative once the bot is past that
        // edge.
        double toW = x - job.min.getX(), toE = job.max.getX() + 1 - x;
        double toN = z - job.min.getZ(), toS = job.max.getZ() + 1 - z;
        // Example: area x from 0 to 9 and bot at x -10 gives toW -10, which is not above -9, so
        // the bot counts as outside and only waits.
        boolean inside = toW > -CLEAR && toE > -CLEAR && toN > -CLEAR && toS > -CLEAR;
        if (!inside) {
            BotCommands.stopMoving(server, bot.getScoreboardName());
            bot.setSprinting(false);
            return true;
        }
        // Out over the nearest edge.
        double gx = x, gz = z;
        // Ties are broken west, then east, north, south.
        double least = Math.min(Math.min(toW, toE), Math.min(toN, toS));
        // West target is min - 10.5 and east target is max + 11.5, so both land about CLEAR + 1.5
        // blocks past the block faces.
        if (least == toW) gx = job.min.getX() - CLEAR - 1.5;
        else if (least == toE) gx = job.max.getX() + CLEAR + 2.5;
        else if (least == toN) gz = job.min.getZ() - CLEAR - 1.5;
        else gz = job.max.getZ() + CLEAR + 2.5;
        // The target height is the surface at that column, so the bot runs to ground level.
        int gy = job.level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                (int)Math.floor(gx), (int)Math.floor(gz));
        bot.setSprinting(true);
        chase.accept(new Vec3(gx, gy, gz));
        return true;
    }

    // ---- FIRE ------------------------------------------------------------------

    /**
     * Goes to a flammable built block and sets fire on top of it. A claim is given up after 150
     * ticks; either way it counts as one of the bot's fires.
     */
    private static boolean fire(MinecraftServer server, ServerPlayer bot, Job job, String who,
                                Consumer<Vec3> chase) {
        BlockPos cur = job.claims.get(who);
        int done = job.fires.getOrDefault(who, 0);
        if (cur == null) {
            // No new fires after 3 per bot or after 300 ticks in the phase.
            if (done >= FIRES_PER_BOT || job.phaseTicks > 300) return clearOut(server, bot, job, chase);
            cur = flammableNear(bot, job, who);
            if (cur == null) {
                // Nothing left to burn: this bot is done.
                job.fires.put(who, FIRES_PER_BOT);
                return clearOut(server, bot, job, chase);
            }
            job.claims.put(who, cur);
            job.claimTicks.put(who, 0);
            job.closest.remove(who);
        }
        // Unlike stuck, this is a plain age limit of 150 ticks; a block above that is no longer
        // air also ends the claim.
        if (job.claimTicks.merge(who, 1, Integer::sum) > 150 || !job.level.getBlockState(cur.above()).isAir()) {
            job.skipped.add(cur);
            job.claims.remove(who);
            job.fires.put(who, done + 1);
            return true;
        }
        Vec3 aim = Vec3.atCenterOf(cur).add(0, 0.5, 0);
        if (bot.getEyePosition().distanceTo(aim) > REACH) {
            // Walks toward the air block above the target.
            chase.accept(Vec3.atCenterOf(cur.above()));
            return true;
        }
        if (!hold(bot, Items.FLINT_AND_STEEL)) {
            // Without flint and steel the bot is marked as done.
            job.fires.put(who, FIRES_PER_BOT);
            job.claims.remove(who);
            return true;
        }
        BotCommands.stopMoving(server, bot.getScoreboardName());
        lookAt(bot, aim);
        // Sneaking, so a block with its own action (a chest, a door) is set on fire, not used.
        bot.setShiftKeyDown(true);
        bot.gameMode.useItemOn(bot, job.level, bot.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(aim, Direction.UP, cur, false));
        bot.setShiftKeyDown(false);
        McCompat.swing(bot, InteractionHand.MAIN_HAND);
        // Only counted when fire actually appears on top.
        if (job.level.getBlockState(cur.above()).is(Blocks.FIRE)) job.fireSet++;
        if (DEBUG) TellaRix.LOGGER.info("[RaidDBG] {} fire at {} -> {}",
                bot.getScoreboardName(), cur.above(), job.level.getBlockState(cur.above()));
        // Never pick the same block again.
        job.skipped.add(cur);
        job.claims.remove(who);
        job.fires.put(who, done + 1);
        return true;
    }

    /**
     * Nearest built block that lava can ignite, with air above it, below the top of the dig band,
     * not yet tried and not claimed by another bot.
     */
    private static BlockPos flammableNear(ServerPlayer bot, Job job, String who) {
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos();
        // Scans from the area's bottom up to ruinY + 4, so blocks below the ruin level can burn
        // too.
        for (int y = job.min.getY(); y <= Math.min(job.max.getY(), job.ruinY + REACH_UP - 1); y++)
            for (int x = job.min.getX(); x <= job.max.getX(); x++) for (int z = job.min.getZ(); z <= job.max.getZ(); z++) {
                m.set(x, y, z);
                if (job.skipped.contains(m)) continue;
                BlockState s = job.level.getBlockState(m);
                // ignitedByLava is the block state's flammability flag.
                if (!s.ignitedByLava() || !isBuilt(job.level, m) || !job.level.getBlockState(m.above()).isAir()
                        || claimedByOther(job, m, who)) continue;
                double d = bot.distanceToSqr(x + 0.5, y + 0.5, z + 0.5);
                if (d < bestD) {
                    bestD = d;
                    best = m.immutable();
                }
            }
        return best;
    }

    // ---- Shared ----------------------------------------------------------------

    /**
     * A built block: solid, breakable and not natural terrain (stone, dirt, sand, leaves, ice,
     * snow, gravel, clay, bedrock, farmland, ores). Air, fluids, TNT and fire do not count.
     */
    public static boolean isBuilt(ServerLevel level, BlockPos p) {
        BlockState s = level.getBlockState(p);
        if (s.isAir() || !s.getFluidState().isEmpty() || s.is(Blocks.TNT) || s.is(Blocks.FIRE)) return false;
        // A negative destroy speed marks unbreakable blocks such as bedrock.
        if (s.getDestroySpeed(level, p) < 0) return false;    // unbreakable
        if (s.canBeReplaced()) return false;                  // grass, snow layers and other replaceables
        // Blocks with no collision that break instantly and give no light, such as flowers, do not
        // count, while torches do because they emit light.
        if (s.getCollisionShape(level, p).isEmpty()
                && s.getDestroySpeed(level, p) == 0 && s.getLightEmission() == 0) return false;
        if (s.is(BlockTags.BASE_STONE_OVERWORLD) || s.is(BlockTags.BASE_STONE_NETHER)
                || s.is(BlockTags.DIRT) || s.is(BlockTags.SAND) || s.is(BlockTags.LEAVES)
                || s.is(BlockTags.ICE) || s.is(BlockTags.SNOW)
                || s.is(Blocks.GRAVEL) || s.is(Blocks.CLAY) || s.is(Blocks.BEDROCK)
                || s.is(Blocks.FARMLAND)) return false;
        // Ores and ancient debris are natural too.
        String path = BuiltInRegistries.BLOCK.getKey(s.getBlock()).getPath();
        if (path.endsWith("_ore") || path.equals("ancient_debris")) return false;
        return true;
    }

    private static List<ServerPlayer> activeBots(MinecraftServer server, Job job) {
        List<ServerPlayer> out = new ArrayList<>();
        TeamManager.BotTeam team = TeamManager.get(job.teamName);
        if (team == null) return out;
        for (String n : team.getBotNames()) {
            ServerPlayer p = server.getPlayerList().getPlayerByName(n);
            // Only bots online, alive and in the raid's dimension take part.
            if (p != null && p.isAlive() && p.level() == job.level) out.add(p);
        }
        return out;
    }

    private static BlockPos nearest(ServerPlayer bot, Collection<BlockPos> from, Job job, String who) {
        BlockPos best = null;
        double bestD = Double.MAX_VALUE;
        for (BlockPos p : from) {
            if (claimedByOther(job, p, who)) continue;
            // Measured from block centres; with equal distances the first one in iteration order
            // wins.
            double d = bot.distanceToSqr(p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5);
            if (d < bestD) {
                bestD = d;
                best = p;
            }
        }
        return best;
    }

    /** Whether another bot holds a claim on this position. */
    private static boolean claimedByOther(Job job, BlockPos p, String who) {
        // Linear scan over all claims, one entry per bot.
        for (Map.Entry<String, BlockPos> e : job.claims.entrySet())
            if (!e.getKey().equals(who) && e.getValue().equals(p)) return true;
        return false;
    }

    // ---- Ausstattung -----------------------------------------------------------

    /**
     * Lends TNT, a flint and steel if the bot has none, and cobblestone for climbing; remembers what
     * was actually given so it can be taken back.
     */
    private static void lend(Job job, ServerPlayer bot, int tnt) {
        String who = key(bot.getScoreboardName());
        Inventory inv = bot.getInventory();
        int given = 0;
        // TNT is added in stacks of at most 64: 100 TNT goes in as 64 then 36.
        while (given < tnt) {
            ItemStack st = new ItemStack(Items.TNT, Math.min(64, tnt - given));
            int n = st.getCount();
            inv.add(st);
            given += n - st.getCount();
            // Stops as soon as a stack does not fit whole, counting only what went in.
            if (!st.isEmpty()) break; // Inventory voll
        }
        job.lentTnt.put(who, given);
        // A flint and steel is lent only if the bot has none in its main slots, and it is recorded
        // only if it fit.
        if (count(bot, Items.FLINT_AND_STEEL) == 0 && inv.add(new ItemStack(Items.FLINT_AND_STEEL)))
            job.lentFlint.add(who);
        // Cobblestone for climbing.
        ItemStack blocks = new ItemStack(Items.COBBLESTONE, PILLAR_BLOCKS);
        inv.add(blocks);
        // Records the cobblestone that fit, so handBack takes back no more than that.
        job.lentBlocks.put(who, PILLAR_BLOCKS - blocks.getCount());
    }

    private static void handBack(MinecraftServer server, Job job) {
        if (server == null) return;
        for (Map.Entry<String, Integer> e : job.lentTnt.entrySet()) {
            ServerPlayer bot = server.getPlayerList().getPlayerByName(e.getKey());
            // take removes at most the lent amount, and less if the bot used some up.
            if (bot != null) take(bot, Items.TNT, e.getValue());
        }
        for (String n : job.lentFlint) {
            ServerPlayer bot = server.getPlayerList().getPlayerByName(n);
            if (bot != null) take(bot, Items.FLINT_AND_STEEL, 1);
        }
        for (Map.Entry<String, Integer> e : job.lentBlocks.entrySet()) {
            ServerPlayer bot = server.getPlayerList().getPlayerByName(e.getKey());
            if (bot != null) take(bot, Items.COBBLESTONE, e.getValue());
        }
        // Cleared so a second handBack takes nothing more.
        job.lentTnt.clear();
        job.lentFlint.clear();
        job.lentBlocks.clear();
    }

    private static void take(ServerPlayer bot, Item item, int n) {
        Inventory inv = bot.getInventory();
        // Removes from the first matching slots until n items are taken or the inventory ends.
        for (int i = 0; i < inv.getContainerSize() && n > 0; i++) {
            ItemStack st = inv.getItem(i);
            if (!st.is(item)) continue;
            int k = Math.min(n, st.getCount());
            st.shrink(k);
            n -= k;
            if (st.isEmpty()) inv.setItem(i, ItemStack.EMPTY);
        }
    }

    private static int count(ServerPlayer bot, Item item) {
        Inventory inv = bot.getInventory();
        int n = 0;
        // Counts slots 0 to 35 only, the main inventory without armour and offhand.
        for (int i = 0; i < 36; i++) if (inv.getItem(i).is(item)) n += inv.getItem(i).getCount();
        return n;
    }

    private static boolean hold(ServerPlayer bot, Item item) {
        Inventory inv = bot.getInventory();
        for (int i = 0; i < 36; i++) {
            if (!inv.getItem(i).is(item)) continue;
            // Into the hotbar via moveToHotbarSafe.
            int slot = i < 9 ? i : InventoryUtils.moveToHotbarSafe(inv, i);
            if (slot < 0 || slot > 8 || !inv.getItem(slot).is(item)) return false;
            InventoryUtils.select(inv, slot);
            return true;
        }
        return false;
    }

    private static void lookAt(ServerPlayer bot, Vec3 at) {
        Vec3 eye = bot.getEyePosition();
        double dx = at.x - eye.x, dy = at.y - eye.y, dz = at.z - eye.z;
        // Yaw in Minecraft's convention, where 0 faces +z: a target straight east (dx 1, dz 0)
        // gives -90 degrees.
        bot.setYRot((float) Math.toDegrees(Math.atan2(-dx, dz)));
        // Pitch is negative when looking up, so a target above the eyes gets a negative value.
        bot.setXRot((float) -Math.toDegrees(Math.atan2(dy, Math.sqrt(dx * dx + dz * dz))));
        // The head turns with the body so the bot visibly faces its target.
        bot.yHeadRot = bot.getYRot();
    }
}
