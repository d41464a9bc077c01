/*
 * Adapts the update dialog's positive button to UpdateWindowListener: a click is forwarded to
 * onReady along with the cached APK file captured when the dialog was built.
 */
package app.plugin.task;

import java.io.File;

import app.widget.UiDialog;

public final class InstallClickListener implements UiDialog.OnPositiveClickListener {
   public final ShowUpdateWindowTask.UpdateWindowListener listener;
   public final File file;

   public InstallClickListener(ShowUpdateWindowTask.UpdateWindowListener listener, File file) {
      super();
      this.listener = listener;
      this.file = file;
   }

   @Override
   public void onClick() {
      listener.onReady(file);
   }
}
