/*
 * Runs the tier lab: one recorded duel at a time between a consenting player and a bot, in the
 * arena of the world's layout file (TierLabArena). `start` places both at their spots, powers the
 * start block with a redstone block and sets the bot on the player. Every tick samples both
 * fighters and records each hit between them, learnt from a change of the victim's last-hurt
 * stamp. The duel ends when one of them dies, leaves the server or leaves the box: the track and
 * the stats go beside the layout file, both fighters go back to the lobby (a dead one once it
 * respawns) and the player is told.
 */
package tellarix.tierlab;

import com.google.gson.JsonObject;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

import tellarix.TellaRix;
import tellarix.bot.BotManager;
import tellarix.i18n.VexText;

/** The tier lab's duel runner and its two commands. */
public final class TierLab {
    private TierLab() {}

    /** The running duel: fighters 0 (the player) and 1 (the bot), with what was seen last tick. */
    private static final class Duel {
        final MinecraftServer server;
        final ServerLevel level;
        final TierLabArena arena;
        final ServerPlayer[] fighters;
        final TierLabRecorder rec = new TierLabRecorder();
        final int[] stamp = new int[2];
        final float[] hp = new float[2];
        final boolean[] critReady = new boolean[2];
        int ticks;

        Duel(MinecraftServer server, TierLabArena arena, ServerPlayer player, ServerPlayer bot) {
            this.server = server;
            this.level = server.overworld();
            this.arena = arena;
            this.fighters = new ServerPlayer[]{player, bot};
            see();
        }

        /** Keeps each fighter's last-hurt stamp, health and crit readiness for the next tick. */
        void see() {
            for (int s = 0; s < 2; s++) {
                ServerPlayer p = fighters[s];
                stamp[s] = p.getLastHurtByMobTimestamp();
                hp[s] = p.getHealth() + p.getAbsorptionAmount();
                // The game's crit rule: falling, charged, not sprinting, in water or riding.
                critReady[s] = p.fallDistance > 0 && !p.onGround() && !p.isInWater() && !p.isPassenger()
                        && !p.isSprinting() && p.getAttackStrengthScale(0.5f) > 0.9f;
            }
        }
    }

    private static Duel duel;
    /** Fighters who died in a duel, by id, with the arena whose lobby they go to once they respawn. */
    private static final Map<UUID, TierLabArena> FALLEN = new HashMap<>();

    /** The layout and consent file in the world folder. */
    static Path worldFile(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve("tierlab.json");
    }

    /** True while a duel runs on this server. */
    public static boolean active(MinecraftServer server) {
        return duel != null && duel.server == server;
    }

    /** A double pop by the duel's bot. */
    public static void onDoublePop(String bot, boolean spearLanded) {
        if (duel != null && duel.fighters[1].getScoreboardName().equals(bot)) duel.rec.doublePop(spearLanded);
    }

    /** A spear-mace swap by the duel's bot. */
    public static void onSpearMaceSwap(String bot) {
        if (duel != null && duel.fighters[1].getScoreboardName().equals(bot)) duel.rec.spearMaceSwap();
    }

    /** `tierlab consent`: the player agrees to have duels recorded. */
    public static int consent(CommandSourceStack src) throws CommandSyntaxException {
        if (!TierLabArena.consent(src.getServer(), src.getPlayerOrException().getUUID())) {
            src.sendFailure(VexText.literal("Could not read " + worldFile(src.getServer()) + "; consent not recorded."));
            return 0;
        }
        src.sendSuccess(() -> VexText.literal("§aTier lab consent recorded: your duels will be recorded."), false);
        return 1;
    }

    /** `tierlab start <bot> [arena]`: a duel against the bot, at the named arena's spots if it has them. */
    public static int start(CommandSourceStack src, String botName, String arenaName) throws CommandSyntaxException {
        MinecraftServer server = src.getServer();
        ServerPlayer player = src.getPlayerOrException();
        ServerPlayer bot = BotManager.resolveTrackedBotPlayer(server, botName);
        TierLabArena layout = TierLabArena.load(server);
        String why = !TierLabArena.consented(server, player.getUUID()) ? "Give consent first: /tellarix tierlab consent."
                : layout == null ? "No tier lab layout (lobby, player, bot) in " + worldFile(server) + "."
                : bot == null ? botName + " is not a bot."
                : duel != null ? "A tier lab duel is already running." : null;
        if (why != null) {
            src.sendFailure(VexText.literal(why));
            return 0;
        }
        TierLabArena a = layout.in(arenaName);
        ServerLevel level = server.overworld();
        place(level, player, a.player(), a.playerYaw());
        place(level, bot, a.bot(), a.botYaw());
        if (a.start() != null) level.setBlock(a.start(), Blocks.REDSTONE_BLOCK.defaultBlockState(), 3);
        duel = new Duel(server, a, player, bot);
        BotManager.setAttackTarget(bot.getScoreboardName(), player.getScoreboardName());
        String where = a == layout ? "the main arena" : "arena " + arenaName;
        src.sendSuccess(() -> VexText.literal("§aTier lab duel against " + bot.getScoreboardName() + " in " + where + ": fight!"), false);
        return 1;
    }

    private static void place(ServerLevel level, ServerPlayer p, Vec3 at, float yaw) {
        p.teleportTo(level, at.x, at.y, at.z, Set.of(), yaw, 0, true);
    }

    /** Per tick: samples both fighters, records the hits between them, ends the duel when one is out. */
    public static void tick(MinecraftServer server) {
        FALLEN.entrySet().removeIf(e -> {
            ServerPlayer p = server.getPlayerList().getPlayer(e.getKey());
            if (p != null && p.isAlive()) place(server.overworld(), p, e.getValue().lobby(), e.getValue().lobbyYaw());
            return p == null || p.isAlive();
        });
        Duel d = duel;
        if (d == null) return;
        d.rec.sample(d.fighters[0], d.fighters[1]);
        d.ticks++;
        for (int s = 0; s < 2; s++) {
            ServerPlayer attacker = d.fighters[s], victim = d.fighters[1 - s];
            if (victim.getLastHurtByMobTimestamp() == d.stamp[1 - s] || victim.getLastHurtByMob() != attacker) continue;
            float dmg = Math.max(0, d.hp[1 - s] - victim.getHealth() - victim.getAbsorptionAmount());
            d.rec.hit(d.ticks, s == 0, dmg, d.critReady[s], victim.isBlocking());
        }
        d.see();
        if (out(d, d.fighters[1])) end(d, "player");
        else if (out(d, d.fighters[0])) end(d, "bot");
    }

    /** Dead, gone from the server, in another level or outside the arena's box. */
    private static boolean out(Duel d, ServerPlayer p) {
        return !p.isAlive() || d.server.getPlayerList().getPlayer(p.getUUID()) != p || p.level() != d.level
                || d.arena.box() != null && !d.arena.inAnyBox(p.blockPosition());
    }

    private static void end(Duel d, String winner) {
        duel = null;
        ServerPlayer player = d.fighters[0], bot = d.fighters[1];
        BotManager.setAttackTarget(bot.getScoreboardName(), null);
        if (d.arena.start() != null) d.level.setBlock(d.arena.start(), Blocks.AIR.defaultBlockState(), 3);
        JsonObject stats = d.rec.stats(winner);
        Path dir = worldFile(d.server).getParent();
        String base = "tierlab-" + player.getScoreboardName() + "-" + bot.getScoreboardName() + "-" + System.currentTimeMillis();
        try {
            Files.writeString(dir.resolve(base + ".txt"), d.rec.track(), StandardCharsets.UTF_8);
            Files.writeString(dir.resolve(base + ".json"), stats.toString(), StandardCharsets.UTF_8);
        } catch (Exception e) {
            TellaRix.LOGGER.warn("[TellaRix] Could not write the tier lab record {}: {}", base, e.toString());
        }
        for (ServerPlayer p : List.of(player, bot)) {
            if (p.isAlive()) place(d.level, p, d.arena.lobby(), d.arena.lobbyYaw());
            else FALLEN.put(p.getUUID(), d.arena);
        }
        JsonObject ps = stats.getAsJsonObject("player"), bs = stats.getAsJsonObject("bot");
        player.sendSystemMessage(VexText.literal("§6Tier lab: " + (winner.equals("player") ? player : bot).getScoreboardName()
                + " won after " + d.ticks + " ticks. Hits " + ps.get("hits") + "-" + bs.get("hits") + ", damage "
                + ps.get("damage") + "-" + bs.get("damage") + ". Saved " + base + ".json and .txt."));
    }

    /** Drops a running duel (on disable). */
    public static void clear() {
        duel = null;
        FALLEN.clear();
    }
}
