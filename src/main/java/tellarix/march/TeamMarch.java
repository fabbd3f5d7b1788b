/*
 * The team march order, as far as the other orders end it: one march recorded per team (by
 * lower-cased name); stop forgets the team's march.
 */
package tellarix.march;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** A team walking in formation to a destination. */
public final class TeamMarch {
    private TeamMarch() {}

    /** One team's march. */
    static final class March {}

    /** Team (lower-cased) to its running march. */
    private static final Map<String, March> MARCHES = new HashMap<>();

    /** Ends the team's march. @return false if it had none. */
    public static boolean stop(String team) {
        return MARCHES.remove(team.toLowerCase(Locale.ROOT)) != null;
    }
}
