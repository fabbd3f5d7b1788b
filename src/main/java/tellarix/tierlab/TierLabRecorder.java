/*
 * Records one duel as a text track plus per-side tallies. Index 0 is the player and index 1 is the
 * bot. `sample` is meant to run once per tick; it advances the tick counter and appends one
 * position and state line for each fighter. `hit` appends event lines between the samples and
 * updates hit, crit, block, damage and combo counts. `track` returns the raw text, and `stats`
 * condenses the counters and the last sampled health into JSON.
 */
package tellarix.tierlab;

import com.google.gson.JsonObject;

import java.util.Locale;

import net.minecraft.server.level.ServerPlayer;

final class TierLabRecorder {
    /**
     * Starts with a 64K-character capacity so that long tracks resize the buffer less often.
     */
    private final StringBuilder sb = new StringBuilder(64 * 1024);
    private int tick = 0;
    private final int[] hits = new int[2];
    private final int[] crits = new int[2];
    private final int[] blocked = new int[2];
    private final float[] damage = new float[2];
    private final int[] chain = new int[2];
    private final int[] longest = new int[2];
    private final int[] combos = new int[2];
    /**
     * A start of -100 keeps a first hit at any tick of 0 or more outside the 20-tick window, so
     * every chain starts at 1.
     */
    private final int[] lastHit = {-100, -100};
    private float playerHpEnd;
    private float botHpEnd;
    private int doublePops; // double pops where the spear landed, reported under the bot
    private int maceOnly;   // double pops where the spear did not land
    private int spearMaceSwaps;

    TierLabRecorder() {
        // This header names the columns that each `sample` line fills in order, with the tick and
        // the two fighters separated by '|'.
        sb.append("v1 t|px,py,pz,pyaw,ppitch,php,pground,psprint,psneak,pblock,pcharge"
                + "|bx,by,bz,byaw,bpitch,bhp,bground,bsprint,bsneak,bblock,bcharge\n");
    }

    void sample(ServerPlayer player, ServerPlayer bot) {
        tick++;
        sb.append(tick).append('|');
        one(player);
        sb.append('|');
        // With no bot the second field stays empty, and `botHpEnd` keeps its previous value.
        if (bot != null) {
            one(bot);
        }
        sb.append('\n');
        playerHpEnd = player.getHealth() + player.getAbsorptionAmount();
        if (bot != null) {
            botHpEnd = bot.getHealth() + bot.getAbsorptionAmount();
        }
    }

    private void one(ServerPlayer player) {
        // Locale.ROOT forces '.' as the decimal separator. Yaw and pitch are rounded to whole
        // degrees, and health includes absorption. Flags are written as 0 or 1, and the last field
        // is the attack strength scale.
        sb.append(String.format(Locale.ROOT, "%.2f,%.2f,%.2f,%.0f,%.0f,%.1f,%d,%d,%d,%d,%.2f",
                player.getX(), player.getY(), player.getZ(), player.getYRot(), player.getXRot(),
                player.getHealth() + player.getAbsorptionAmount(), player.onGround() ? 1 : 0,
                player.isSprinting() ? 1 : 0, player.isShiftKeyDown() ? 1 : 0, player.isBlocking() ? 1 : 0,
                player.getAttackStrengthScale(0f)));
    }

    void hit(int atTick, boolean byPlayer, float dmg, boolean crit, boolean wasBlocked) {
        int s = byPlayer ? 0 : 1;
        hits[s]++;
        damage[s] += dmg;
        if (crit) crits[s]++;
        if (wasBlocked) blocked[s]++;
        // A chain grows while hits by the same side come within 20 ticks of each other. For
        // example, hits at ticks 10, 25 and 40 give chains of 1, 2 and 3, and the third hit counts
        // one combo; a fourth hit reaches 4 and adds no further combo.
        chain[s] = (atTick - lastHit[s] <= 20) ? chain[s] + 1 : 1;
        if (chain[s] == 3) combos[s]++;
        longest[s] = Math.max(longest[s], chain[s]);
        // Any landed hit breaks the other side's chain.
        chain[1 - s] = 0;
        lastHit[s] = atTick;
        // Event lines have the form h,tick,p|b,damage,crit,blocked, so readers can tell them from
        // sample lines by the leading "h".
        sb.append(String.format(Locale.ROOT, "h,%d,%s,%.2f,%d,%d\n", atTick, byPlayer ? "p" : "b", dmg,
                crit ? 1 : 0, wasBlocked ? 1 : 0));
    }

    void doublePop(boolean spearLanded) {
        if (spearLanded) {
            doublePops++;
        } else {
            maceOnly++;
        }
    }

    void spearMaceSwap() {
        spearMaceSwaps++;
    }

    String track() {
        return sb.toString();
    }

    JsonObject stats(String winner) {
        JsonObject o = new JsonObject();
        o.addProperty("winner", winner);
        o.addProperty("ticks", tick);
        String[] names = {"player", "bot"};
        for (int s = 0; s < 2; s++) {
            JsonObject e = new JsonObject();
            e.addProperty("hits", hits[s]);
            e.addProperty("crits", crits[s]);
            // Rounds to one decimal place: 12.345 becomes 123.45, then 123, then 12.3.
            e.addProperty("damage", Math.round(damage[s] * 10f) / 10.0);
            e.addProperty("blocked", blocked[s]);
            e.addProperty("combos", combos[s]);
            e.addProperty("longest_combo", longest[s]);
            // Double-pop and spear-mace swap counts are reported only in the bot's entry.
            if (s == 1) {
                e.addProperty("double_pops", doublePops);
                e.addProperty("double_pop_mace_only", maceOnly);
                e.addProperty("spear_mace_swaps", spearMaceSwaps);
            }
            o.add(names[s], e);
        }
        o.addProperty("player_hp_end", Math.round(playerHpEnd * 10f) / 10.0);
        o.addProperty("bot_hp_end", Math.round(botHpEnd * 10f) / 10.0);
        return o;
    }
}
