/*
 * The settings screen's payload: every setting and technique row with its value and tab, then the
 * tabs in order with their blurbs. The rows come from SettingsCli's table and TechniquesCli's
 * setting views, each placed on a tab by SettingCategories.
 */
package tellarix.net;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import tellarix.BotSettings;
import tellarix.gui.SettingCategories;
import tellarix.settings.GameplaySettingsScope;
import tellarix.settings.SettingsCli;
import tellarix.settings.TechniquesCli;

/** The settings screen's rows and tabs. */
public record SettingsSnapshot(List<Row> rows, List<Tab> tabs) implements CustomPacketPayload {
    /** One setting: its key, value, tab, description and allowed values (empty for free text). */
    public record Row(String key, String value, String tab, String description, List<String> options) {}

    /** A tab in screen order, with its section and one-line blurb. */
    public record Tab(String name, String section, String blurb) {}

    public static final Identifier CHANNEL = Identifier.parse("tellarix:settings");
    public static final Type<SettingsSnapshot> TYPE = new Type<>(CHANNEL);

    /** The global settings and techniques as the screen shows them. */
    public static SettingsSnapshot global() {
        List<Row> rows = new ArrayList<>();
        for (SettingsCli.Setting s : SettingsCli.SETTINGS) {
            rows.add(new Row(s.key(), SettingsCli.get(s, GameplaySettingsScope.GLOBAL), SettingCategories.of(s.key()),
                    s.description(), SettingsCli.options(s)));
        }
        for (TechniquesCli.SettingView v : TechniquesCli.settingViews()) {
            rows.add(new Row(v.key(), v.get().apply(BotSettings.techniques), SettingCategories.of(v.key()), v.description(),
                    v.enumValues() == null ? List.of("on", "off") : List.of(v.enumValues())));
        }
        List<Tab> tabs = new ArrayList<>();
        for (String t : SettingCategories.ORDER) tabs.add(new Tab(t, SettingCategories.section(t), SettingCategories.blurb(t)));
        return new SettingsSnapshot(rows, tabs);
    }

    public static final StreamCodec<FriendlyByteBuf, SettingsSnapshot> CODEC = CustomPacketPayload.codec(
            (s, buf) -> {
                buf.writeVarInt(s.rows().size());
                for (Row r : s.rows()) {
                    buf.writeUtf(r.key(), 64);
                    buf.writeUtf(r.value(), 256);
                    buf.writeUtf(r.tab(), 32);
                    buf.writeUtf(r.description(), 512);
                    buf.writeVarInt(r.options().size());
                    for (String o : r.options()) buf.writeUtf(o, 64);
                }
                buf.writeVarInt(s.tabs().size());
                for (Tab t : s.tabs()) {
                    buf.writeUtf(t.name(), 32);
                    buf.writeUtf(t.section(), 32);
                    buf.writeUtf(t.blurb(), 256);
                }
            },
            buf -> {
                int n = buf.readVarInt();
                List<Row> rows = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    String key = buf.readUtf(64), value = buf.readUtf(256), tab = buf.readUtf(32), desc = buf.readUtf(512);
                    int m = buf.readVarInt();
                    List<String> options = new ArrayList<>(m);
                    for (int j = 0; j < m; j++) options.add(buf.readUtf(64));
                    rows.add(new Row(key, value, tab, desc, options));
                }
                int t = buf.readVarInt();
                List<Tab> tabs = new ArrayList<>(t);
                for (int i = 0; i < t; i++) tabs.add(new Tab(buf.readUtf(32), buf.readUtf(32), buf.readUtf(256)));
                return new SettingsSnapshot(rows, tabs);
            });

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
