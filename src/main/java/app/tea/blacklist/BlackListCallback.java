package app.tea.blacklist;

import app.core.game.dialog.UpdateDialogs;
import app.core.game.launch.helper.LaunchHelper;

/**
 * Bridges the dialog confirm button to the launch callback.
 */
public final class BlackListCallback implements UpdateDialogs.OnConfirmListener {

    public final LaunchHelper.LaunchCallback callback;

    public BlackListCallback(LaunchHelper.LaunchCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onConfirm() {
        // Confirming the dialog finishes the launch with a null argument.
        this.callback.onFinish(null);
    }
}
