package de.obvatia.layout;

import android.app.AlertDialog;
import android.content.Context;
import android.text.Html;

/**
 * The app's dialog builder. setMessage(int) keeps this type, so a chain can go on with it, and
 * setMessageHtml shows a message written in HTML.
 */
public class CustomAlertDialog extends AlertDialog.Builder {

	public CustomAlertDialog(Context context) {
		super(context);
	}

	@Override
	public CustomAlertDialog setMessage(int messageId) {
		super.setMessage(messageId);
		return this;
	}

	public CustomAlertDialog setMessageHtml(String html) {
		super.setMessage(Html.fromHtml(html));
		return this;
	}
}
