/*
 * Click handler that closes the given dialog and stores nothing, used as a plain dismiss button.
 */
package mobile.instant.camera;

import android.app.Dialog;
import android.view.View;

final class DismissClickListener implements View.OnClickListener {

  private final Dialog dialog;

  DismissClickListener(Dialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public void onClick(View v) {
    dialog.dismiss();
  }
  
}
