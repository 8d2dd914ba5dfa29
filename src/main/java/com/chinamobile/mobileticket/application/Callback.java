/*
 * A single-method hook; the implementer decides how the main screen is opened.
 */
package com.chinamobile.mobileticket.application;

/**
 * Called by the first-run guide when the user leaves it.
 */
public interface Callback {

	public void startMainActivity();
}
