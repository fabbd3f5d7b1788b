/*
 * The tier lab's side that the bots' techniques report to: while a duel runs, its recorder is
 * kept under the bot's name, and the double pops and spear-mace swaps the bot lands are counted in
 * it for the duel's stats. Outside a duel a report records nothing.
 */
package tellarix.tierlab;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Tier lab duels. */
public final class TierLab {
    private TierLab() {}

    /** The recorder of each running duel, by its bot's name. */
    static final Map<String, TierLabRecorder> RECORDERS = new ConcurrentHashMap<>();

    /** A double pop by the bot; spearLanded tells a full one from a mace-only one. */
    public static void onDoublePop(String bot, boolean spearLanded) {
        TierLabRecorder r = RECORDERS.get(bot);
        if (r != null) r.doublePop(spearLanded);
    }

    /** A spear-mace swap strike by the bot. */
    public static void onSpearMaceSwap(String bot) {
        TierLabRecorder r = RECORDERS.get(bot);
        if (r != null) r.spearMaceSwap();
    }
}
