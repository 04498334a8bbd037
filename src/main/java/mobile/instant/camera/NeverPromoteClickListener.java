/*
 * Click handler for declining the promotion dialog. It stores dontpromoteagain as true, which
 * ShareActivity checks before offering that dialog, then dismisses it. A null editor skips the
 * store but still dismisses.
 */
package mobile.instant.camera;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;

final class NeverPromoteClickListener implements View.OnClickListener {

  private final SharedPreferences.Editor editor;
  private final Dialog dialog;
  
  NeverPromoteClickListener(SharedPreferences.Editor editor, Dialog dialog) {
    this.editor = editor;
    this.dialog = dialog;
  }

  @Override
  public void onClick(View v) {
    if (editor != null) {
      editor.putBoolean("dontpromoteagain", true);
      editor.commit();
    }
    dialog.dismiss();
  }
  
}
