/*
 * Common contract for the scheme builders: getSchema returns a non-null jump string.
 */
package app.tea.host;

import org.jetbrains.annotations.NotNull;

public interface SchemeInfo {

    @NotNull
    String getSchema();

}
