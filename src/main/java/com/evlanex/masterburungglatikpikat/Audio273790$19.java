package com.evlanex.masterburungglatikpikat;

import android.widget.Toast;

final class Audio273790$19 implements Runnable {
final Audio273789 owner;

Audio273790$19(Audio273789 owner) {
	this.owner = owner;
}
@Override
public void run() {
	// Dismisses dialog 3, then shows a long toast saying track info is unavailable.
	this.owner.removeDialog(3);
	Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
