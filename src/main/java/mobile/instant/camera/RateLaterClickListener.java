/*
 * Click handler for postponing the rating prompt: it sets launch_count to -3 and dismisses.
 * ShareActivity adds one per save, so seven more saves (from -2 up to 4) bring the count back to
 * 4.
 */
package mobile.instant.camera;

import android.app.Dialog;
import android.content.SharedPreferences;
import android.view.View;

final class RateLaterClickListener implements View.OnClickListener {

	private final SharedPreferences.Editor editor;
	private final Dialog dialog;

	RateLaterClickListener(SharedPreferences.Editor editor, Dialog dialog) {
		this.editor = editor;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		if (editor != null) {
			// Reset the counter so the rating prompt is postponed.
			editor.putLong("launch_count", -3);
			editor.commit();
		}
		dialog.dismiss();
	}

}
