/*
 * A fake player: a ServerPlayer that joins through a connection with no client, handled by
 * BotPlayerNetHandler, and is driven by its action pack. Its own tick (from the plug-in's per-tick
 * hook) leaves when told to, runs its orders and brain, then applies the action pack; the body
 * moves on the server's next tick. A bot that dies leaves the server.
 */
package tellarix.fakeplayer.bot;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.phys.Vec3;

import tellarix.TellaRix;
import tellarix.bot.ai.CombatBrain;
import tellarix.fakeplayer.FakePlayerSettings;
import tellarix.fakeplayer.bot.connection.BotPlayerNetHandler;
import tellarix.march.BoatConvoy;
import tellarix.march.GhastAirlift;
import tellarix.march.HorseRide;
import tellarix.march.TeamMarch;
import tellarix.march.GhastFlak;
import tellarix.march.TeamVolley;
import tellarix.march.TeamRaid;
import tellarix.march.DimensionTravel;
import tellarix.platform.Internals;

/** A bot player. */
public class BotPlayer extends ServerPlayer {
    public final BotPlayerActionPack actionPack = new BotPlayerActionPack(this);
    private final PathFollower pathFollower = new PathFollower(this);
    private final CombatBrain brain = new CombatBrain(this);
    /** True from the join until the bot's first tick: a kick then is ignored. */
    public boolean botJoining = true;
    private Component leaveReason;

    public BotPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(server, level, profile, ClientInformation.createDefault());
    }

    /** Joins a new bot named {@code name} at {@code at}, facing {@code yaw}. */
    public static BotPlayer spawn(MinecraftServer server, String name, ServerLevel level, Vec3 at, float yaw) {
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        BotPlayer bot = new BotPlayer(server, level, profile);
        Connection connection = new Connection(null);
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(profile, false);
        new BotPlayerNetHandler(server, connection, bot, cookie);
        bot.moveTo(at.x, at.y, at.z, yaw, 0);
        Internals.get().setLatency(bot, FakePlayerSettings.botPingToTicks);
        bot.addTag("tellarix");
        server.getPlayerList().placeNewPlayer(connection, bot, cookie);
        return bot;
    }

    public PathFollower getPathFollower() {
        return pathFollower;
    }

    /** Leaves the server on the bot's next tick. */
    public void leaveNextTick(Component reason) {
        leaveReason = reason;
    }

    /** The bot's own tick: leave if told to, then walk and act. */
    public void tickBot() {
        if (leaveReason != null) {
            TellaRix.LOGGER.info("[TellaRix] Bot '{}' left: {}", getScoreboardName(), leaveReason.getString());
            server.getPlayerList().remove(this);
            return;
        }
        if (!ordersTick()) brain.tick();
        pathFollower.tick();
        actionPack.onUpdate();
        botJoining = false;
    }

    /**
     * The team orders this bot follows; true when one of them drives the bot this tick. An order
     * that does not walk the bot this tick leaves no goal behind.
     */
    private boolean ordersTick() {
        if (TeamRaid.tick(this, server, pathFollower::chase)) return true;
        Vec3 goal = pathFollower.goal();
        Consumer<Vec3> chase = pathFollower::chase;
        // An order that drove the bot without walking it leaves no goal behind for the follower.
        if (HorseRide.tickBot(this, server, chase) || BoatConvoy.tickBot(this, server, chase)
                || GhastAirlift.tickBot(this, server, chase) || TeamMarch.tickBot(this, server, chase)
                || TeamVolley.tick(this, server, pathFollower::chase) || GhastFlak.tickBot(this, server)
                || DimensionTravel.tick(this, server, chase)) {
            if (pathFollower.goal() == goal) pathFollower.clear();
            return true;
        }
        return false;
    }

    /** A bot that dies leaves. */
    @Override
    public void die(DamageSource source) {
        server.getPlayerList().broadcastSystemMessage(Component.literal(getScoreboardName() + " died"), false);
        setHealth(0);
        server.getPlayerList().remove(this);
    }
}
