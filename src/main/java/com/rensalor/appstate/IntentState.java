package com.rensalor.appstate;

import android.content.Intent;

/**
 * Mutable holder pairing an Intent with an enabled flag; starts as null and false.
 */
public final class IntentState {
	private Intent intent;
	private boolean enabled;

	public Intent getIntent() {
		return intent;
	}

	public void setIntent(Intent intent) {
		this.intent = intent;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
