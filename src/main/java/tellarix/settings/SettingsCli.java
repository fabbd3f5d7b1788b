/*
 * The `settings <key> <value>` command, global or for one team, over the settings the bots read.
 * One table names each setting's key and the field that holds it: a static field of BotSettings for
 * the global value, the same-named field of the team, or a field of the scope's TechniqueConfig. A
 * value is parsed by the field's type (on/off, a number, one of an enum's names, text); a change is
 * saved and the reply shows the value before and after.
 */
package tellarix.settings;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CompletableFuture;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.SharedSuggestionProvider;

import tellarix.BotSettings;
import tellarix.i18n.VexText;
import tellarix.team.TeamManager;

/** Settings by key. */
public final class SettingsCli {
    private SettingsCli() {}

    /**
     * One setting: its key, the field that holds it (a "techniques." prefix means the scope's
     * TechniqueConfig), whether teams have their own value, and what it does.
     */
    public record Setting(String key, String field, boolean perTeam, String description) {}

    public static final List<Setting> SETTINGS = List.of(
            new Setting("attackrange", "attackRange", true, "Reach in blocks at which a bot swings"),
            new Setting("pearlcatch", "techniques.pearlCatch", true, "Throw a pearl and catch it with a wind charge for height"),
            new Setting("pearlcatchtype", "techniques.pearlCatchVariant", true, "Which pearl catch the bot throws"),
            new Setting("elytramace", "elytraGlide", true, "Glide in on an elytra before a mace hit"),
            new Setting("buildup", "buildUp", true, "Tower up or bridge to a target out of reach"),
            new Setting("buildupminheight", "buildUpMinHeight", true, "How far above a target must be before towering"),
            new Setting("bridgemode", "bridgeMode", true, "How a bot bridges a gap"),
            new Setting("webescape", "webEscape", true, "Cut, water or pearl out of a cobweb"),
            new Setting("riptideunderwater", "riptideUnderwater", true, "Riptide toward the target while in water"),
            new Setting("shootghasts", "shootGhasts", true, "Shoot at mounts ridden by enemy players"),
            new Setting("autotarget", "autoTarget", true, "Pick targets without being told"),
            new Setting("targetplayers", "targetPlayers", true, "Auto targeting picks players"),
            new Setting("targetbots", "targetBots", true, "Auto targeting picks other teams' bots"),
            new Setting("ignorecreative", "ignoreCreative", true, "Leave players in creative alone"),
            new Setting("doblockexplosion", "doBlockExplosion", true, "TNT and crystal blasts break blocks"),
            new Setting("difficulty", "difficulty", true, "Reaction time and combo chance"),
            new Setting("nullportalteam", "nullPortalTeam", false, "The team the Totem of Null gathers"));

    public static Setting find(String key) {
        for (Setting s : SETTINGS) if (s.key().equalsIgnoreCase(key)) return s;
        return null;
    }

    /** The object holding the setting in this scope (null for BotSettings' statics) and its field. */
    private static Object[] slot(Setting s, GameplaySettingsScope scope) throws ReflectiveOperationException {
        Object owner = scope.teamName() == null ? null : TeamManager.get(scope.teamName());
        String name = s.field();
        if (name.startsWith("techniques.")) {
            owner = scope.techniqueConfig();
            name = name.substring("techniques.".length());
        }
        Class<?> type = owner == null ? BotSettings.class : owner.getClass();
        return new Object[]{owner, type.getField(name)};
    }

    /** The setting's value in this scope, as text. */
    public static String get(Setting s, GameplaySettingsScope scope) {
        try {
            Object[] slot = slot(s, scope);
            Object v = ((Field) slot[1]).get(slot[0]);
            if (v instanceof Boolean b) return b ? "on" : "off";
            return v instanceof Enum<?> e ? e.name().toLowerCase(Locale.ROOT) : String.valueOf(v);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Sets the setting in this scope; IllegalArgumentException for a value of the wrong kind. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static void set(Setting s, GameplaySettingsScope scope, String value) {
        try {
            Object[] slot = slot(s, scope);
            Field f = (Field) slot[1];
            Class<?> t = f.getType();
            Object v;
            if (t == boolean.class) {
                v = switch (value.toLowerCase(Locale.ROOT)) {
                    case "on", "true", "yes", "1" -> true;
                    case "off", "false", "no", "0" -> false;
                    default -> throw new IllegalArgumentException("Use on or off (got '" + value + "')");
                };
            } else if (t == double.class) {
                try {
                    v = Double.parseDouble(value);
                } catch (NumberFormatException e) {
                    throw new IllegalArgumentException("Use a number (got '" + value + "')");
                }
            } else if (t.isEnum()) {
                try {
                    v = Enum.valueOf((Class<Enum>) t, value.toUpperCase(Locale.ROOT));
                } catch (IllegalArgumentException e) {
                    throw new IllegalArgumentException("Use one of " + String.join(", ", options(s)) + " (got '" + value + "')");
                }
            } else {
                v = value;
            }
            f.set(slot[0], v);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An enum setting's values, lowercased; on/off for a toggle; empty otherwise. */
    public static List<String> options(Setting s) {
        try {
            Class<?> t = ((Field) slot(s, GameplaySettingsScope.GLOBAL)[1]).getType();
            if (t == boolean.class) return List.of("on", "off");
            if (!t.isEnum()) return List.of();
            return Arrays.stream(t.getEnumConstants()).map(e -> ((Enum<?>) e).name().toLowerCase(Locale.ROOT)).toList();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The technique category of a settings-screen key, or null when the key is no technique row. */
    public static String techniqueCategory(String key) {
        for (TechniquesCli.SettingView v : TechniquesCli.settingViews()) if (v.key().equalsIgnoreCase(key)) return v.category();
        return null;
    }

    public static CompletableFuture<Suggestions> suggestKeys(SuggestionsBuilder b) {
        List<String> keys = new ArrayList<>();
        for (Setting s : SETTINGS) keys.add(s.key());
        return SharedSuggestionProvider.suggest(keys, b);
    }

    public static CompletableFuture<Suggestions> suggestValues(String key, SuggestionsBuilder b) {
        Setting s = find(key);
        return s == null ? Suggestions.empty() : SharedSuggestionProvider.suggest(options(s), b);
    }

    /** {@code tellarix [team <t>] settings <key> <value>}. */
    public static int apply(CommandSourceStack src, GameplaySettingsScope scope, String key, String value) {
        if (!scope.teamExists()) {
            src.sendFailure(VexText.literal("§cNo team named '§e" + scope.teamName() + "§c'."));
            return 0;
        }
        Setting s = find(key);
        if (s == null) {
            src.sendFailure(VexText.literal("§cUnknown setting '" + key + "'. §7Try §e/tellarix settings"));
            return 0;
        }
        if (scope.teamName() != null && !s.perTeam()) {
            src.sendFailure(VexText.literal("§c" + s.key() + " is a global setting."));
            return 0;
        }
        String before = get(s, scope);
        try {
            set(s, scope, value);
        } catch (IllegalArgumentException e) {
            src.sendFailure(VexText.literal("§c" + e.getMessage()));
            return 0;
        }
        String after = get(s, scope);
        scope.persist(src.getServer());
        String suffix = scope.teamName() == null ? "" : " §8(team " + scope.teamName() + ")";
        src.sendSuccess(() -> VexText.literal("§7[settings] §e" + s.key() + "§7: §f" + before + " §7→ §a" + after + suffix), false);
        return 1;
    }
}
