/*
 * Maps typed commands and tab completion onto the on/off flags, variants and sub-settings of a
 * TechniqueConfig. One ordered table of technique rows drives everything, and each row holds its
 * own read and write closures. A static block indexes the rows by normalised key, alias and
 * sub-setting name, and the completion, list, info, settings-feed and driver methods all walk or
 * look up that table. Each command body first checks that the scope's team exists, then fetches
 * the scope's config and changes it through the row's closures. It persists only after the change
 * succeeds and replies with the before and after values.
 */
package tellarix.settings;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.BiConsumer;
import java.util.function.Function;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;

import tellarix.i18n.VexText;

/**
 * Typed command interface and tab completion for every technique. It reads
 * and writes the {@link TechniqueConfig} fields and persists them through
 * {@link GameplaySettingsScope}.
 */
public final class TechniquesCli {
    /**
     * Holds only static members, so it is never instantiated.
     */
    private TechniquesCli() {
    }

    /**
     * Variant sets a technique can offer; {@code STUN} is the
     * {@link TechniqueConfig#stunSlamVariant} dial.
     */
    private enum VarKind {NONE, STUN}

    /** One sub-setting of a technique, read and written as a string. */
    private record Sub(String key, String[] enumNames,
                       Function<TechniqueConfig, String> get,
                       BiConsumer<TechniqueConfig, String> set, String desc) {
    }

    /** One CLI-addressable technique. */
    private record Def(String key, String[] aliases, String category,
                       Function<TechniqueConfig, Boolean> get,
                       BiConsumer<TechniqueConfig, Boolean> set, VarKind variant,
                       Function<TechniqueConfig, String> variantGet,
                       BiConsumer<TechniqueConfig, String> variantSet,
                       List<Sub> subs, String desc, boolean dangerous) {
    }

    // a plain on/off technique with no variants and no sub-settings
    private static Def d(String key, String[] aliases, String cat,
                         Function<TechniqueConfig, Boolean> get,
                         BiConsumer<TechniqueConfig, Boolean> set, String desc) {
        // Fills the variant slots with VarKind.NONE and nulls, so code such as variantOf and
        // setVariant must null-check variantGet and variantSet; subs is empty and dangerous is
        // false.
        return new Def(key, aliases, cat, get, set, VarKind.NONE, null, null, List.of(), desc, false);
    }

    /**
     * Table order is the order used by completion, listAll, settingViews and rows, and listAll
     * prints a header whenever a row's category differs from the previous row's, so rows of one
     * category should stay adjacent. The anti-shield toggles write through the config's setter
     * methods rather than the field, so whatever those setters do also happens from the CLI. The
     * stun-slam variant getter lowercases the enum name, and the setter uppercases its input for
     * valueOf, which throws IllegalArgumentException on an unknown name.
     */
    private static final List<Def> DEFS = List.of(
            // ▽ CORE SWAPS ▽
            d("mace-swap", new String[]{"maceswap", "attrswap"}, "core-swaps",
                    c -> c.maceSwap, (c, v) -> c.maceSwap = v,
                    "Build a sword's charge, deliver a mace hit on that cadence (stale-attribute swap)"),
            d("spearmaceswap", new String[]{"spear-mace-swap", "smswap"}, "core-swaps",
                    c -> c.spearMaceSwap, (c, v) -> c.spearMaceSwap = v,
                    "SpearMaceSwap: falling onto someone the mace won't reach, hold the spear out (no lunge), then switch to the mace at spear reach"),
            d("breach-swap", new String[]{"breachswap"}, "core-swaps",
                    c -> c.breachSwap, (c, v) -> c.breachSwap = v,
                    "Sword charge into a Breach mace vs heavy armour"),
            d("spear-reach-swap", new String[]{"reachswap", "spearreach"}, "core-swaps",
                    c -> c.spearReachSwap, (c, v) -> c.spearReachSwap = v,
                    "Engage from spear range (3.0-4.3) and deliver with the sword"),
            d("hotbar-shield-tracking", new String[]{"hotbarshield", "shieldtrack"}, "fundamentals",
                    c -> c.hotbarShieldTracking, (c, v) -> c.hotbarShieldTracking = v,
                    "Keep a shield in the hotbar (totem stays in the offhand) and block with it"),
            // ▽ MOVEMENT ▽
            d("spear-dash", new String[]{"speardash", "lungedash"}, "movement",
                    c -> c.spearDash, (c, v) -> c.spearDash = v,
                    "Lunge-swap dash — swap to the spear, attack, swap back"),
            d("dash-chain", new String[]{"dashchain"}, "movement",
                    c -> c.dashChain, (c, v) -> c.dashChain = v,
                    "Chain dashes airborne instead of one per approach"),
            d("spear-macing", new String[]{"spearmacing", "spearmace"}, "movement",
                    c -> c.spearMacing, (c, v) -> c.spearMacing = v,
                    "The whole spear-mace combo (master switch for the controller)"),
            // ▽ PEARL ▽
            d("diagonalpearlcatch", new String[]{"diagonal-pearl-catch", "diagonalcatch"}, "pearl",
                    c -> c.diagonalPearlCatch, (c, v) -> c.diagonalPearlCatch = v,
                    "Close the gap to a far target with a pearl catch thrown at an angle toward them, then glide or spear-dash the rest"),
            d("pearl-grapple", new String[]{"farpearl", "grapple"}, "pearl",
                    c -> c.pearlGrapple, (c, v) -> c.pearlGrapple = v,
                    "Far pearl onto an airborne or distant target, then mace for height"),
            // ▽ ELYTRA ▽
            d("dive-bomb", new String[]{"divebomb"}, "elytra",
                    c -> c.diveBomb, (c, v) -> c.diveBomb = v,
                    "Unequip the elytra mid-flight and mace on the way down"),
            // ▽ ANTI-SHIELD — backstab and stun slam switch each other off ▽
            d("ground-backstab", new String[]{"backstab"}, "anti-shield",
                    c -> c.groundBackstab, (c, v) -> c.setGroundBackstab(v),
                    "Orbit behind a turtling target and hit past the shield arc. Turning this on turns stun slam off"),
            d("elytra-backstab", new String[]{"airbackstab"}, "anti-shield",
                    c -> c.elytraBackstab, (c, v) -> c.setElytraBackstab(v),
                    "Bend the dive path to arrive behind a blocking target. Turning this on turns stun slam off"),
            // the only technique with a variant
            new Def("stun-slam", new String[]{"stunslam"}, "anti-shield",
                    c -> c.stunSlam, (c, v) -> c.setStunSlam(v),
                    VarKind.STUN,
                    c -> c.stunSlamVariant.name().toLowerCase(Locale.ROOT),
                    (c, v) -> c.stunSlamVariant = TechniqueConfig.StunSlamVariant.valueOf(v.toUpperCase(Locale.ROOT)),
                    List.of(),
                    "Axe disables the shield, mace lands, on the ground and from an elytra dive. Turning this on turns backstab off. optimal = 2 ticks | easy = spaced | legacy_1tick = pre-2.1.9 timing",
                    false),
            d("spear-stun-slam", new String[]{"spearstun"}, "anti-shield",
                    c -> c.spearStunSlam, (c, v) -> c.setSpearStunSlam(v),
                    "Stun slam that finishes with the spear's falling hit instead of the mace"),
            // ▽ FINISHERS ▽
            d("detap-spear-mace", new String[]{"detap", "detapspear"}, "finishers",
                    c -> c.detapSpearMace, (c, v) -> c.detapSpearMace = v,
                    "Jab-mode spear pops the totem, mace kills"),
            d("detap-breach", new String[]{"detapbreach"}, "finishers",
                    c -> c.detapBreach, (c, v) -> c.detapBreach = v,
                    "Breach mace pops a low target, dive finishes"),
            d("spear-double-pop", new String[]{"spearpop"}, "finishers",
                    c -> c.spearDoublePop, (c, v) -> c.spearDoublePop = v,
                    "Hold the spear while falling — momentum damage pops twice"),
            d("double-pop", new String[]{"doublepot", "spearmacepop"}, "finishers",
                    c -> c.doublePop, (c, v) -> c.doublePop = v,
                    "Falling onto someone with a spear and a mace: charge the spear into them, then hit with the mace")
    );

    // key|alias → row; sub settings also addressable as "<tech>.<sub>"
    private static final Map<String, Def> BY_KEY = new LinkedHashMap<>();
    /**
     * Each value is a two-element array, the owning Def then the Sub, which callers cast back.
     */
    private static final Map<String, Object[]> BY_SUB = new LinkedHashMap<>(); // [Def, Sub]

    static {
        // Keys go through norm, so "mace-swap" is stored as "maceswap", the same entry its alias
        // gives; when two spellings normalise alike, the later put replaces the earlier and the
        // last row in table order wins.
        for (Def def : DEFS) {
            BY_KEY.put(norm(def.key()), def);
            for (String a : def.aliases()) BY_KEY.put(norm(a), def);
            for (Sub sub : def.subs()) {
                // norm drops the dot, so "tech.sub" is stored as "techsub"; the bare sub key is
                // registered as well, and a sub key shared by two techniques resolves to the later
                // technique.
                BY_SUB.put(norm(def.key() + "." + sub.key()), new Object[]{def, sub});
                BY_SUB.put(norm(sub.key()), new Object[]{def, sub});
            }
        }
    }

    private static String norm(String s) {
        // Lowercases and removes every hyphen, underscore and dot, so "Spear_Mace-Swap" and
        // "spearmaceswap" give the same key; every lookup must pass through this same function to
        // hit the indexes.
        return s.toLowerCase(Locale.ROOT).replace("-", "").replace("_", "").replace(".", "");
    }

    private static String onOff(boolean b) {
        return b ? "on" : "off";
    }

    /** @throws IllegalArgumentException for an unparseable boolean token. */
    private static boolean parseBool(String v, boolean cur) {
        // The token is lowercased first, so "ON" and "Yes" are accepted; any other token throws,
        // and the command bodies forward its message to the user unchanged.
        return switch (v.toLowerCase(Locale.ROOT)) {
            case "on", "true", "yes", "1" -> true;
            case "off", "false", "no", "0" -> false;
            default -> throw new IllegalArgumentException("Use on or off (got '" + v + "')");
        };
    }

    private static <E extends Enum<E>> String[] names(Class<E> t) {
        // Returns the constant names lowercased in declaration order, the form shown to users and
        // accepted back by the variant setter.
        return Arrays.stream(t.getEnumConstants()).map(e -> e.name().toLowerCase(Locale.ROOT)).toArray(String[]::new);
    }

    private static String[] variantNames(VarKind k) {
        // Only STUN has a vocabulary; NONE gives an empty array, which callers read as "no
        // variants".
        return k == VarKind.STUN ? names(TechniqueConfig.StunSlamVariant.class) : new String[]{};
    }

    // ---- completion ----

    public static CompletableFuture<Suggestions> suggestKeys(SuggestionsBuilder b) {
        // Offers canonical keys and dotted sub keys only; aliases work when typed but are never
        // suggested.
        List<String> out = new ArrayList<>();
        for (Def d : DEFS) {
            out.add(d.key());
            for (Sub s : d.subs()) out.add(d.key() + "." + s.key());
        }
        return SharedSuggestionProvider.suggest(out, b);
    }

    public static CompletableFuture<Suggestions> suggestState(String technique, SuggestionsBuilder b) {
        // The typed name is normalised as in apply, so any spelling of a sub with enum names gets
        // those names offered.
        Object[] sub = BY_SUB.get(norm(technique));
        if (sub != null && ((Sub) sub[1]).enumNames().length > 0) {
            return SharedSuggestionProvider.suggest(((Sub) sub[1]).enumNames(), b);
        }
        // Unknown names, plain techniques and flag subs all fall back to on/off.
        return SharedSuggestionProvider.suggest(new String[]{"on", "off"}, b);
    }

    public static CompletableFuture<Suggestions> suggestVariants(String technique, SuggestionsBuilder b) {
        // Unknown keys and techniques without variants give empty suggestions, and the builder is
        // not used.
        Def d = BY_KEY.get(norm(technique));
        return d == null || d.variant() == VarKind.NONE
                ? Suggestions.empty()
                : SharedSuggestionProvider.suggest(variantNames(d.variant()), b);
    }

    // ---- settings feed ----

    /**
     * One setting as a string-valued view with its own read and write closures.
     *
     * @param key display key
     * @param aliases typeable shortcuts (techniques only; [] for variants and subs)
     * @param category the technique's category
     * @param description the setting's description
     * @param enumValues {@code null} = boolean toggle; else the allowed values
     * @param get reads the current value
     * @param set writes a new value
     */
    public record SettingView(
            String key,
            String[] aliases,
            String category,
            String description,
            String[] enumValues,
            Function<TechniqueConfig, String> get,
            BiConsumer<TechniqueConfig, String> set) {
    }

    /**
     * Every setting in {@link #DEFS} order: per technique its on/off toggle,
     * then a {@code <key>-style} row if it has variants, then a
     * {@code <key>-<sub>} row per sub-setting.
     */
    public static List<SettingView> settingViews() {
        // Each view's closures capture its Def, so the views read and write whatever config they
        // are handed later.
        List<SettingView> out = new ArrayList<>();
        for (Def d : DEFS) {
            // The " (dangerous)" suffix is added only here, while rows() passes the flag
            // separately. The toggle view reads as "on"/"off", and its setter runs the text
            // through parseBool, which throws IllegalArgumentException to the caller for an
            // unrecognised token.
            String desc = d.desc() + (d.dangerous() ? " (dangerous)" : "");
            // the toggle itself
            out.add(new SettingView(d.key(), d.aliases(), d.category(), desc, null,
                    c -> onOff(d.get().apply(c)),
                    (c, v) -> d.set().accept(c, parseBool(v, d.get().apply(c)))));
            // variant: an enum row named <key>-style
            if (d.variant() != VarKind.NONE) {
                // The style row's setter lowercases the input before variantSet, which for stun
                // slam uppercases it again for valueOf, so any case works; an unknown name throws
                // IllegalArgumentException to the caller.
                out.add(new SettingView(d.key() + "-style", new String[]{}, d.category(),
                        "Which version of " + d.key() + " the bot uses",
                        variantNames(d.variant()),
                        d.variantGet(),
                        (c, v) -> d.variantSet().accept(c, v.toLowerCase(Locale.ROOT))));
            }
            // subs: rows named <key>-<sub>; a sub without enum names is a flag
            for (Sub sub : d.subs()) {
                // A sub with an empty enumNames array is reported with enumValues null, which
                // SettingView treats as a boolean toggle; the sub's own get and set closures are
                // passed through unwrapped.
                boolean bool = sub.enumNames().length == 0;
                out.add(new SettingView(d.key() + "-" + sub.key(), new String[]{}, d.category(),
                        sub.desc() + " (part of " + d.key() + ")",
                        bool ? null : sub.enumNames(),
                        sub.get(), sub.set()));
            }
        }
        return out;
    }

    // ---- inventory ----

    /** A technique's display facts. */
    public record Row(String key, String category, String description, boolean dangerous) {
    }

    /** Every technique in stable {@link #DEFS} order. */
    public static List<Row> rows() {
        // Sized to the table up front; descriptions appear without the dangerous suffix.
        List<Row> out = new ArrayList<>(DEFS.size());
        for (Def d : DEFS) out.add(new Row(d.key(), d.category(), d.desc(), d.dangerous()));
        return out;
    }

    // ---- driver API ----

    /** True iff the top-level technique {@code key} is currently on under {@code cfg}. */
    public static boolean isOn(TechniqueConfig cfg, String key) {
        Def d = BY_KEY.get(norm(key));
        // Unknown keys give false rather than throwing, and Boolean.TRUE.equals also treats a null
        // getter result as off.
        return d != null && Boolean.TRUE.equals(d.get().apply(cfg));
    }

    /** A technique's variant vocabulary ([] when it has none). */
    public static List<String> variants(String key) {
        Def d = BY_KEY.get(norm(key));
        // Unknown keys and techniques without variants both give an empty immutable list.
        return d == null || d.variant() == VarKind.NONE ? List.of() : List.of(variantNames(d.variant()));
    }

    /** A technique's current variant (null when it has none). */
    public static String variantOf(TechniqueConfig cfg, String key) {
        Def d = BY_KEY.get(norm(key));
        // Tests variantGet rather than the VarKind, which agrees because d() leaves it null for
        // every VarKind.NONE row.
        return d == null || d.variantGet() == null ? null : d.variantGet().apply(cfg);
    }

    /** Set a technique's variant by name (must be in {@link #variants}); false if the key or variant is unknown. */
    public static boolean setVariant(TechniqueConfig cfg, String key, String variant) {
        Def d = BY_KEY.get(norm(key));
        // The contains check is exact and case-sensitive against the lowercase names, so an
        // uppercase name is rejected here even though the settings feed would take it; once it
        // passes, valueOf in the setter has a known name.
        if (d == null || d.variantSet() == null || !variants(key).contains(variant)) return false;
        d.variantSet().accept(cfg, variant);
        return true;
    }

    /**
     * Set the top-level technique {@code key} directly (accepting its
     * canonical, alias, or hyphenless form — the same {@link #BY_KEY}
     * lookup the CLI uses). Returns false iff the key is unknown.
     */
    public static boolean setOn(TechniqueConfig cfg, String key, boolean on) {
        Def d = BY_KEY.get(norm(key));
        if (d == null) return false;
        // Writes through the row's setter, so anti-shield rows keep their setter behaviour;
        // nothing is persisted here, unlike apply.
        d.set().accept(cfg, on);
        return true;
    }

    // ---- command bodies ----

    /** {@code tellarix techniques <technique> on|off} and {@code <technique>.<sub> <value>}. */
    public static int apply(CommandSourceStack src, GameplaySettingsScope scope,
                            String technique, String value) {
        // Returns 0 on every failure and 1 on success as the command result; the team check runs
        // first, so nothing is read from a scope whose team is missing.
        if (!teamExists(src, scope)) return 0;
        TechniqueConfig cfg = scope.techniqueConfig();

        // sub-setting: <technique>.<sub> or a bare sub token
        Object[] subHit = BY_SUB.get(norm(technique));
        // Sub names are tried before technique keys, so a sub token that normalises to a technique
        // key or alias shadows that technique in this command.
        if (subHit != null) {
            Def def = (Def) subHit[0];
            Sub sub = (Sub) subHit[1];
            // Captured before the write so the reply can show the old value next to the new one.
            String before = sub.get().apply(cfg);
            try {
                // For enum subs the input is lowercased and must equal one of enumNames exactly;
                // otherwise the reply lists the options and nothing is written or persisted.
                if (sub.enumNames().length > 0) {
                    String want = value.toLowerCase(Locale.ROOT);
                    if (Arrays.stream(sub.enumNames()).noneMatch(n -> n.equals(want))) {
                        src.sendFailure(VexText.literal("§cInvalid value '" + value + "' for "
                                + def.key() + "." + sub.key() + "§c. Options: §e"
                                + String.join(", ", sub.enumNames())));
                        return 0;
                    }
                }
                // The original value text goes to the sub's setter, and any
                // IllegalArgumentException it throws becomes the failure reply.
                sub.set().accept(cfg, value);
            } catch (IllegalArgumentException e) {
                src.sendFailure(VexText.literal("§c" + e.getMessage()));
                return 0;
            }
            String after = sub.get().apply(cfg);
            // Reached only after a successful write, so a failed command never persists.
            scope.persist(src.getServer());
            src.sendSuccess(() -> VexText.literal("§7[techniques] §e" + def.key() + "." + sub.key()
                    + "§7: §f" + before + " §7→ §a" + after + scopeSuffix(scope)), false);
            return 1;
        }

        // Reached only when the name matched no sub-setting.
        Def def = BY_KEY.get(norm(technique));
        if (def == null) {
            src.sendFailure(VexText.literal("§cUnknown technique '" + technique
                    + "'. §7Try §e/tellarix techniques list"));
            return 0;
        }
        // Example: before is false and value is "yes", so now is true, the reply reads off → on,
        // and the config is persisted; "maybe" fails in parseBool before any write.
        boolean before = def.get().apply(cfg);
        boolean now;
        try {
            now = parseBool(value, before);
        } catch (IllegalArgumentException e) {
            src.sendFailure(VexText.literal("§c" + e.getMessage()));
            return 0;
        }
        // Goes through the row's setter, so whatever the config's setter also changes is saved by
        // the persist that follows.
        def.set().accept(cfg, now);
        scope.persist(src.getServer());
        src.sendSuccess(() -> VexText.literal("§7[techniques] §e" + def.key() + "§7: "
                + (before ? "§aon" : "§coff") + " §7→ " + (now ? "§aon" : "§coff")
                + scopeSuffix(scope)), false);
        return 1;
    }

    public static int applyVariant(CommandSourceStack src, GameplaySettingsScope scope,
                                   String technique, String value) {
        // The team check and both lookups below fail before any config is fetched.
        if (!teamExists(src, scope)) return 0;
        Def def = BY_KEY.get(norm(technique));
        if (def == null) {
            src.sendFailure(VexText.literal("§cUnknown technique '" + technique + "'."));
            return 0;
        }
        // Passing this check also guarantees variantGet and variantSet are non-null for this row.
        if (def.variant() == VarKind.NONE) {
            src.sendFailure(VexText.literal("§c" + def.key() + " has no variants."));
            return 0;
        }
        TechniqueConfig cfg = scope.techniqueConfig();
        String before = def.variantGet().apply(cfg);
        try {
            // The raw value goes to variantSet, which uppercases it for valueOf, so any case
            // works; an unknown name throws, and the reply lists the lowercase options.
            def.variantSet().accept(cfg, value);
        } catch (IllegalArgumentException e) {
            src.sendFailure(VexText.literal("§cInvalid variant '" + value + "' for " + def.key()
                    + "§c. Options: §e" + String.join(", ", variantNames(def.variant()))));
            return 0;
        }
        // Re-read from the config so the reply shows the stored form, such as the lowercase enum
        // name.
        String after = def.variantGet().apply(cfg);
        scope.persist(src.getServer());
        src.sendSuccess(() -> VexText.literal("§7[techniques] §e" + def.key() + "§7 variant: §f"
                + before + " §7→ §a" + after + scopeSuffix(scope)), false);
        return 1;
    }

    /** {@code tellarix techniques list} — every technique with its state, variant and sub-settings. */
    public static int listAll(CommandSourceStack src, GameplaySettingsScope scope) {
        // Walks the whole table, so every technique is listed whether it is on or off.
        if (!teamExists(src, scope)) return 0;
        TechniqueConfig cfg = scope.techniqueConfig();
        StringBuilder sb = new StringBuilder("§6── TellaRix techniques" + scopeSuffix(scope) + " §6──");
        // Starts empty so the first row always opens a header; a category that reappears after
        // another one gets a second header.
        String cat = "";
        for (Def d : DEFS) {
            if (!d.category().equals(cat)) {
                cat = d.category();
                sb.append("\n§6— ").append(cat).append(" —");
            }
            boolean on = d.get().apply(cfg);
            sb.append("\n").append(on ? "§a" : "§7").append(d.key()).append(" §8[")
                    .append(on ? "§aON" : "§cOFF").append("§8]");
            if (d.variant() != VarKind.NONE) {
                // Shown only for rows that have a variant kind, using the getter's lowercase name.
                sb.append(" §7variant=§e").append(d.variantGet().apply(cfg));
            }
            for (Sub s : d.subs()) {
                // Each sub is indented under its technique with its current string value.
                sb.append("\n  §8├ §7").append(s.key()).append(" §8[§f")
                        .append(s.get().apply(cfg)).append("§8]");
            }
        }
        sb.append("\n§8/tellarix techniques <name> on|off  ·  <name> variant <v>  ·  info <name>");
        // Built into a local first, so the success lambda captures one finished, effectively final
        // string.
        String out = sb.toString();
        src.sendSuccess(() -> VexText.literal(out), false);
        return 1;
    }

    /** {@code tellarix techniques info <name>} — one technique's details; a sub-setting name shows its parent. */
    public static int showOne(CommandSourceStack src, GameplaySettingsScope scope, String technique) {
        if (!teamExists(src, scope)) return 0;
        // Technique keys win. Only when none matches is the name tried as a sub-setting, and then
        // the sub's parent technique is shown.
        Def def = BY_KEY.get(norm(technique));
        if (def == null) {
            Object[] subHit = BY_SUB.get(norm(technique));
            if (subHit != null) def = (Def) subHit[0];
        }
        if (def == null) {
            src.sendFailure(VexText.literal("§cUnknown technique '" + technique + "'."));
            return 0;
        }
        TechniqueConfig cfg = scope.techniqueConfig();
        Def d = def;
        StringBuilder sb = new StringBuilder("§6" + d.key() + " §8(" + d.category() + ")");
        sb.append("\n§7").append(d.desc());
        sb.append("\n§7state: ").append(d.get().apply(cfg) ? "§aON" : "§cOFF");
        if (d.variant() != VarKind.NONE) {
            // All variant names are listed, and the one equal to the getter's lowercase output is
            // highlighted.
            String cur = d.variantGet().apply(cfg);
            sb.append("\n§7variants: ");
            for (String n : variantNames(d.variant())) {
                sb.append(n.equals(cur) ? "§a" + n + "§7 " : "§8" + n + "§7 ");
            }
        }
        for (Sub s : d.subs()) {
            sb.append("\n§7  ").append(s.key()).append(" = §f").append(s.get().apply(cfg))
                    .append(" §8— ").append(s.desc());
            // Enum subs also list their allowed values after the description.
            if (s.enumNames().length > 0) {
                sb.append(" §8(").append(String.join(", ", s.enumNames())).append(")");
            }
        }
        String out = sb.toString();
        src.sendSuccess(() -> VexText.literal(out), false);
        return 1;
    }

    private static boolean teamExists(CommandSourceStack src, GameplaySettingsScope scope) {
        // Delegates to the scope; on failure the reply names the missing team, and callers return
        // 0.
        if (scope.teamExists()) return true;
        src.sendFailure(VexText.literal("§cNo team named '§e" + scope.teamName() + "§c'."));
        return false;
    }

    private static String scopeSuffix(GameplaySettingsScope scope) {
        // A null team name gives no suffix; otherwise every reply ends by naming the team whose
        // settings were shown or changed.
        String t = scope.teamName();
        return t == null ? "" : " §8(team " + t + ")";
    }
}
