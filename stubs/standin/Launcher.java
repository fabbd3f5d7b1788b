// Stand-in for the Paper server's start: prepares the server in a working folder, loads the plug-in
// named in plugin.yml, ticks 20 times a second and runs console lines until `stop`.
package standin;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.Connection;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;

import org.bukkit.plugin.java.JavaPlugin;

/**
 * Starts one plug-in in a working folder and drives it from console lines. The constructor
 * registers the host commands and enables the plug-in. main reads standard input on a daemon
 * thread into a queue. The main thread then runs the queued lines and ticks once per 50 ms, or
 * only counted steps while frozen, until stop.
 */
public final class Launcher {
    public final MinecraftServer server;
    public final JavaPlugin plugin;
    private final Consumer<String> out;
    volatile boolean frozen;
    volatile int steps;
    private boolean stopped;

    private Launcher(Path dir, Consumer<String> out) throws Exception {
        this.out = out;
        Files.createDirectories(dir.resolve("world"));
        server = new MinecraftServer(dir);
        server.output = out;
        HostCommands.register(this, server.getCommands().getDispatcher());
        String name = "plugin", main = null;
        try (InputStream in = Launcher.class.getClassLoader().getResourceAsStream("plugin.yml")) {
            if (in == null) throw new IllegalStateException("plugin.yml not found");
            // Reads plugin.yml line by line as key: value text rather than as YAML as Bukkit does,
            // so an indented or nested name or main key also sets the value, and the last match
            // wins.
            for (String line : new String(in.readAllBytes(), StandardCharsets.UTF_8).split("\n")) {
                String[] kv = line.split(":", 2);
                if (kv.length < 2) continue;
                String v = kv[1].trim().replace("'", "").replace("\"", "");
                if (kv[0].trim().equals("name")) name = v;
                if (kv[0].trim().equals("main")) main = v;
            }
        }
        plugin = (JavaPlugin) Class.forName(main).getDeclaredConstructor().newInstance();
        Path data = dir.resolve("plugins").resolve(name);
        Files.createDirectories(data);
        plugin.init(name, data.toFile());
        // Goes straight to onEnable. Bukkit calls onLoad first, which this stub never does.
        plugin.onEnable();
    }

    /** Prepares the server in {@code dir} and enables the plug-in, as the real start does. */
    public static Launcher start(Path dir, Consumer<String> out) throws Exception {
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        System.setProperty("org.slf4j.simpleLogger.showThreadName", "false");
        return new Launcher(dir, out);
    }

    public void tick(int n) {
        for (int i = 0; i < n && !stopped; i++) server.tickServer(() -> false);
    }

    public boolean stopped() { return stopped; }

    /** Disables the plug-in; the tick loop ends. */
    public void stop() {
        if (stopped) return;
        stopped = true;
        plugin.onDisable();
    }

    /** A person's game client connects as {@code name}, with op level 4. */
    public ServerPlayer join(String name) {
        ServerPlayer old = server.getPlayerList().getPlayerByName(name);
        if (old != null) return old;
        ServerLevel level = server.overworld();
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8)), name);
        ServerPlayer p = new ServerPlayer(server, level, profile, ClientInformation.createDefault());
        p.setPos(level.getSharedSpawnPos().getX() + 0.5, level.getSharedSpawnPos().getY(), level.getSharedSpawnPos().getZ() + 0.5);
        Connection c = new Connection(s -> out.accept(s.replaceAll("§.", "")));
        c.listening.addAll(plugin.getServer().getMessenger().getOutgoingChannels());
        c.payloads = (channel, bytes) -> c.deliver("[" + name + "] payload " + channel + " " + Client.decode(channel, bytes));
        server.getPlayerList().placeNewPlayer(c, p, CommonListenerCookie.createInitial(profile, false));
        return p;
    }

    /** Runs one console line: join, leave, what a player does, or a console command. */
    public void console(String line) {
        line = line.stripLeading();
        if (line.isBlank() || stopped) return;
        String[] w = line.split(" ", 2);
        if (w[0].equals("join") && w.length > 1) {
            join(w[1].trim());
        } else if (w[0].equals("leave") && w.length > 1) {
            ServerPlayer p = server.getPlayerList().getPlayerByName(w[1].trim());
            if (p == null) out.accept("No player named " + w[1].trim());
            else { p.connection.getConnection().disconnect(); server.getPlayerList().remove(p); }
        } else if (w[0].startsWith("@") && w.length > 1) {
            ServerPlayer p = server.getPlayerList().getPlayerByName(w[0].substring(1));
            if (p == null) out.accept("No player named " + w[0].substring(1));
            else playerAction(p, w[1].stripLeading());
        } else {
            server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), line.strip());
        }
    }

    /** What a person does in their game client; only a line typed for completion keeps its trailing spaces. */
    private void playerAction(ServerPlayer p, String action) {
        if (action.startsWith("complete ")) Client.complete(p, action.substring("complete ".length()));
        else if (action.startsWith("/")) server.getCommands().performPrefixedCommand(p.createCommandSourceStack(), action.strip());
        else if (!Client.act(plugin, p, action.strip().split(" +"))) out.accept("Unknown action: " + action.strip());
    }

    public static void main(String[] args) throws Exception {
        Launcher l = start(Path.of(System.getProperty("standin.dir", "run")), System.out::println);
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String s; (s = r.readLine()) != null; ) lines.add(s);
            } catch (Exception ignored) { }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        long next = System.nanoTime();
        while (!l.stopped) {
            for (String s; (s = lines.poll()) != null && !l.stopped; ) l.console(s);
            if (!l.frozen) l.tick(1);
            else if (l.steps > 0) { l.steps--; l.tick(1); }
            next += 50_000_000L;
            long wait = next - System.nanoTime();
            if (wait > 0) Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
            else next = System.nanoTime();
        }
        System.exit(0);
    }
}
