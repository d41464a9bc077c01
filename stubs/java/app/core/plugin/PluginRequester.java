// Stand-in for the plugin framework's request interface (the framework cannot be had).
package app.core.plugin;

/**
 * The host's network side of the plugin framework: posts the plugin list request.
 */
public interface PluginRequester {
    /**
     * Posts {@code body} to {@code url} and returns the response text, or null on failure.
     */
    String requestPlugin(int index, String url, byte[] body, String contentType);

    String getPluginDid();
}
