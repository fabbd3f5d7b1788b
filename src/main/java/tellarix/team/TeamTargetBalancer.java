/*
 * Assigns each live bot of a team to one of several target players and stores the result through
 * the team's target assignments. rebalance collects live bots and finds the dimension holding most
 * of them. It resolves targets there by the team's mode: named players, members of target teams,
 * or automatic selection. It then keeps existing pins, places unpinned bots strongest first, evens
 * head counts and swaps pairs to narrow power gaps. LAST_MOVED and AUTO_SPLIT are static maps
 * shared across calls, and every public entry point is synchronized on the class, so both are read
 * and written under one lock.
 */
package tellarix.team;

import static tellarix.team.TeamManager.allTeams;
import static tellarix.team.TeamManager.get;
import static tellarix.team.TeamManager.getTeamForMember;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;

import tellarix.EffectiveSettings;
import tellarix.TellaRix;
import tellarix.bot.BotManager;
import tellarix.team.TeamManager.BotTeam;
import tellarix.team.TeamManager.TargetMode;

/**
 * Splits a team's bots across several targets in the bots' most common dimension, keeping the
 * sides even in head count and, through a few swaps per pass, close in combat power. Bots that
 * were moved recently are left out of power swaps for a short cooldown.
 */
public final class TeamTargetBalancer {
    /**
     * Bots moved within this many milliseconds are skipped by the power-swap phase; older entries
     * are what pruning removes once the map grows large.
     */
    private static final long MOVE_COOLDOWN_MS = 10_000L;
    /**
     * Share of average side power. Power swaps start only when the strongest-to-weakest gap
     * reaches it, and placeSide switches to the weakest side when the nearest side leads by more
     * than it.
     */
    private static final double GEAR_GAP = 0.15;
    private static final int MAX_SWAPS_PER_PASS = 2;
    /**
     * Scales distances so proximity only tips near-ties in power; for example, 20 extra blocks of
     * travel cost the same as 1.0 power.
     */
    private static final double TRAVEL_WEIGHT = 0.05;

    /**
     * Lower-cased bot name to the time in milliseconds of its last move by the count-evening or
     * swap phases.
     */
    private static final Map<String, Long> LAST_MOVED = new HashMap<>();

    /**
     * Lower-cased team name to the lower-cased target names of its last automatic split. Each
     * rebalance removes the entry first and rewrites it only when a NONE-mode split succeeds.
     */
    private static final Map<String, Set<String>> AUTO_SPLIT = new HashMap<>();

    private TeamTargetBalancer() {
    }

    /**
     * Returns the auto-target setting of the first bot name the team yields; a team with no bots
     * gives false.
     */
    private static boolean autoOn(TeamManager.BotTeam team) {
        for (String n : team.getBotNames()) {
            return EffectiveSettings.of(n).autoTarget();
        }
        return false;
    }

    /**
     * Unlike tick, this rebalances every team whatever its mode.
     */
    public static synchronized void rebalanceAll(MinecraftServer server) {
        for (BotTeam team : allTeams()) {
            rebalance(server, team.getName());
        }
    }

    /**
     * Also rebalances teams that still hold assignments while not in a splitting mode; resolving
     * then finds no targets, so rebalance clears them.
     */
    public static synchronized void tick(MinecraftServer server) {
        for (BotTeam team : allTeams()) {
            boolean splits = team.getMode() == TargetMode.SPECIFIC
                    || team.getMode() == TargetMode.SPECIFIC_TEAMS
                    || (team.getMode() == TargetMode.NONE && autoOn(team));
            if (!splits && team.getBotTargetAssignments().isEmpty()) {
                continue;
            }
            rebalance(server, team.getName());
        }
        // Drops auto-split entries whose team name no longer resolves.
        if (!AUTO_SPLIT.isEmpty()) {
            AUTO_SPLIT.keySet().removeIf(k -> get(k) == null);
        }
    }

    public static synchronized void rebalance(MinecraftServer server, String teamName) {
        BotTeam team = get(teamName);
        if (team == null) {
            return;
        }
        // Removed before any early return below, so a failed pass never leaves an old auto split
        // visible to isSplitTarget.
        AUTO_SPLIT.remove(team.getName().toLowerCase(Locale.ROOT));
        List<ServerPlayer> live = new ArrayList<>();
        for (String botName : team.getBotNames()) {
            ServerPlayer bot = BotManager.resolveTrackedBotPlayer(server, botName);
            if (bot != null && bot.isAlive() && !bot.isSpectator()) {
                live.add(bot);
            }
        }
        if (live.isEmpty()) {
            team.clearTargetAssignments();
            return;
        }

        Map<Level, Integer> perLevel = new HashMap<>();
        for (ServerPlayer b : live) {
            perLevel.merge(b.level(), 1, Integer::sum);
        }
        // All balancing happens in this dimension only; bots and targets elsewhere are ignored for
        // this pass.
        Level home = Collections.max(perLevel.entrySet(), Map.Entry.comparingByValue()).getKey();

        List<ServerPlayer> targetPlayers = new ArrayList<>();
        List<ServerPlayer> resolved;
        if (team.getMode() == TargetMode.NONE) {

            // Automatic mode takes its settings from the first live bot.
            tellarix.EffectiveSettings es = tellarix.EffectiveSettings.of(live.get(0).getScoreboardName());
            if (!es.autoTarget()) {
                team.clearTargetAssignments();
                return;
            }
            resolved = autoTargetPlayers(server, team, es);
        } else {
            resolved = resolveTargetPlayers(server, team);
        }
        for (ServerPlayer t : resolved) {
            if (t.level() == home) {
                targetPlayers.add(t);
            }
        }
        // A split needs at least two targets in the home dimension; with fewer, every assignment
        // is dropped.
        if (targetPlayers.size() < 2) {
            team.clearTargetAssignments();
            return;
        }
        List<String> targets = new ArrayList<>();
        for (ServerPlayer t : targetPlayers) {
            targets.add(t.getName().getString());
        }

        List<ScoredBot> bots = new ArrayList<>();
        for (ServerPlayer b : live) {
            if (b.level() != home) {
                continue;
            }
            // dist[i] is the distance to targets.get(i), because targets was built from
            // targetPlayers in the same order.
            double[] dist = new double[targetPlayers.size()];
            for (int i = 0; i < dist.length; i++) {
                dist[i] = b.distanceTo(targetPlayers.get(i));
            }
            bots.add(new ScoredBot(b.getScoreboardName(), BotCombatScoring.score(b), dist));
        }
        if (bots.size() < 2) {
            team.clearTargetAssignments();
            return;
        }

        int n = targets.size();
        Map<String, Integer> sideOf = new HashMap<>();
        // Old assignments act as pins: a bot keeps its side when its old target name matches a
        // current target, ignoring case.
        java.util.Map<String, String> old = team.getBotTargetAssignments();
        java.util.List<ScoredBot> unplaced = new java.util.ArrayList<>();
        for (ScoredBot sb : bots) {
            int side = indexOfTarget(targets, pinOf(old, sb.name));
            if (side >= 0) {
                sideOf.put(sb.name, side);
            } else {
                unplaced.add(sb);
            }
        }
        int[] count = new int[n];
        double[] power = new double[n];
        for (ScoredBot sb : bots) {
            Integer s = sideOf.get(sb.name);
            if (s != null) {
                count[s]++;
                power[s] += sb.power;
            }
        }
        // Strongest unplaced bots are placed first, so heavy bots spread across sides before
        // lighter ones fill in.
        unplaced.sort((a, b) -> Double.compare(b.power, a.power));
        for (ScoredBot sb : unplaced) {
            int s = placeSide(sb, count, power);
            sideOf.put(sb.name, s);
            count[s]++;
            power[s] += sb.power;
        }

        long now = System.currentTimeMillis();
        // Each step moves one bot from the fullest to the emptiest side until counts differ by at
        // most one; the guard caps steps at the bot count. Counts [5,1] become [4,2], then [3,3],
        // and the loop stops.
        for (int guard = 0; guard < bots.size(); guard++) {
            int big = 0;
            int small = 0;
            for (int i = 1; i < n; i++) {
                if (count[i] > count[big]) {
                    big = i;
                }
                if (count[i] < count[small]) {
                    small = i;
                }
            }
            if (count[big] - count[small] <= 1) {
                break;
            }
            // Moving a bot worth exactly half the power gap equalizes the two sides; sides of 30
            // and 10 give want 10.
            double want = (power[big] - power[small]) / 2.0;
            ScoredBot pick = null;
            double pickScore = Double.MAX_VALUE;
            for (ScoredBot sb : bots) {
                if (sideOf.get(sb.name) != big) {
                    continue;
                }
                // The best pick is the bot whose power is closest to want, with a small penalty
                // for its distance to the new side's target.
                double score = Math.abs(sb.power - want) + TRAVEL_WEIGHT * sb.dist[small];
                if (score < pickScore) {
                    pickScore = score;
                    pick = sb;
                }
            }
            if (pick == null) {
                break;
            }
            sideOf.put(pick.name, small);
            count[big]--;
            count[small]++;
            power[big] -= pick.power;
            power[small] += pick.power;
            // Stamped so the swap phase, in this and later passes within the cooldown, leaves this
            // bot alone.
            LAST_MOVED.put(pick.name.toLowerCase(Locale.ROOT), now);
        }

        // Each swap exchanges one bot from the strongest side with one from the weakest, so head
        // counts stay as evened above.
        for (int swaps = 0; swaps < MAX_SWAPS_PER_PASS; swaps++) {
            int strong = 0;
            int weak = 0;
            for (int i = 1; i < n; i++) {
                if (power[i] > power[strong]) {
                    strong = i;
                }
                if (power[i] < power[weak]) {
                    weak = i;
                }
            }
            double gap = power[strong] - power[weak];
            double avg = 0.0;
            for (double p : power) {
                avg += p;
            }
            avg /= n;
            // strong equals weak only when all sides have the same power. With an average of 20,
            // the gap must reach 3 before any swap is tried.
            if (strong == weak || avg <= 0 || gap < GEAR_GAP * avg) {
                break;
            }
            ScoredBot bestA = null;
            ScoredBot bestB = null;
            double bestGap = gap;
            for (ScoredBot a : bots) {
                if (sideOf.get(a.name) != strong || recentlyMoved(a.name, now)) {
                    continue;
                }
                for (ScoredBot b : bots) {
                    if (sideOf.get(b.name) != weak || recentlyMoved(b.name, now)) {
                        continue;
                    }
                    // Swapping moves d power each way, so the gap changes by 2d. With gap 10, a=12
                    // and b=8, d is 4 and the new gap is 2.
                    double d = a.power - b.power;
                    if (d <= 0) {
                        continue;
                    }
                    double newGap = Math.abs(gap - 2.0 * d);
                    // Extra distance both bots would walk after the swap compared with before; it
                    // is only penalized when positive, so a shorter trip earns no bonus.
                    double travel = a.dist[weak] + b.dist[strong] - (a.dist[strong] + b.dist[weak]);
                    double score = newGap + TRAVEL_WEIGHT * Math.max(0.0, travel);
                    // A swap must cut the gap by more than a quarter, and its travel-weighted
                    // score must beat the current gap, since bestGap starts at gap.
                    if (newGap < gap * 0.75 && score < bestGap) {
                        bestGap = score;
                        bestA = a;
                        bestB = b;
                    }
                }
            }
            if (bestA == null) {
                break;
            }
            sideOf.put(bestA.name, weak);
            sideOf.put(bestB.name, strong);
            power[strong] += bestB.power - bestA.power;
            power[weak] += bestA.power - bestB.power;
            LAST_MOVED.put(bestA.name.toLowerCase(Locale.ROOT), now);
            LAST_MOVED.put(bestB.name.toLowerCase(Locale.ROOT), now);
        }

        // Assignments are rebuilt from scratch; bots outside the home dimension end up with none.
        team.clearTargetAssignments();
        for (ScoredBot sb : bots) {
            team.setTargetAssignment(sb.name, targets.get(sideOf.get(sb.name)));
        }
        if (team.getMode() == TargetMode.NONE) {
            Set<String> names = new HashSet<>();
            for (String t : targets) {
                names.add(t.toLowerCase(Locale.ROOT));
            }
            AUTO_SPLIT.put(team.getName().toLowerCase(Locale.ROOT), names);
            // Debug summary, enabled only by a JVM system property, reporting how many targets got
            // bots and the largest group.
            if (Boolean.getBoolean("tellarix.airliftdebug")) {
                java.util.Map<String, Integer> per = new java.util.HashMap<>();
                for (ScoredBot sb : bots) {
                    per.merge(targets.get(sideOf.get(sb.name)), 1, Integer::sum);
                }
                TellaRix.LOGGER.info("[TellaRix] [SplitDBG] {}: {} bots over {} targets, {} targeted, most on one {}",
                        team.getName(), bots.size(), n, per.size(), java.util.Collections.max(per.values()));
            }
        }
        // Pruning runs only after the map passes 4096 entries and drops entries whose cooldown has
        // expired.
        if (LAST_MOVED.size() > 4096) {
            LAST_MOVED.values().removeIf(time -> now - time > MOVE_COOLDOWN_MS);
        }
    }

    /**
     * SPECIFIC_TEAMS scans live players, NONE reads the remembered auto split, and other modes
     * resolve targets afresh. The answer is true only when the name is among at least two targets.
     */
    public static synchronized boolean isSplitTarget(MinecraftServer server, BotTeam team, String name) {
        if (team == null || name == null) {
            return false;
        }
        if (team.getMode() == TargetMode.SPECIFIC_TEAMS) {

            return isSplitTeamTarget(server, team, name);
        }
        if (team.getMode() == TargetMode.NONE) {
            Set<String> auto = AUTO_SPLIT.get(team.getName().toLowerCase(Locale.ROOT));
            return auto != null && auto.contains(name.toLowerCase(Locale.ROOT));
        }
        // Unlike rebalance, this path does not restrict targets to the bots' home dimension.
        List<String> targets = resolveTargets(server, team);
        return targets.size() >= 2 && indexOfTarget(targets, name) >= 0;
    }

    /**
     * Returns true once the named player and at least one other qualifying player have been
     * counted. lastTeam caches the wanted-and-not-allied check for consecutive players on the same
     * team.
     */
    private static boolean isSplitTeamTarget(MinecraftServer server, BotTeam team, String name) {
        Set<String> wanted = new HashSet<>();
        for (String t : team.getTargetTeamNames()) {
            wanted.add(t.toLowerCase(Locale.ROOT));
        }
        Set<String> allies = new HashSet<>();
        for (String a : team.getAllies()) {
            allies.add(a.toLowerCase(Locale.ROOT));
        }
        BotTeam lastTeam = null;
        boolean lastWanted = false;
        int count = 0;
        boolean named = false;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // named keeps the target player from matching twice if two players share the name
            // ignoring case.
            boolean nameHit = !named && p.getScoreboardName().equalsIgnoreCase(name);

            // Once two targets are counted, only the named player still matters.
            if (count >= 2 && !nameHit) {
                continue;
            }
            BotTeam theirs = getTeamForMember(p.getScoreboardName());
            if (theirs == null || theirs == team) {
                continue;
            }
            if (theirs != lastTeam) {
                String key = theirs.getName().toLowerCase(Locale.ROOT);
                lastWanted = wanted.contains(key) && !allies.contains(key);
                lastTeam = theirs;
            }
            if (!lastWanted || !p.isAlive() || p.isSpectator() || (team.ignoreCreative && p.isCreative())) {
                continue;
            }
            count++;
            if (nameHit) {
                named = true;
            }
            if (named && count >= 2) {
                return true;
            }
        }
        return false;
    }

    private static List<String> resolveTargets(MinecraftServer server, BotTeam team) {
        List<String> out = new ArrayList<>();
        for (ServerPlayer p : resolveTargetPlayers(server, team)) {
            out.add(p.getName().getString());
        }
        return out;
    }

    /**
     * Sorted by display name, so a given set of targets always maps to the same side indices.
     */
    private static List<ServerPlayer> resolveTargetPlayers(MinecraftServer server, BotTeam team) {
        List<ServerPlayer> out = new ArrayList<>();
        if (team.getMode() == TargetMode.SPECIFIC) {
            for (String name : team.getTargetNames()) {
                // A non-bot player of that name is preferred; a tracked bot is used only when none
                // exists.
                ServerPlayer p = BotManager.resolveNonBotPlayerByName(server, name);
                if (p == null) {
                    p = BotManager.resolveTrackedBotPlayer(server, name);
                }
                addIfLive(out, p, team.ignoreCreative);
            }
        } else if (team.getMode() == TargetMode.SPECIFIC_TEAMS) {
            Set<String> wanted = new HashSet<>();
            for (String t : team.getTargetTeamNames()) {
                wanted.add(t.toLowerCase(Locale.ROOT));
            }
            Set<String> allies = new HashSet<>();
            for (String a : team.getAllies()) {
                allies.add(a.toLowerCase(Locale.ROOT));
            }
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                BotTeam theirs = getTeamForMember(p.getScoreboardName());
                if (theirs == null || theirs == team) {
                    continue;
                }
                String key = theirs.getName().toLowerCase(Locale.ROOT);
                if (wanted.contains(key) && !allies.contains(key)) {
                    addIfLive(out, p, team.ignoreCreative);
                }
            }
        }
        out.sort(Comparator.comparing(player -> player.getName().getString()));
        return out;
    }

    private static List<ServerPlayer> autoTargetPlayers(MinecraftServer server, BotTeam team,
            tellarix.EffectiveSettings es) {
        List<ServerPlayer> out = new ArrayList<>();
        // With both players and bots disabled, automatic mode has nothing to target.
        if (!es.targetPlayers() && !es.targetBots()) {
            return out;
        }
        Set<String> allies = new HashSet<>();
        for (String a : team.getAllies()) {
            allies.add(a.toLowerCase(Locale.ROOT));
        }
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (!p.isAlive() || p.isSpectator() || (es.ignoreCreative() && p.isCreative())) {
                continue;
            }
            // A player counts as a bot when its tags contain "tellarix", which decides which setting
            // governs it.
            boolean isBot = tellarix.compat.McCompat.tags(p).contains("tellarix");
            if (isBot ? !es.targetBots() : !es.targetPlayers()) {
                continue;
            }
            BotTeam theirs = getTeamForMember(p.getScoreboardName());
            // Own-team and allied-team players are excluded; players without a team remain
            // candidates.
            if ((theirs != null && theirs.getName().equals(team.getName()))
                    || (theirs != null && allies.contains(theirs.getName().toLowerCase(Locale.ROOT)))) {
                continue;
            }
            out.add(p);
        }
        out.sort(Comparator.comparing(player -> player.getName().getString()));
        return out;
    }

    /**
     * Skips null, dead and spectating players, plus creative ones when asked, and adds each player
     * at most once.
     */
    private static void addIfLive(List<ServerPlayer> out, ServerPlayer p, boolean ignoreCreative) {
        if (p == null || !p.isAlive() || p.isSpectator()) {
            return;
        }
        if (ignoreCreative && p.isCreative()) {
            return;
        }
        if (!out.contains(p)) {
            out.add(p);
        }
    }

    /**
     * Linear search so the pin lookup ignores case in the bot name; it returns null when there is
     * no pin.
     */
    private static String pinOf(java.util.Map<String, String> pins, String botName) {
        for (Map.Entry<String, String> e : pins.entrySet()) {
            if (e.getKey() != null && e.getKey().equalsIgnoreCase(botName)) {
                return e.getValue();
            }
        }
        return null;
    }

    /**
     * Among sides with the fewest bots, this weighs the nearest side against the weakest one. With
     * powers [30,10], equal counts and an average of 20, the threshold is 3. If side 0 is nearest,
     * 30-10=20 exceeds 3, so weak side 1 is chosen.
     */
    private static int placeSide(ScoredBot sb, int[] count, double[] power) {
        int min = Integer.MAX_VALUE;
        for (int c : count) {
            min = Math.min(min, c);
        }
        int nearest = -1;
        int weakest = -1;
        double avg = 0.0;
        for (double p : power) {
            avg += p;
        }
        avg /= power.length;
        for (int i = 0; i < count.length; i++) {
            if (count[i] != min) {
                continue;
            }
            if (nearest < 0 || sb.dist[i] < sb.dist[nearest]) {
                nearest = i;
            }
            // The tolerance keeps the earlier index when powers are equal within 1e-6.
            if (weakest < 0 || power[i] < power[weakest] - 1.0e-6) {
                weakest = i;
            }
        }
        // The floor of 1.0 keeps the threshold positive when total power is zero.
        return power[nearest] - power[weakest] > GEAR_GAP * Math.max(avg, 1.0) ? weakest : nearest;
    }

    /**
     * Compares against the stamp in LAST_MOVED; a bot with no stamp is never considered recently
     * moved.
     */
    private static boolean recentlyMoved(String botName, long now) {
        Long t = LAST_MOVED.get(botName.toLowerCase(Locale.ROOT));
        return t != null && now - t < MOVE_COOLDOWN_MS;
    }

    /**
     * Case-insensitive position of the pinned name in targets, or -1 when the pin is null or no
     * longer a target.
     */
    private static int indexOfTarget(List<String> targets, String pinned) {
        if (pinned == null) {
            return -1;
        }
        for (int i = 0; i < targets.size(); i++) {
            if (targets.get(i).equalsIgnoreCase(pinned)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * power comes from BotCombatScoring.score, and dist holds one distance per target in targets
     * order.
     */
    private record ScoredBot(String name, double power, double[] dist) {
    }
}
