// Stand-in for the plugin framework's installed plugin info (the framework cannot be had).
package lib.plugin.framework.model;

/**
 * An installed plugin; version code 0 when the plugin is not installed.
 */
public class PluginInfo {
    public final String packageName;
    public final int versionCode;

    public PluginInfo(String packageName, int versionCode) {
        this.packageName = packageName;
        this.versionCode = versionCode;
    }

    @Override
    public String toString() {
        return "PluginInfo{packageName=" + packageName + ", versionCode=" + versionCode + "}";
    }
}
