/*
 * Click handler for accepting the rating prompt. It opens the app's store page through a market
 * view intent and stores dontshowagain as true, so ShareActivity stops offering that prompt. It
 * then dismisses the dialog; a null editor skips only the store.
 */
package mobile.instant.camera;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.View;

final class RateAppClickListener implements View.OnClickListener {

	private final Context context;
	private final SharedPreferences.Editor editor;
	private final Dialog dialog;

	RateAppClickListener(Context context, SharedPreferences.Editor editor, Dialog dialog) {
		this.context = context;
		this.editor = editor;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		context.startActivity(new Intent(Intent.ACTION_VIEW, Uri
				.parse("market://details?id=mobile.instant.camera")));
		if (editor != null) {
			editor.putBoolean("dontshowagain", true);
			editor.commit();
		}
		dialog.dismiss();
	}

}
