/*
 * The settings screen's payload: every setting as a row (key, value, tab).
 */
package tellarix.net;

import java.util.List;

/** The settings screen's rows. */
public record SettingsSnapshot(List<String> rows) {
}
