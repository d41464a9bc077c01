/*
 * Adapts a dialog's positive-button click into a call to the wrapped LaunchCallback's onFinish
 * with a null argument.
 */
package app.tea.blacklist;

import app.widget.UiDialog;
import app.core.game.launch.helper.LaunchHelper;

public final class BlackListCallback implements UiDialog.OnPositiveClickListener {

    public final LaunchHelper.LaunchCallback callback;

    public BlackListCallback(LaunchHelper.LaunchCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick() {
        this.callback.onFinish(null);
    }
}
