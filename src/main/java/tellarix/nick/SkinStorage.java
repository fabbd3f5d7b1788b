/*
 * The saved skins bots can wear: one file each in the data folder's skins/ folder, named after the
 * skin.
 */
package tellarix.nick;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.server.MinecraftServer;

import tellarix.TellaRix;

/** Saved skins. */
public final class SkinStorage {
    private SkinStorage() {}

    /** The names of the saved skins. */
    public static List<String> list(MinecraftServer server) {
        Path folder = TellaRix.dataFolder().resolve("skins");
        List<String> out = new ArrayList<>();
        if (!Files.isDirectory(folder)) return out;
        try (Stream<Path> files = Files.list(folder)) {
            files.map(p -> p.getFileName().toString()).forEach(n -> out.add(n.contains(".") ? n.substring(0, n.lastIndexOf('.')) : n));
        } catch (IOException e) {
            TellaRix.LOGGER.warn("[TellaRix] Could not list skins: {}", e.toString());
        }
        return out;
    }
}
