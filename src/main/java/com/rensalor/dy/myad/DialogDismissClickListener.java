/*
 * Close handler that dismisses the dialog and then interrupts dialogThread so DialogCarouselThread
 * returns; dialogThread must be non-null by the time of the click.
 */
package com.rensalor.dy.myad;

import android.app.Dialog;
import android.view.View;

final class DialogDismissClickListener implements View.OnClickListener {
	private final Dialog dialog;
	private ManageAD ad;

	DialogDismissClickListener(ManageAD outerThis, Dialog dialog) {
		this.ad = outerThis;
		this.dialog = dialog;
	}

	public final void onClick(View view) {
		dialog.dismiss();
		ad.dialogThread.interrupt();
	}
}
