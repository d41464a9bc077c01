// Stand-in for the plugin manager's download callback (the framework cannot be had).
package lib.plugin.manager.core.fetch;

/**
 * Told once when a plugin download ends: code {@link #SUCCESS} with the file's path, else the
 * HTTP status or {@link #FAILED} with a message.
 */
public interface DownloadCallback {
    int SUCCESS = 1;
    int FAILED = 901;

    void onResult(int code, String detail);
}
