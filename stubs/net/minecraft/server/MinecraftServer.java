// Stand-in for Minecraft's MinecraftServer: three flat levels, the player list, the command
// dispatcher and the tick loop. The launcher (standin.Launcher) drives it.
package net.minecraft.server;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSource;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.players.PlayerList;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.phys.Vec3;

public class MinecraftServer implements CommandSource {
    private static MinecraftServer instance;
    private final Path folder;
    private final Map<ResourceKey<Level>, ServerLevel> levels = new LinkedHashMap<>();
    private final PlayerList playerList = new PlayerList(this);
    private final Commands commands = new Commands();
    private final List<Runnable> tickables = new ArrayList<>();
    private int tickCount;
    /** Where console lines go: the launcher's printer. */
    public Consumer<String> output = System.out::println;

    private final net.minecraft.core.RegistryAccess registryAccess = new net.minecraft.core.RegistryAccess();

    public MinecraftServer(Path folder) {
        this.folder = folder;
        // Reading each static field forces its class to initialize, which registers its constants;
        // Minecraft fills these registries in its bootstrap before any server is built.
        net.minecraft.world.item.Items.AIR.getClass();
        net.minecraft.world.level.block.Blocks.AIR.getClass();
        net.minecraft.world.entity.EntityType.PLAYER.getClass();
        instance = this;
        // Exactly three levels, one per vanilla dimension; Minecraft also loads any dimension a
        // data pack defines.
        for (ResourceKey<Level> key : List.of(Level.OVERWORLD, Level.NETHER, Level.END)) levels.put(key, new ServerLevel(this, key));
    }

    /** The running server, as Paper offers it. */
    public static MinecraftServer getServer() { return instance; }

    public ServerLevel overworld() { return levels.get(Level.OVERWORLD); }

    public ServerLevel getLevel(ResourceKey<Level> key) { return levels.get(key); }

    public Iterable<ServerLevel> getAllLevels() { return levels.values(); }

    public net.minecraft.core.RegistryAccess registryAccess() { return registryAccess; }

    public PlayerList getPlayerList() { return playerList; }

    public Commands getCommands() { return commands; }

    public int getTickCount() { return tickCount; }

    public void addTickable(Runnable tickable) { tickables.add(tickable); }

    /** One server tick: levels, then the players' connections, then the registered tickables. */
    public void tickServer(BooleanSupplier hasTimeLeft) {
        tickCount++;
        for (ServerLevel level : levels.values()) level.tick(hasTimeLeft);
        playerList.tick();
        for (Runnable r : List.copyOf(tickables)) r.run();
    }

    public Path getWorldPath(LevelResource resource) { return folder.resolve("world").resolve(resource.id()); }

    public CommandSourceStack createCommandSourceStack() {
        ServerLevel o = overworld();
        return new CommandSourceStack(this, Vec3.atLowerCornerOf(o.getSharedSpawnPos()), 0, 0, o, 4, "Server", Component.literal("Server"), this, null);
    }

    /** Console output; formatting codes are dropped, as a terminal shows them. */
    @Override
    public void sendSystemMessage(Component message) { output.accept(message.getString().replaceAll("§.", "")); }
}
