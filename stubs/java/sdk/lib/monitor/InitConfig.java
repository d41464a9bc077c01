// Stand-in for the monitoring SDK's init configuration (the SDK cannot be had).
package sdk.lib.monitor;

import java.util.List;

/**
 * The monitoring switches and limits the app sets before init.
 */
public class InitConfig {
    public final Object params;
    public boolean logEnabled;
    public boolean crashEnabled;
    public boolean anrEnabled;
    public boolean networkEnabled;
    public boolean tracingEnabled;
    public boolean securityEnabled;
    public boolean privacyEnabled;
    public boolean heartbeatEnabled;
    public int maxRetryCount;
    public long retryTimeoutMillis;
    public Object reportProxy;
    public List<String> excludedHosts;
    public Object excludeCallback;

    public InitConfig(Object params) {
        this.params = params;
    }
}
