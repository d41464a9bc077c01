/*
 * Declares a LogSink implementation that adds no members of its own.
 */
package app.tea.device;

import app.core.applog.LogSink;

public final class AppLogNoop implements LogSink {
}
