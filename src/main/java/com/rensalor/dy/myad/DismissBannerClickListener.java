/*
 * Close handler that removes the owner's full layout and close icon from the static
 * OutterAD.fullWindowManager, with no null check and no recording.
 */
package com.rensalor.dy.myad;

import android.view.View;

final class DismissBannerClickListener implements View.OnClickListener {
	private OutterAD owner;

	DismissBannerClickListener(OutterAD outerThis) {
		this.owner = outerThis;
	}

	public final void onClick(View v) {
		OutterAD.fullWindowManager.removeView(owner.fullLayout);
		OutterAD.fullWindowManager.removeView(owner.fullCloseIcon);
	}
}
