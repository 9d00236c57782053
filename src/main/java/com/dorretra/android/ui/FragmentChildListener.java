/*
 * Callback interface with a single no-argument method, onChildCall.
 */
package com.dorretra.android.ui;

public interface FragmentChildListener {
	public void onChildCall();
}
