// Stand-in for the plugin manager's plugin list entry (the framework cannot be had).
package lib.plugin.manager.core.fetch;

/**
 * One plugin of the server's list.
 */
public class PluginEntry {
    public String packageName;
    public int version;
    public String downloadUrl;
    public boolean enabled = true;

    public PluginEntry(String packageName, int version, String downloadUrl) {
        this.packageName = packageName;
        this.version = version;
        this.downloadUrl = downloadUrl;
    }
}
