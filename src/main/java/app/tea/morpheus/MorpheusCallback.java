/*
 * Implements Monitor by only logging a fixed message when onFinish is called.
 */
package app.tea.morpheus;

import app.core.plugin.Monitor;
import app.core.plugin.base.config.MiniApkConfig;

public final class MorpheusCallback implements Monitor {

    @Override
    public void onFinish() {
        MiniApkConfig.log("MorpheusInitiator", "onFinish: ");
    }
}
