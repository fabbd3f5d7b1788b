/*
 * Turns a marked, vanishing-cursed Totem of Undying into a trigger for the configured null team:
 * create and is build and recognise the item by a custom-data flag, and beforeTotemCheck decides
 * whether the stack about to pop is the marked one. When it pops, onPopped schedules every other
 * team member to be teleported below the world after a random delay, and bots are despawned later.
 * serverTick runs every tick but acts every SCAN_TICKS ticks: it re-equips armed bots listed in
 * BEARERS, puts anyone carrying the item onto the team, possibly as boss, and saves settings when
 * anything changed. armBearer fills BEARERS and schedules delayed arming through NullTicks.later.
 */
package tellarix.nullsys;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.enchantment.Enchantments;

import tellarix.BotSettings;
import tellarix.SettingsPersistence;
import tellarix.TellaRix;
import tellarix.api.TellaRixApi;
import tellarix.bot.BotManager;
import tellarix.compat.McCompat;
import tellarix.fakeplayer.bot.BotPlayer;
import tellarix.i18n.VexText;
import tellarix.team.TeamManager;

/**
 * <b>The Totem Of Null</b> — a vanishing-curse Totem of Undying tied to the <b>null team</b>.
 *
 * <ul>
 *   <li>When it pops, every other member of the null team is dropped <b>into the void</b> after a
 *       short random delay; bots are then despawned.</li>
 *   <li>Armed bots keep it in the <b>offhand</b>, with a plain totem kept in the inventory so the
 *       plain one is swapped into the main hand and pops first.</li>
 *   <li>Whoever carries it is added to the null team; a real player who picks it up may take
 *       command of the team as its boss.</li>
 * </ul>
 */
public final class TotemOfNull {

    /** Custom-data flag marking the Totem Of Null. */
    private static final String MARKER = "vexnull:totem_of_null";
    /** Carry/roster scan, in ticks (~0.5s). */
    private static final int SCAN_TICKS = 10;
    /** How long after the pop each member waits before it vanishes (ticks, random within). */
    private static final int VANISH_MIN = 2;
    private static final int VANISH_MAX = 40;
    /** Bots are despawned this many ticks after vanishing. */
    private static final int REMOVE_AFTER = 60;

    private TotemOfNull() {
    }

    /**
     * Arming a bearer: after 2s, 5s, 10s and 20s. (holdNullTotem does nothing when the offhand
     * already holds the null totem.)
     */
    private static final int[] ARM_AT = {40, 100, 200, 400};

    /** Lowercase names being armed; the scan keeps topping up their totem. */
    private static final Set<String> BEARERS = ConcurrentHashMap.newKeySet();
    /**
     * Countdown shared by serverTick calls; it starts at 0, so the very first call acts at once.
     */
    private static int scan;

    // ------------------------------------------------------------------------------------------
    // The item.

    /** Build one fresh Totem Of Null (vanishing Totem of Undying, marked + named). */
    public static ItemStack create(MinecraftServer server) {
        ItemStack stack = new ItemStack(Items.TOTEM_OF_UNDYING);
        // The registry lookup throws if the vanishing curse is not registered, so create never
        // returns a half-built stack.
        stack.enchant(server.registryAccess().lookupOrThrow(Registries.ENCHANTMENT)
                .getOrThrow(Enchantments.VANISHING_CURSE), 1);
        CompoundTag tag = new CompoundTag();
        // Only the key's presence matters to is(), not the stored boolean.
        tag.putBoolean(MARKER, true);
        stack.set(DataComponents.CUSTOM_DATA, CustomData.of(tag));
        stack.set(DataComponents.ITEM_NAME, VexText.literal("The Totem Of Null"));
        return stack;
    }

    /** True if {@code stack} is the marked Totem Of Null. */
    public static boolean is(ItemStack stack) {
        if (stack == null || stack.isEmpty() || !stack.is(Items.TOTEM_OF_UNDYING)) return false;
        CustomData cd = stack.get(DataComponents.CUSTOM_DATA);
        // contains checks the key alone, so any stack carrying the key counts as the Totem Of
        // Null.
        return cd != null && cd.copyTag().contains(MARKER);
    }

    /** A plain (unmarked) totem with death-protection. */
    private static boolean plainTotem(ItemStack stack) {
        // Any stack with the death-protection component counts as plain, not only vanilla totems,
        // while the marked totem is always excluded.
        return stack != null && !stack.isEmpty() && stack.has(DataComponents.DEATH_PROTECTION) && !is(stack);
    }

    // ------------------------------------------------------------------------------------------
    // Team membership.

    /** The null team name, "null" when not configured. */
    public static String teamName() {
        String t = BotSettings.nullPortalTeam;
        // The result is stripped here, and callers compare it ignoring case, so " Null " and
        // "null" name the same team.
        return (t == null || t.isBlank()) ? "null" : t.strip();
    }

    /** True if {@code name} is on the null team. */
    public static boolean onNullTeam(String name) {
        if (name == null) return false;
        TeamManager.BotTeam t = TeamManager.getTeamForMember(name);
        return t != null && t.getName().equalsIgnoreCase(teamName());
    }

    // ------------------------------------------------------------------------------------------
    // Bearer.

    /**
     * Keep a bot bearer armed: a marked Totem Of Null held in the <b>offhand</b>. Registers the name
     * for the periodic scan and schedules several delayed arming attempts.
     */
    public static void armBearer(MinecraftServer server, String name) {
        // BEARERS is keyed in lower case, matching the serverTick lookup, while resolving below
        // uses the name as given.
        BEARERS.add(name.toLowerCase(Locale.ROOT));
        // Re-arm at several offsets in case the bot isn't resolvable yet; repeats are harmless.
        for (int t : ARM_AT) {
            // Each attempt resolves the player afresh at 40, 100, 200 and 400 ticks, and only a
            // live BotPlayer is armed; real players are skipped.
            NullTicks.later(server, t, () -> {
                var p = BotManager.resolvePlayerOrBotByName(server, name);
                if (p instanceof BotPlayer && p.isAlive()) holdNullTotem(p);
            });
        }
    }

    private static void holdNullTotem(ServerPlayer p) {
        ItemStack off = p.getOffhandItem();
        // This early return is what makes repeated arming calls cost nothing once the offhand
        // holds the totem.
        if (is(off)) return;

        Inventory inv = p.getInventory();
        // Take the null totem from the main inventory if there is one, else make a new one.
        int nullSlot = -1;
        // Slots 0 to 35 are the hotbar and main storage; armor and offhand are not searched.
        for (int i = 0; i < 36; i++) {
            if (is(inv.getItem(i))) { nullSlot = i; break; }
        }

        // removeItemNoUpdate takes the stack out of its slot; with none found a fresh one is
        // built, so arming never fails for lack of an item.
        ItemStack totem = (nullSlot >= 0)
                ? inv.removeItemNoUpdate(nullSlot)
                : create(p.level().getServer());
        p.setItemSlot(EquipmentSlot.OFFHAND, totem);
        // The previous offhand item goes back into the inventory, or is dropped if full.
        if (!off.isEmpty() && !inv.add(off)) McCompat.drop(p, off, false);

        // Ensure a plain totem is present to pop first
        boolean hasPlain = false;
        // The loop stops at the first plain totem; if the old offhand item was a plain totem it
        // was just added back and is found here.
        for (int i = 0; i < 36 && !hasPlain; i++) hasPlain = plainTotem(inv.getItem(i));
        if (!hasPlain) inv.add(new ItemStack(Items.TOTEM_OF_UNDYING));
    }

    // ------------------------------------------------------------------------------------------
    // The pop + vanish.

    /**
     * Runs at the totem check before death-protection is applied.
     *
     * <p>A bot with the marked Totem Of Null in its offhand and no plain totem in its main hand gets
     * a plain totem from its inventory swapped into the selected slot, so the plain one pops first
     * and the Null Totem stays in the offhand.</p>
     *
     * @return true if the totem that would pop (main hand first, else offhand) is the Totem Of Null.
     */
    public static boolean beforeTotemCheck(LivingEntity e) {
        // Non-players never report a Null pop.
        if (!(e instanceof ServerPlayer p)) return false;
        ItemStack main = p.getMainHandItem();
        ItemStack off = p.getOffhandItem();
        if (p instanceof BotPlayer && is(off) && !plainTotem(main)) {
            // Swap a plain totem from storage into the main hand.
            Inventory inv = p.getInventory();
            // The selected hotbar slot is the main hand, so writing to it changes what pops.
            int sel = inv.getSelectedSlot();
            for (int i = 0; i < 36; i++) {
                if (i != sel && plainTotem(inv.getItem(i))) {
                    ItemStack plain = inv.getItem(i);
                    // The old main-hand stack goes into the plain totem's slot, so the swap loses
                    // nothing; with no plain totem found the hands stay as they were.
                    inv.setItem(i, main);
                    inv.setItem(sel, plain);
                    main = plain;
                    break;
                }
            }
        }
        // The main hand is checked first: with a plain totem there the result is false, and only
        // when the main hand has no death protection does a marked offhand totem make it true.
        return main.has(DataComponents.DEATH_PROTECTION) ? is(main) : is(off);
    }

    /**
     * Called once a Null Totem popped.
     *
     * <p>Kills nothing directly — schedules each other null-team member (bots and players) to
     * drop into the void after a random {@value VANISH_MIN}–{@value VANISH_MAX} ticks.</p>
     */
    public static void onPopped(LivingEntity popper) {
        MinecraftServer server = popper.level().getServer();
        TeamManager.BotTeam team = TeamManager.get(teamName());
        // Without a server or an existing null team nothing is scheduled.
        if (server == null || team == null) return;

        // Players are named by profile name, the same name serverTick uses for team membership.
        String self = popper instanceof ServerPlayer sp
                ? sp.getGameProfile().name() : popper.getName().getString();
        LinkedHashSet<String> members = new LinkedHashSet<>();
        members.addAll(team.getBotNames());
        members.addAll(team.getPlayerNames());
        // The set drops names listed as both bot and player, and the popper is removed ignoring
        // case, so it never sends itself into the void.
        members.removeIf(n -> n == null || n.equalsIgnoreCase(self));

        ThreadLocalRandom rng = ThreadLocalRandom.current();
        for (String name : members) {
            // nextInt(40 - 2 + 1) gives 0 to 38, so each member waits between 2 and 40 ticks,
            // chosen separately.
            NullTicks.later(server, VANISH_MIN + rng.nextInt(VANISH_MAX - VANISH_MIN + 1),
                    () -> intoTheVoid(server, name));
        }
        TellaRix.LOGGER.info("[TellaRix] The Totem Of Null popped on {}: {} null member(s) into the void.",
                self, members.size());
    }

    /** Drop a member below the world, then despawn it if it's a bot. */
    private static void intoTheVoid(MinecraftServer server, String name) {
        ServerPlayer p = BotManager.resolvePlayerOrBotByName(server, name);
        // The delay means the member may have died or left by now; those are skipped.
        if (p == null || !p.isAlive()) return;
        ServerLevel level = p.level();
        // Dismounting first keeps the teleport from being tied to a vehicle.
        p.stopRiding();
        // The target is 40 blocks below the level's minimum height, at the same X and Z, where
        // void damage kills.
        p.teleportTo(p.getX(), level.getMinY() - 40, p.getZ());
        // Bots are despawned afterwards; a real player is only dropped.
        if (p instanceof BotPlayer || BotManager.isTrackedBotName(name)) {
            // Removing the name stops the scan from re-arming a bot that is about to be despawned.
            BEARERS.remove(name.toLowerCase(Locale.ROOT));
            NullTicks.later(server, REMOVE_AFTER, () -> TellaRixApi.despawnBot(server, name));
        }
    }

    // ------------------------------------------------------------------------------------------
    // Periodic scan: bearer re-arm + carrier team roster.

    /** Called once per server tick; only acts every {@value SCAN_TICKS} ticks. */
    public static void serverTick(MinecraftServer server) {
        // Example: from 0 the first call drops to -1 and acts, resetting to 10; the next nine
        // calls return at 9 down to 1 and the tenth reaches 0 and acts, so every tenth tick.
        if (--scan > 0) return;
        scan = SCAN_TICKS;

        String team = teamName();

        // Bots are collected and added to the team in one call after the loop, while players are
        // added one at a time.
        List<String> bots = new ArrayList<>();
        boolean changed = false;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            boolean bot = p instanceof BotPlayer;
            String name = p.getGameProfile().name();

            // Re-assert the Totem Of Null in the offhand of any armed bot that still has one in
            // its main inventory.
            if (bot && BEARERS.contains(name.toLowerCase(Locale.ROOT)) && p.isAlive() && !is(p.getOffhandItem())) {
                // Re-arming here only happens while a marked totem is still in storage, so the
                // scan never makes new totems for a bot that lost its own.
                for (int i = 0; i < 36; i++) if (is(p.getInventory().getItem(i))) {
                    holdNullTotem(p);
                    break;
                }
            }

            // Whoever carries the totem (inventory or cursor) is put on the null team.
            if (!carries(p)) continue;
            if (bot) {
                if (!onNullTeam(name)) bots.add(name);
                continue;
            }
            // Computed before the player is added, so takeCommand can tell a fresh join from an
            // existing member.
            boolean joined = !onNullTeam(name);
            if (joined) {
                // A real player just picked the totem up — join them to the null team.
                TeamManager.getOrCreate(team);
                TeamManager.addPlayerToTeam(team, name);
                changed = true;
            }
            // Takes effect for existing carriers too, so an unresolvable or missing boss is
            // replaced by whoever carries the totem.
            changed |= takeCommand(server, p, name, joined);
        }
        if (!bots.isEmpty()) {
            TeamManager.getOrCreate(team);
            TeamManager.addBotsToTeam(team, bots);
            changed = true;
        }
        // Settings are saved only when membership or boss changed during this scan.
        if (changed) SettingsPersistence.save(server);
    }

    /**
     * Makes a carrying player the null team's boss if they just joined the team, or if the team has
     * no boss or the boss can't be resolved on the server.
     *
     * @return true if the boss was changed.
     */
    private static boolean takeCommand(MinecraftServer server, ServerPlayer p, String name, boolean joined) {
        TeamManager.BotTeam t = TeamManager.get(teamName());
        // A carrier who is already boss changes nothing and gets no message.
        if (t == null || name.equalsIgnoreCase(t.tactics.boss)) return false;
        // Example: boss is a name no longer resolvable on the server, so bossAway is true and any
        // carrying member takes over.
        boolean bossAway = !t.tactics.hasBoss()
                || BotManager.resolvePlayerOrBotByName(server, t.tactics.boss) == null;
        // An existing member only replaces a boss who is missing; a fresh joiner always takes
        // command.
        if (!joined && !bossAway) return false;
        t.tactics.boss = name;
        p.sendSystemMessage(VexText.literal("§5You are the Null §8(null team boss · /tellarix null config)§5. You have The Totem Of Null."));
        return true;
    }

    /** True if {@code p} has the totem anywhere in its inventory or on the cursor. */
    private static boolean carries(ServerPlayer p) {
        Inventory inv = p.getInventory();
        // Unlike the arming loops, this covers every inventory slot, including armor and offhand.
        for (int i = 0; i < inv.getContainerSize(); i++) if (is(inv.getItem(i))) return true;
        // The stack held on the cursor in an open menu also counts, so moving the totem between
        // slots does not drop the carrier from the check.
        return is(p.containerMenu.getCarried());
    }

}
