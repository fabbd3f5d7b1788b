/*
 * Kits: a player's 41 inventory slots (36 main, four armour, the offhand) saved by name as JSON in
 * the data folder's kits/ folder. Each stack keeps its item, count, damage, custom name and
 * enchantments.
 */
package tellarix.kit;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;

import tellarix.TellaRix;

/** Saved kits. */
public final class KitManager {
    private KitManager() {}

    /** Slots in a kit. */
    public static final int SLOTS = 41;

    /**
     * Resolves to the kits folder under TellaRix.dataFolder(); the server argument plays no part
     * in the path.
     */
    private static Path folder(MinecraftServer server) {
        return TellaRix.dataFolder().resolve("kits");
    }

    private static Path file(MinecraftServer server, String name) {
        return folder(server).resolve(name + ".json");
    }

    /**
     * Lists kit names by stripping the five-character ".json" suffix from each file in the folder,
     * so "pvp.json" lists as "pvp" and files with other endings are skipped. A missing folder
     * gives an empty list, and an IOException is logged and returns whatever names were gathered
     * before it.
     */
    public static List<String> list(MinecraftServer server) {
        List<String> out = new ArrayList<>();
        if (!Files.isDirectory(folder(server))) return out;
        try (Stream<Path> files = Files.list(folder(server))) {
            files.map(p -> p.getFileName().toString()).filter(n -> n.endsWith(".json"))
                    .forEach(n -> out.add(n.substring(0, n.length() - 5)));
        } catch (IOException e) {
            TellaRix.LOGGER.warn("[TellaRix] Could not list kits: {}", e.toString());
        }
        return out;
    }

    public static boolean exists(MinecraftServer server, String name) {
        // The name must be 1 to 32 letters, digits, underscores or hyphens; because of the
        // short-circuit, a name that fails the pattern is rejected without touching the disk.
        return name.matches("[A-Za-z0-9_\\-]{1,32}") && Files.exists(file(server, name));
    }

    /** Saves the inventory's 41 slots under {@code name}. */
    public static void save(MinecraftServer server, String name, Inventory inv) throws IOException {
        // Every slot adds one object, an empty {} for an empty stack, so the array always holds
        // SLOTS entries and its index is the inventory slot.
        JsonArray slots = new JsonArray();
        for (int i = 0; i < SLOTS; i++) {
            ItemStack s = inv.getItem(i);
            JsonObject o = new JsonObject();
            if (!s.isEmpty()) {
                o.addProperty("id", BuiltInRegistries.ITEM.getKey(s.getItem()).toString());
                o.addProperty("count", s.getCount());
                // Damage is written only when above zero, and load leaves a stack's damage
                // unchanged when the key is absent.
                if (s.getDamageValue() > 0) o.addProperty("damage", s.getDamageValue());
                // The custom name is kept as its plain string, so load rebuilds it as a literal
                // component without the original styling.
                if (s.has(DataComponents.CUSTOM_NAME)) o.addProperty("name", s.getHoverName().getString());
                JsonObject ench = new JsonObject();
                // Enchantments are keyed by registry id with their level as the value; a holder
                // without a registry key is left out.
                for (Holder<Enchantment> h : s.getEnchantments().keySet())
                    h.unwrapKey().ifPresent(k -> ench.addProperty(k.identifier().toString(), s.getEnchantments().getLevel(h)));
                if (ench.size() > 0) o.add("enchantments", ench);
            }
            slots.add(o);
        }
        // The folder is created before the write, so the first save works on a fresh data folder;
        // an existing kit of the same name is overwritten.
        Files.createDirectories(folder(server));
        Files.writeString(file(server, name), slots.toString(), StandardCharsets.UTF_8);
    }

    /** The kit's stacks in slot order, or null if it cannot be read. */
    public static ItemStack[] load(MinecraftServer server, String name) {
        try {
            JsonArray slots = JsonParser.parseString(Files.readString(file(server, name), StandardCharsets.UTF_8)).getAsJsonArray();
            // The array length comes from the file, so it may differ from SLOTS; apply handles the
            // difference.
            ItemStack[] out = new ItemStack[slots.size()];
            for (int i = 0; i < out.length; i++) {
                JsonObject o = slots.get(i).getAsJsonObject();
                // A slot without an id, as save writes for an empty stack, becomes
                // ItemStack.EMPTY.
                Item item = o.has("id") ? BuiltInRegistries.ITEM.getValue(Identifier.parse(o.get("id").getAsString())) : null;
                if (item == null) {
                    out[i] = ItemStack.EMPTY;
                    continue;
                }
                ItemStack s = new ItemStack(item, o.get("count").getAsInt());
                if (o.has("damage")) s.setDamageValue(o.get("damage").getAsInt());
                if (o.has("name")) s.set(DataComponents.CUSTOM_NAME, Component.literal(o.get("name").getAsString()));
                if (o.has("enchantments")) {
                    for (Map.Entry<String, JsonElement> e : o.getAsJsonObject("enchantments").entrySet()) {
                        ResourceKey<Enchantment> key = ResourceKey.create(Registries.ENCHANTMENT, Identifier.parse(e.getKey()));
                        // Enchantment ids missing from the server's registry are skipped, while
                        // the rest of the stack still loads.
                        server.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).get(key)
                                .ifPresent(h -> s.enchant(h, e.getValue().getAsInt()));
                    }
                }
                out[i] = s;
            }
            return out;
        } catch (IOException | RuntimeException e) {
            TellaRix.LOGGER.warn("[TellaRix] Could not read kit {}: {}", name, e.toString());
            return null;
        }
    }

    /** Puts the kit on a player: each slot gets a copy of the kit's stack. */
    public static boolean apply(MinecraftServer server, String name, Inventory inv) {
        // Checking exists first means a name outside the allowed pattern never reaches load.
        ItemStack[] stacks = exists(server, name) ? load(server, name) : null;
        if (stacks == null) return false;
        // Each stack is copied before it goes into the slot. A file with only 36 entries clears
        // slots 36 to 40 (armour and offhand), and entries beyond SLOTS are ignored.
        for (int i = 0; i < SLOTS; i++) inv.setItem(i, i < stacks.length ? stacks[i].copy() : ItemStack.EMPTY);
        return true;
    }
}
