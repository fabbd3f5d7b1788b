/*
 * The team mining order, as far as the other orders end it: one job recorded per team (by
 * lower-cased name); stop forgets the team's job.
 */
package tellarix.march;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** A team mining out a region. */
public final class TeamMine {
    private TeamMine() {}

    /** One team's mining job. */
    public static final class Job {}

    /** Team (lower-cased) to its running job. */
    private static final Map<String, Job> JOBS = new HashMap<>();

    /** Ends the team's mining job. @return false if it had none. */
    public static boolean stop(String team) {
        return JOBS.remove(team.toLowerCase(Locale.ROOT)) != null;
    }
}
