/*
 * The bot's combat brain, run once per bot tick after its orders. It picks the attack target (a
 * bodyguard's threat to its player; else the team balancer's assignment, else the target
 * BotManager holds, else the nearest one the team targets); with none it walks to its slot in its
 * follow formation, if it follows anyone. With a target it lets the escape and movement
 * controllers take the tick when they need it (cobweb first, then riptide in water, then
 * scaffolding up or across to an unreachable target), then runs the technique controllers every
 * tick (pearl catch, wind-charge mace combo, double pop, spear-mace swap), which own the bot while
 * one of them runs; otherwise walks to the target through the path follower, faces it, holds the
 * best hotbar weapon (the spear while closing in for a spear reach swap), lets the swap techniques
 * replace the plain hit, and swings when in reach and charged. It keeps one controller of each
 * kind for its bot and leaves the hotbar alone while one of them owns the bot.
 */
package tellarix.bot.ai;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import tellarix.EffectiveSettings;
import tellarix.bot.BotManager;
import tellarix.compat.McCompat;
import tellarix.fakeplayer.bot.BotPlayer;
import tellarix.fakeplayer.util.RayTrace;
import tellarix.march.Bodyguard;
import tellarix.settings.TechniqueConfig;
import tellarix.team.TeamManager;
import tellarix.util.InventoryUtils;

/** A bot's fighting. */
public final class CombatBrain {
    /** Beyond this a bot walks to its target; within it it stands and swings. */
    private static final double CLOSE = 2.5;
    /** Sprint while farther than this. */
    private static final double SPRINT = 4.0;

    private final BotPlayer bot;
    private final MinecraftServer server;
    private final CobwebEscapeController cobweb;
    private final RiptideSwim riptide;
    private final ScaffoldController scaffold;
    private final PearlCatchController pearlCatch;
    private final MaceController mace;
    private final DoublePop doublePop;
    private final SpearMaceSwap spearMaceSwap;
    private final SwapTechniques swaps;
    private int lastHurtStamp;

    public CombatBrain(BotPlayer bot) {
        this.bot = bot;
        this.server = bot.server;
        cobweb = new CobwebEscapeController(bot);
        riptide = new RiptideSwim(bot);
        scaffold = new ScaffoldController(bot, server);
        pearlCatch = new PearlCatchController(bot, server);
        mace = new MaceController(bot, server);
        doublePop = new DoublePop(bot, bot.getScoreboardName());
        spearMaceSwap = new SpearMaceSwap(bot, bot.getScoreboardName());
        swaps = new SwapTechniques(bot);
    }

    /** One tick of fighting. */
    public void tick() {
        if (CloseDebug.ON) noteHitsTaken();
        if (cobweb.tick()) {
            bot.getPathFollower().clear();
            return;
        }
        LivingEntity target = target();
        if (target == null) {
            riptide.stop();
            scaffold.reset();
            pearlCatch.reset();
            mace.reset();
            doublePop.reset();
            spearMaceSwap.reset();
            swaps.reset();
            Vec3 slot = BotManager.followSlot(server, bot);
            if (slot == null) bot.getPathFollower().stop();
            else {
                bot.getPathFollower().chase(slot);
                bot.actionPack.setSprinting(bot.position().distanceTo(slot) > SPRINT);
            }
            return;
        }
        EffectiveSettings es = EffectiveSettings.of(bot.getScoreboardName());
        double dist = bot.distanceTo(target);
        if (riptide.tick(target.position())) {
            bot.getPathFollower().clear();
            sample(dist, "riptide");
            return;
        }
        if (scaffold.tick(target, es.buildUp())) {
            bot.getPathFollower().clear();
            sample(dist, "scaffold");
            return;
        }
        if (techniques(target, dist, es.techniques())) {
            bot.getPathFollower().clear();
            sample(dist, "technique");
            return;
        }
        bot.actionPack.lookAt(target.getEyePosition().add(0, -0.4, 0));
        if (dist > CLOSE) bot.getPathFollower().chase(target.position());
        else bot.getPathFollower().stop();
        bot.actionPack.setSprinting(dist > SPRINT);
        if (!swaps.isExecuting()) selectWeapon(target, es);
        if (swaps.maybeSwapAttack(target, dist, es)) {
            sample(dist, "swap");
            return;
        }
        HitResult hit = dist <= es.attackRange() && bot.getAttackStrengthScale(0f) >= 0.9f
                ? RayTrace.rayTrace(bot, 1f, es.attackRange(), false) : null;
        // Swings only when the look ray meets the target, so a teammate in between is not hit.
        if (hit instanceof EntityHitResult eh && eh.getEntity() == target) {
            if (CloseDebug.ON) CloseDebug.click(bot, hit);
            bot.actionPack.attack(false);
            sample(dist, "swing");
        } else {
            sample(dist, dist > CLOSE ? "chase" : "wait");
        }
    }

    private void sample(double dist, String what) {
        if (CloseDebug.ON) CloseDebug.sample(bot.getScoreboardName(), dist, what);
    }

    /** Tallies a hit taken from a player since the last tick. */
    private void noteHitsTaken() {
        if (bot.getLastHurtByMobTimestamp() != lastHurtStamp && bot.getLastHurtByMob() instanceof ServerPlayer p) {
            CloseDebug.taken(bot.getScoreboardName(), CloseDebug.kind(p, 1f));
        }
        lastHurtStamp = bot.getLastHurtByMobTimestamp();
    }

    /**
     * The technique controllers, each every tick: the pearl catch and the mace combo (one at a
     * time: the other is ticked without a target, which only counts its cooldown down), then the
     * double pop and the spear-mace swap. True while one of them owns the bot.
     */
    private boolean techniques(LivingEntity target, double dist, TechniqueConfig t) {
        boolean dive = pearlCatch.tick(mace.isExecuting() ? null : target, dist);
        dive |= mace.tick(pearlCatch.isExecuting() ? null : target, dist);
        doublePop.tick(target, t.doublePop);
        spearMaceSwap.tick(target, t.spearMaceSwap);
        spearMaceSwap.claim(target, t.spearMaceSwap && !doublePop.active());
        return dive || pearlCatch.isExecuting() || mace.isExecuting() || doublePop.active() || spearMaceSwap.active();
    }

    /** Holds the hotbar weapon that hits hardest, or the spear the spear reach swap wants out. */
    private void selectWeapon(LivingEntity target, EffectiveSettings es) {
        Inventory inv = bot.getInventory();
        int best = swaps.spearReachSlot(target, es);
        if (best >= 0) {
            InventoryUtils.select(inv, best);
            return;
        }
        best = InventoryUtils.selected(inv);
        for (int i = 0; i < 9; i++) {
            if (inv.getItem(i).getItem().attackDamage > inv.getItem(best).getItem().attackDamage) best = i;
        }
        InventoryUtils.select(inv, best);
    }

    /** The player (or, for a bodyguard, the threat) this bot fights now, or null. */
    LivingEntity target() {
        String name = bot.getScoreboardName();
        if (Bodyguard.guarding(name) != null) return Bodyguard.threat(bot, server);
        TeamManager.BotTeam team = TeamManager.getTeamForBot(name);
        String want = team == null ? null : team.getBotTargetAssignments().get(name);
        if (want == null) want = BotManager.getAttackTarget(name);
        ServerPlayer held = want == null ? null : BotManager.resolvePlayerOrBotByName(server, want);
        if (fightable(held)) return held;
        if (team == null) return null;
        List<ServerPlayer> wanted = new ArrayList<>();
        EffectiveSettings es = EffectiveSettings.of(name);
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            if (p == bot || !fightable(p)) continue;
            if (es.ignoreCreative() && p.isCreative()) continue;
            boolean pick = switch (team.getMode()) {
                case SPECIFIC -> contains(team.getTargetNames(), p.getScoreboardName());
                case SPECIFIC_TEAMS -> {
                    TeamManager.BotTeam theirs = TeamManager.getTeamForMember(p.getScoreboardName());
                    yield theirs != null && contains(team.getTargetTeamNames(), theirs.getName())
                            && !contains(team.getAllies(), theirs.getName());
                }
                case NONE -> es.autoTarget() && !TeamManager.isAlliedWithBot(name, p.getScoreboardName())
                        && (McCompat.tags(p).contains("tellarix") ? es.targetBots() : es.targetPlayers());
            };
            if (pick) wanted.add(p);
        }
        ServerPlayer nearest = null;
        for (ServerPlayer p : wanted) if (nearest == null || bot.distanceToSqr(p) < bot.distanceToSqr(nearest)) nearest = p;
        return nearest;
    }

    private boolean fightable(ServerPlayer p) {
        return p != null && p != bot && p.isAlive() && !p.isSpectator() && p.level() == bot.level();
    }

    private static boolean contains(Iterable<String> names, String name) {
        for (String n : names) if (n.equalsIgnoreCase(name)) return true;
        return false;
    }
}
