/*
 * Runnable that removes the owner's dialog 3 and shows a long toast saying the track info could
 * not be obtained.
 */
package com.evlanex.masterburungglatikpikat;

import android.widget.Toast;

final class ShowTrackInfoUnavailable implements Runnable {
final Audio273789 owner;

ShowTrackInfoUnavailable(Audio273789 owner) {
	this.owner = owner;
}
@Override
public void run() {
	this.owner.removeDialog(3);
	Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}
}
