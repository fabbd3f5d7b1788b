/*
 * A bot's settings as it should act on them: its team's value when it is on a team, otherwise the
 * global one. Made afresh for each read, so a change takes effect at once.
 */
package tellarix;

import java.util.concurrent.ThreadLocalRandom;

import tellarix.settings.TechniqueConfig;
import tellarix.team.TeamManager;

/** One bot's settings. */
public final class EffectiveSettings {
    /**
     * The bot's team, looked up once when the object is built; it is null when the bot is on no
     * team, and then every getter falls back to the matching BotSettings field.
     */
    private final TeamManager.BotTeam team;

    /**
     * Team membership is resolved here, so a bot moved to another team is only seen by instances
     * built after the move.
     */
    public EffectiveSettings(String botName) {
        team = TeamManager.getTeamForMember(botName);
    }

    public static EffectiveSettings of(String botName) {
        return new EffectiveSettings(botName);
    }

    /**
     * Hands back the team's or the global TechniqueConfig object itself, so writing to its fields
     * changes the stored settings rather than a copy.
     */
    public TechniqueConfig techniques() { return team != null ? team.techniques : BotSettings.techniques; }

    public double attackRange() { return team != null ? team.attackRange : BotSettings.attackRange; }

    /**
     * Reads through techniques(), so a team member gets its team's pearl-catch flag even though no
     * team field is named here.
     */
    public boolean usePearlCatch() { return techniques().pearlCatch; }

    public TechniqueConfig.PearlCatchVariant pearlCatchType() { return techniques().pearlCatchVariant; }

    public boolean elytraGlide() { return team != null ? team.elytraGlide : BotSettings.elytraGlide; }

    public boolean buildUp() { return team != null ? team.buildUp : BotSettings.buildUp; }

    public double buildUpMinHeight() { return team != null ? team.buildUpMinHeight : BotSettings.buildUpMinHeight; }

    public BotSettings.BridgeMode bridgeMode() { return team != null ? team.bridgeMode : BotSettings.bridgeMode; }

    public boolean webEscape() { return team != null ? team.webEscape : BotSettings.webEscape; }

    public boolean riptideUnderwater() { return team != null ? team.riptideUnderwater : BotSettings.riptideUnderwater; }

    public boolean shootGhasts() { return team != null ? team.shootGhasts : BotSettings.shootGhasts; }

    public boolean autoTarget() { return team != null ? team.autoTarget : BotSettings.autoTarget; }

    public boolean targetPlayers() { return team != null ? team.targetPlayers : BotSettings.targetPlayers; }

    public boolean targetBots() { return team != null ? team.targetBots : BotSettings.targetBots; }

    public boolean ignoreCreative() { return team != null ? team.ignoreCreative : BotSettings.ignoreCreative; }

    public boolean doBlockExplosion() { return team != null ? team.doBlockExplosion : BotSettings.doBlockExplosion; }

    public BotSettings.DifficultyParams difficultyParams() {
        // The difficulty's fixed pair: on NORMAL, roll() compares a draw in [0, 1) to 0.75, so
        // about three rolls in four succeed; HARD's 1.0 makes every roll true, and EASY's 0.4
        // gives about two in five.
        return (team != null ? team.difficulty : BotSettings.difficulty).params;
    }

    /** A combo roll: true with the difficulty's combo chance. */
    public boolean roll() { return ThreadLocalRandom.current().nextDouble() < difficultyParams().comboChance(); }
}
