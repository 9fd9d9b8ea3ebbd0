/*
 * Forwards each activity result to the network bridge before the superclass handles it, on a
 * different base activity than the plain Unity one.
 */
package com.quavano.network.unity.galnofen;

import android.content.Intent;

import com.quavano.network.unity.NetworkLinkBridge;

public class Activity extends galnofen.android.unity.Activity {
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		NetworkLinkBridge.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
}
