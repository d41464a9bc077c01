/*
 * Adapts the update dialog's negative button to UpdateWindowListener: a click is forwarded to
 * onDismiss on the listener given at construction.
 */
package app.plugin.task;

import app.widget.UiDialog;

public final class CancelClickListener implements UiDialog.OnNegativeClickListener {
   public final ShowUpdateWindowTask.UpdateWindowListener listener;

   public CancelClickListener(ShowUpdateWindowTask.UpdateWindowListener listener) {
      super();
      this.listener = listener;
   }

   @Override
   public void onClick() {
      listener.onDismiss();
   }
}
