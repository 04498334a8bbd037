/*
 * Click handler for accepting the promotion dialog. It opens a chooser to send the share_string
 * text as text/html and stores dontpromoteagain as true, so ShareActivity stops offering that
 * dialog. Then it dismisses the dialog; with a null editor, the dialog can return on a later save.
 */
package mobile.instant.camera;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

final class ShareAppClickListener implements View.OnClickListener {

	private final Context context;
	private final SharedPreferences.Editor editor;
	private final Dialog dialog;

	ShareAppClickListener(Context context, SharedPreferences.Editor editor, Dialog dialog) {
		this.context = context;
		this.editor = editor;
		this.dialog = dialog;
	}

	@Override
	public void onClick(View v) {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.setType("text/html");
		shareIntent.putExtra(Intent.EXTRA_TEXT, 
				this.context.getString(R.string.share_string));
		context.startActivity(Intent.createChooser(shareIntent, "Share app"));
		if (editor != null) {
			editor.putBoolean("dontpromoteagain", true);
			editor.commit();
		}
		dialog.dismiss();
	}

}
