/*
 * Starts a Launcher server in a test folder, collecting each line it prints into out and
 * everything written to System.out into a buffer for log(). Tests send console lines with run and
 * check with last, player and log; restart stops and starts again in the same folder, and close
 * stops the server and gives System.out back.
 */
package tellarix;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import standin.Launcher;

/** Starts the stand-in server in a folder and loads the plug-in as the launcher does. */
public final class Harness implements AutoCloseable {
    public final Path dir;
    public Launcher launcher;
    public final List<String> out = new ArrayList<>();
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private final PrintStream stdout = System.out;

    public Harness(Path dir) throws Exception {
        this.dir = dir;
        System.setOut(new PrintStream(log, true, StandardCharsets.UTF_8));
        start();
    }

    public void start() throws Exception {
        // The launcher field is replaced, so player() and tests reach the new server; out keeps
        // growing across restarts.
        launcher = Launcher.start(dir, out::add);
    }

    /** Runs console lines; returns what they printed. */
    public String run(String... lines) {
        // Only lines added after this index are returned: with 10 lines already in out and 3
        // printed now, the result joins entries 10 to 12.
        int from = out.size();
        for (String line : lines) launcher.console(line);
        return String.join("\n", out.subList(from, out.size()));
    }

    /** The last line printed that contains {@code part}, or "". */
    public String last(String part) {
        // Searching from the end finds the most recent match.
        for (int i = out.size() - 1; i >= 0; i--) if (out.get(i).contains(part)) return out.get(i);
        return "";
    }

    public net.minecraft.server.level.ServerPlayer player(String name) {
        return launcher.server.getPlayerList().getPlayerByName(name);
    }

    public String log() {
        return log.toString(StandardCharsets.UTF_8);
    }

    public void restart() throws Exception {
        launcher.stop();
        start();
    }

    @Override
    public void close() {
        launcher.stop();
        System.setOut(stdout);
    }
}
