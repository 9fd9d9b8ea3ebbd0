/*
 * Unity player activity that hands every activity result to the network bridge first, then to the
 * normal superclass handling.
 */
package com.quavano.network.unity;

import android.content.Intent;

import com.unity3d.player.UnityPlayerActivity;

public class Activity extends UnityPlayerActivity {
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		NetworkLinkBridge.onActivityResult(requestCode, resultCode, data);
		super.onActivityResult(requestCode, resultCode, data);
	}
}
