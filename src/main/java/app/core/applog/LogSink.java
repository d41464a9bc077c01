package app.core.applog;

/**
 * Where AppLog may hand its log lines; the app passes one that adds nothing.
 */
public interface LogSink {
}
