/*
 * Builds the panel snapshot on the server and carries out the actions the panel sends. An incoming
 * action passes the gamemaster check in action and is dispatched by verb in perform. A new
 * snapshot is then always sent, so the panel refreshes whether the action worked or failed. Two
 * per-player maps link actions to later snapshots: VIEWING holds the kit whose slots are included,
 * and NOTICE gathers feedback text that the next snapshot takes and clears. Each snapshot is
 * test-encoded before sending, so an encoding error is logged and reported as false instead of
 * going out on the connection.
 */
package tellarix.net;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import tellarix.TellaRix;
import tellarix.api.TellaRixApi;
import tellarix.bot.BotManager;
import tellarix.command.TellaRixCommand;
import tellarix.kit.KitManager;
import tellarix.nick.SkinStorage;
import tellarix.platform.Internals;
import tellarix.team.TeamManager;

/**
 * The control panel's server side: it gathers a snapshot of the bots, teams, kits and
 * skins, carries out the panel's actions, and sends a fresh snapshot back.
 *
 * <p>Output that a command run from the panel produces is captured and shown in the
 * panel as a notice with the next snapshot.
 */
public final class PanelNet {
    /** Head, chest, legs, feet, main hand, off hand, in the order the packet sends them. */
    private static final EquipmentSlot[] GEAR = {
            EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS,
            EquipmentSlot.FEET, EquipmentSlot.MAINHAND, EquipmentSlot.OFFHAND };

    /** Which kit each open panel is looking at, so we can ship that kit's contents. */
    private static final Map<UUID, String> VIEWING = new ConcurrentHashMap<>();

    /** Pending feedback for each player, delivered with the next snapshot. */
    private static final Map<UUID, String> NOTICE = new ConcurrentHashMap<>();

    /**
     * Static members only; never instantiated.
     */
    private PanelNet() {
    }

    /** Opens the panel for a player; false if they have no panel client or sending failed. */
    public static boolean open(ServerPlayer player, int tab) {
        // A null player, or one without the panel client, gets nothing and no snapshot is built.
        if (player == null || !Internals.get().hasPanelClient(player)) {
            return false;
        }
        return send(player, tab);
    }

    /**
     * Catches every Throwable from building, probing or sending, logs it and returns false.
     * perform ignores this result, so a failed refresh is only visible in the log.
     */
    private static boolean send(ServerPlayer player, int open) {
        try {
            // Building the snapshot removes the player's pending notice, so a notice is handed out
            // at most once, even if the probe or send that follows fails.
            PanelSnapshot snapshot = snapshot(player, open);
            // The full encode runs here first. If it throws, the catch below logs the error and
            // nothing is sent.
            FriendlyProbe.check(snapshot);
            Internals.get().sendPanel(player, snapshot);
            return true;
        } catch (Throwable t) {
            TellaRix.LOGGER.warn("[TellaRix] control panel snapshot failed", t);
            return false;
        }
    }

    // --- read ------------------------------------------------------------------------------

    private static PanelSnapshot snapshot(ServerPlayer player, int open) {
        MinecraftServer server = player.level().getServer();

        List<PanelSnapshot.Bot> bots = new ArrayList<>();
        // Names that do not resolve to a player on this server are skipped, so the list can be
        // shorter than listBots.
        for (String name : TellaRixApi.listBots()) {
            ServerPlayer b = BotManager.resolvePlayerOrBotByName(server, name);
            if (b == null) {
                continue;
            }
            // A missing team, attack target or follow target becomes "", so the record never
            // carries null for these fields.
            TeamManager.BotTeam team = TeamManager.getTeamForBot(name);
            List<String> gear = new ArrayList<>(GEAR.length);
            // Always six gear entries, in GEAR order, with "" for an empty slot.
            for (EquipmentSlot s : GEAR) {
                gear.add(id(b.getItemBySlot(s)));
            }
            bots.add(new PanelSnapshot.Bot(
                    name,
                    team == null ? "" : team.getName(),
                    b.getHealth(),
                    b.getMaxHealth(),
                    b.getAbsorptionAmount(),
                    b.getArmorValue(),
                    b.getFoodData().getFoodLevel(),
                    b.getX(),
                    b.getY(),
                    b.getZ(),
                    b.level().dimension().identifier().toString(),
                    orEmpty(BotManager.getAttackTarget(name)),
                    orEmpty(BotManager.getFollowTarget(name)),
                    gear));
        }
        // Past the cap, keep only the bots nearest the player.
        if (bots.size() > PanelSnapshot.MAX_BOTS) {
            // Sorted by squared distance from the player's raw coordinates; the dimension is not
            // compared. For example, with MAX_BOTS at 400 and 450 bots, the 50 farthest are
            // dropped.
            bots.sort(java.util.Comparator.comparingDouble(
                    b -> player.distanceToSqr(b.x(), b.y(), b.z())));
            // The subList view is copied so the snapshot holds its own list of exactly MAX_BOTS
            // entries.
            bots = new ArrayList<>(bots.subList(0, PanelSnapshot.MAX_BOTS));
        }

        // Each source collection is copied before sorting, so only the copy is reordered. Sorting
        // is case-insensitive, so "alpha" and "Beta" come out in that order.
        List<String> teams = new ArrayList<>(TeamManager.teamNames());
        teams.sort(String.CASE_INSENSITIVE_ORDER);
        List<String> kits = new ArrayList<>(KitManager.list(server));
        kits.sort(String.CASE_INSENSITIVE_ORDER);
        List<String> skins = new ArrayList<>(SkinStorage.list(server));
        skins.sort(String.CASE_INSENSITIVE_ORDER);
        // The caps apply after sorting, so the first 200 skins and the first 300 kits in
        // alphabetical order are kept. Teams are not capped here.
        if (skins.size() > 200) {
            skins = new ArrayList<>(skins.subList(0, 200));
        }
        if (kits.size() > 300) {
            kits = new ArrayList<>(kits.subList(0, 300));
        }

        // Team info follows the sorted team order. Names for which get returns null are skipped,
        // so teamInfo can be shorter than teams.
        List<PanelSnapshot.Team> info = new ArrayList<>();
        for (String t : teams) {
            TeamManager.BotTeam team = TeamManager.get(t);
            if (team == null) {
                continue;
            }
            List<String> players = new ArrayList<>(team.getPlayerNames());
            players.sort(String.CASE_INSENSITIVE_ORDER);
            // Only the bot count is sent, but every player name is included here; the codec later
            // sends at most 50 players per team.
            info.add(new PanelSnapshot.Team(team.getName(), team.getBotNames().size(), players));
        }

        // Using remove instead of get is what makes a notice appear only once.
        String notice = NOTICE.remove(player.getUUID());
        return new PanelSnapshot(
                open,
                notice == null ? "" : notice,
                player.getX(), player.getY(), player.getZ(),
                bots,
                teams,
                kits,
                skins,
                info,
                kitView(server, VIEWING.get(player.getUUID())));
    }

    /**
     * Returns NONE when no kit is being viewed, the named kit no longer exists, or loading returns
     * null. Otherwise the view always has exactly KIT_SLOTS entries: a shorter stack array is
     * padded with empty slots and a longer one is cut off. For example, a 36-stack array gives 36
     * real slots plus 5 empty ones.
     */
    private static PanelSnapshot.KitView kitView(MinecraftServer server, String name) {
        if (name == null || !KitManager.exists(server, name)) {
            return PanelSnapshot.KitView.NONE;
        }
        ItemStack[] stacks = KitManager.load(server, name);
        if (stacks == null) {
            return PanelSnapshot.KitView.NONE;
        }
        List<PanelSnapshot.Slot> slots = new ArrayList<>(PanelSnapshot.KIT_SLOTS);
        for (int i = 0; i < PanelSnapshot.KIT_SLOTS; i++) {
            // A null or empty stack becomes the empty slot ("" id, count 0, no info).
            ItemStack s = i < stacks.length ? stacks[i] : null;
            if (s == null || s.isEmpty()) {
                slots.add(new PanelSnapshot.Slot("", 0, ""));
            } else {
                slots.add(new PanelSnapshot.Slot(id(s), s.getCount(), slotInfo(s)));
            }
        }
        return new PanelSnapshot.KitView(name, slots);
    }

    /** The custom name and enchantments of a stack, as one line. */
    private static String slotInfo(ItemStack s) {
        // The custom name comes first, then the enchantment list, joined by a middle dot when both
        // are present.
        StringBuilder sb = new StringBuilder();
        if (s.has(DataComponents.CUSTOM_NAME)) {
            sb.append(s.getHoverName().getString());
        }
        // When the item has no direct enchantments, this falls back to stored ones, as an
        // enchanted book holds them.
        ItemEnchantments enc = s.get(DataComponents.ENCHANTMENTS);
        if (enc == null || enc.isEmpty()) {
            enc = s.get(DataComponents.STORED_ENCHANTMENTS);
        }
        if (enc != null && !enc.isEmpty()) {
            StringBuilder e = new StringBuilder();
            for (Holder<Enchantment> h : enc.keySet()) {
                // Enchantments whose holder has no registry key are left out of the line.
                ResourceKey<Enchantment> key = h.unwrapKey().orElse(null);
                if (key == null) {
                    continue;
                }
                // The key path is turned into words with its first letter capitalised. For
                // example, "fire_aspect" at level 2 becomes "Fire aspect 2".
                String path = key.identifier().getPath().replace('_', ' ');
                if (e.length() > 0) {
                    e.append(", ");
                }
                e.append(Character.toUpperCase(path.charAt(0))).append(path.substring(1))
                        .append(' ').append(enc.getLevel(h));
            }
            // Example: a stack named "Blade" with sharpness 5 gives "Blade · Sharpness 5"; without
            // a name it is just "Sharpness 5".
            if (sb.length() > 0 && e.length() > 0) {
                sb.append(" \u00b7 ");
            }
            sb.append(e);
        }
        return sb.toString();
    }

    private static String orEmpty(String s) {
        return s == null ? "" : s;
    }

    /** The registry id of a stack, or "" for an empty one. */
    private static String id(ItemStack s) {
        // Gives the item's registry key, such as "minecraft:diamond_sword", or "" for a null or
        // empty stack.
        return s == null || s.isEmpty()
                ? ""
                : BuiltInRegistries.ITEM.getKey(s.getItem()).toString();
    }

    // --- actions ---------------------------------------------------------------------------

    /** Performs the action if the player is a gamemaster. */
    public static void action(ServerPlayer player, PanelAction a) {
        // A null player or action is ignored, and no snapshot is sent.
        if (player == null || a == null) {
            return;
        }
        // The server checks the permission itself rather than trusting the client.
        if (!Commands.hasPermission(Commands.LEVEL_GAMEMASTERS).test(player.createCommandSourceStack())) {
            // A player below gamemaster level gets no reply and no refreshed snapshot.
            return;
        }
        // perform does no permission check of its own, so this check is what gates actions
        // arriving from the panel.
        perform(player, a);
    }

    /** Carries out an action and sends a fresh snapshot back. */
    public static void perform(ServerPlayer player, PanelAction a) {
        // Any Throwable from a verb handler is logged and stored as the notice with put, replacing
        // any text captured earlier.
        try {
            switch (a.verb()) {
                case "cmd" -> {
                    // The text is stripped and one leading slash dropped, so "/tellarix list"
                    // becomes "tellarix list". The trailing space in the prefixes means a bare
                    // "tellarix" or "tp" is ignored, and so is any other command, without a notice.
                    String cmd = a.args().isEmpty() ? "" : a.args().get(0).strip();
                    if (cmd.startsWith("/")) {
                        cmd = cmd.substring(1);
                    }
                    // Only tellarix and tp commands may be run from the panel.
                    if (cmd.startsWith("tellarix ") || cmd.startsWith("tp ")) {
                        run(player, cmd);
                    }
                }
                case "spawn" -> spawn(player, a.args());
                case "setteam" -> setTeam(player, a.args());
                // The kit name is stored without checking that it exists; kitView returns NONE
                // later if it does not.
                case "viewkit" -> {
                    if (a.args().isEmpty() || a.args().get(0).isBlank()) {
                        VIEWING.remove(player.getUUID());
                    } else {
                        VIEWING.put(player.getUUID(), a.args().get(0));
                    }
                }
                case "newteam" -> newTeam(player, a.args());
                // Unknown verbs do nothing, but the player still gets a fresh snapshot below.
                default -> { }
            }
        } catch (Throwable t) {
            TellaRix.LOGGER.warn("[TellaRix] control panel action {} failed", a.verb(), t);
            // If the Throwable has no message, string concatenation makes the notice end in
            // "null".
            NOTICE.put(player.getUUID(), "That did not work: " + t.getMessage());
        }
        // 0 matches none of the tab constants BOTS to HOME in PanelSnapshot.
        send(player, 0); // one path, whether the action succeeded or not
    }

    /** args: count, kit, team, where (look, at, or anything else for here), then x,z when at. */
    private static void spawn(ServerPlayer player, List<String> args) {
        // Fewer than four arguments, or a count that is not an integer, ends the action silently
        // with no notice.
        if (args.size() < 4) {
            return;
        }
        int count;
        try {
            count = Integer.parseInt(args.get(0));
        } catch (NumberFormatException e) {
            return;
        }
        // "-" stands for no kit and no team and is passed on as null.
        String kit = "-".equals(args.get(1)) ? null : args.get(1);
        String team = "-".equals(args.get(2)) ? null : args.get(2);

        // The player's own position is the default. It is kept for any third argument other than
        // "look" or "at", when the look ray hits no block, and when "at" has fewer than six
        // arguments.
        net.minecraft.world.phys.Vec3 at = player.position();
        if ("look".equals(args.get(3))) {
            // Casts a ray up to 256 blocks, ignoring fluids. On a block hit, the spawn point is
            // the bottom centre of the block above the one hit.
            net.minecraft.world.phys.HitResult hit = player.pick(256, 1f, false);
            if (hit.getType() == net.minecraft.world.phys.HitResult.Type.BLOCK) {
                at = net.minecraft.world.phys.Vec3.atBottomCenterOf(
                        ((net.minecraft.world.phys.BlockHitResult) hit).getBlockPos().above());
            }
        } else if ("at".equals(args.get(3)) && args.size() >= 6) {
            int x;
            int z;
            try {
                x = Integer.parseInt(args.get(4));
                z = Integer.parseInt(args.get(5));
            } catch (NumberFormatException e) {
                return;
            }
            // Typed coordinates must lie within 256 blocks of the player.
            if (Math.abs(x - player.getX()) > 256 || Math.abs(z - player.getZ()) > 256) {
                // Example: with the player at x = 100.0, a typed x of 400 differs by 300, which is
                // more than 256, so the spawn is abandoned without a notice.
                return;
            }
            // The height comes from the heightmap that skips leaves, so bots land on the top solid
            // surface. Adding 0.5 to x and z centres them on the block.
            int y = player.level().getHeight(
                    net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
            at = new net.minecraft.world.phys.Vec3(x + 0.5, y, z + 0.5);
        }
        // The capturing source turns whatever the spawn reports into the player's notice.
        TellaRixCommand.panelSpawn(capture(player), count, kit, team, at);
    }

    private static void setTeam(ServerPlayer player, List<String> args) {
        // The arguments are a bot name and a team, where "-" means the bot leaves its team.
        if (args.size() < 2) {
            return;
        }
        String bot = args.get(0);
        String team = args.get(1);
        if (!BotManager.isTrackedBotName(bot)) {
            NOTICE.put(player.getUUID(), bot + " is not a bot.");
            return;
        }
        // A team picked from an outdated list may be gone by now.
        if (!"-".equals(team) && !TeamManager.exists(team)) {
            NOTICE.put(player.getUUID(), "Team " + team + " no longer exists.");
            return;
        }
        // The bot is first removed from every team, so it ends up on at most one; with "-" it ends
        // up on none.
        TeamManager.removeBotFromAllTeams(bot);
        if (!"-".equals(team)) {
            TeamManager.addBotsToTeam(team, List.of(bot));
        }
        // Settings are saved only after the membership change succeeds, so the early returns above
        // leave nothing to persist.
        tellarix.SettingsPersistence.save(player.level().getServer());
        NOTICE.put(player.getUUID(), "-".equals(team) ? bot + " left its team." : bot + " is now on " + team + ".");
    }

    private static void newTeam(ServerPlayer player, List<String> args) {
        if (args.isEmpty()) {
            return;
        }
        // The name is stripped before validation, so " red " is accepted as "red".
        String name = args.get(0).strip();
        // Team names: 1-32 letters, digits, _ or -.
        if (!name.matches("[A-Za-z0-9_\\-]{1,32}")) {
            NOTICE.put(player.getUUID(), "A team name is 1-32 letters, digits, _ or -.");
            return;
        }
        if (TeamManager.exists(name)) {
            NOTICE.put(player.getUUID(), "There is already a team " + name + ".");
            return;
        }
        // getOrCreate runs only after the exists check has failed, so here it always creates the
        // team.
        TeamManager.getOrCreate(name);
        tellarix.SettingsPersistence.save(player.level().getServer());
        NOTICE.put(player.getUUID(), "Made team " + name + ".");
    }

    /** Runs a command as the player; the output is captured, cleaned and shown back. */
    private static void run(ServerPlayer player, String cmd) {
        // The command runs through the capturing source, so its output ends up in NOTICE instead
        // of the chat.
        player.level().getServer().getCommands().performPrefixedCommand(capture(player), cmd);
    }

    /**
     * A command source whose output is collected into the player's notice, with the
     * styling codes and the prefix removed so it fits on one line in the panel.
     */
    private static CommandSourceStack capture(ServerPlayer player) {
        // The UUID is read once here, so the callback needs only the id to key NOTICE.
        UUID id = player.getUUID();
        return Internals.get().capturingSource(player, c -> {
            // Removes each section-sign styling pair and the "[TellaRix] " prefix so the text reads
            // as plain words.
            String text = c.getString()
                    .replaceAll("§.", "")
                    .replace("[TellaRix] ", "")
                    .strip();
            if (!text.isEmpty()) {
                // The first message is stored as is. Later ones are appended after " · " until the
                // stored text is over 280 characters; after that, new messages are dropped. For
                // example, a stored text of 290 characters is kept unchanged. Newlines become
                // spaces so the notice stays on one line.
                NOTICE.merge(id, text.replace('\n', ' '), (a, b) -> a.length() > 280 ? a : a + " \u00b7 " + b);
            }
        });
    }

    /** Encodes the snapshot into a scratch buffer so encoding errors surface before sending. */
    private static final class FriendlyProbe {
        /**
         * Encodes the whole snapshot into a throwaway unpooled buffer. The finally block releases
         * it even when encoding throws, and the exception still propagates to send.
         */
        static void check(PanelSnapshot s) {
            io.netty.buffer.ByteBuf buf = io.netty.buffer.Unpooled.buffer();
            try {
                PanelSnapshot.CODEC.encode(new net.minecraft.network.FriendlyByteBuf(buf), s);
            } finally {
                buf.release();
            }
        }
    }
}
