/*
 * Runs the settings commands through Harness, whose run returns the text the commands printed.
 * Each result is checked three ways: the reply, the static BotSettings fields, and the per-bot
 * values from EffectiveSettings. The first test puts a team value on top of a global one and
 * reloads with restart. The second sends bad input and checks that nothing changed. The third
 * reads the settings-screen payload a player receives and checks how its rows are grouped into
 * tabs.
 */
package tellarix.settings;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tellarix.BotSettings;
import tellarix.EffectiveSettings;
import tellarix.Harness;
import tellarix.gui.SettingCategories;
import tellarix.net.SettingsSnapshot;

class SettingsTest {
    @Test
    void teamValuesWinForTheirBotsAndSurviveARestart(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir)) {
            // The assertions below expect Bot1 to be on team red and Bot2 to be on no team, so the
            // override tests rely on this split.
            h.run("join Alice", "tellarix team red create", "@Alice panel spawn 1 - red here", "@Alice panel spawn 1 - - here");
            // The reply shows old → new, so 3.0 is the default attack range.
            assertTrue(h.run("tellarix settings attackrange 3.5").contains("attackrange: 3.0 → 3.5"));
            assertTrue(h.run("tellarix team red settings doblockexplosion false").contains("doblockexplosion: on → off (team red)"));
            h.run("tellarix settings bridgemode god");
            // Bot1 is on red, so red's off hides the global on, while Bot2 has no team and gets
            // the global value.
            assertFalse(EffectiveSettings.of("Bot1").doBlockExplosion());
            assertTrue(EffectiveSettings.of("Bot2").doBlockExplosion());
            assertEquals(3.5, EffectiveSettings.of("Bot2").attackRange());
            // Red's bots still read 3.0 after the global change to 3.5, so red's value wins for
            // this key too, even though only doblockexplosion was set on red.
            assertEquals(3.0, EffectiveSettings.of("Bot1").attackRange());
            // restart reloads from files under dir, so the checks after it prove the global and
            // team values were saved.
            h.restart();
            assertEquals(3.5, BotSettings.attackRange);
            assertEquals(BotSettings.BridgeMode.GOD, BotSettings.bridgeMode);
            assertFalse(EffectiveSettings.of("Bot1").doBlockExplosion());
        }
    }

    @Test
    void unknownKeysAndBadValuesFailWithoutChange(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir)) {
            // None of these rejected commands may change anything; the last two checks confirm
            // that attackrange and webescape kept their defaults.
            assertTrue(h.run("tellarix settings nosuch 1").contains("Unknown setting 'nosuch'"));
            assertTrue(h.run("tellarix settings attackrange far").contains("Use a number (got 'far')"));
            assertTrue(h.run("tellarix settings webescape maybe").contains("Use on or off (got 'maybe')"));
            assertTrue(h.run("tellarix settings difficulty insane").contains("Use one of easy, normal, hard (got 'insane')"));
            assertTrue(h.run("tellarix team blue settings webescape off").contains("No team named 'blue'"));
            h.run("tellarix team blue create");
            // Some keys apply only server-wide, and a team may not override them.
            assertTrue(h.run("tellarix team blue settings nullportalteam x").contains("nullportalteam is a global setting."));
            assertEquals(3.0, BotSettings.attackRange);
            assertTrue(BotSettings.webEscape);
        }
    }

    @Test
    void settingsScreenGetsEveryRowOnOneTab(@TempDir Path dir) throws Exception {
        try (Harness h = new Harness(dir)) {
            h.run("join Alice");
            // A player running the command receives the screen as a payload, which the feed prints
            // as the record's toString, so the checks match record text.
            String feed = h.run("@Alice /tellarix settings");
            assertTrue(feed.startsWith("[Alice] payload tellarix:settings SettingsSnapshot[rows=[Row[key=attackrange, value=3.0, tab=Combat"));
            assertTrue(feed.contains("Row[key=buildup, value=on, tab=Movement"));
            assertTrue(feed.contains("Row[key=webescape, value=on, tab=Survival"));
            assertTrue(feed.contains("Row[key=doblockexplosion, value=on, tab=Server"));
            SettingsSnapshot s = SettingsSnapshot.global();
            // Tabs come in this fixed order, and every row's tab must be listed in
            // SettingCategories.ORDER.
            assertEquals(List.of("Combat", "Survival", "Movement", "Server"), s.tabs().stream().map(SettingsSnapshot.Tab::name).toList());
            for (SettingsSnapshot.Row r : s.rows()) assertTrue(SettingCategories.ORDER.contains(r.tab()), r.key());
            // Technique keys such as the hyphenated stun-slam also map to a tab.
            assertEquals("Combat", SettingCategories.of("stun-slam"));
            assertEquals("Server", SettingCategories.of("nullportalteam"));
        }
    }
}
