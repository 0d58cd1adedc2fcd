/*
 * Runs when track info for an item has loaded: it fills the owner's track-info fields and then
 * shows the track-info dialog. The title and description always come from the item. Artist, album
 * and year come from the loaded info, or are blanked when that info is null.
 */
package com.evlanex.masterburungglatikpikat;

final class CoverArtListener implements TrackInfoCallback {
final Audio273789 owner;
final AudioItem item;

CoverArtListener(Audio273789 owner,AudioItem item) {
	this.owner = owner;
	this.item = item;
}

@Override
public void onTrackInfoLoaded(TrackInfo trackInfo) {
	this.owner.removeDialog(3);
	
	Audio273789.resetTrackInfo(this.owner);

	this.owner.trackInfoTitle = this.item.title;
	
	if(trackInfo != null) {
		this.owner.trackInfoArtist = trackInfo.artist;
		this.owner.trackInfoAlbum = trackInfo.album;
		this.owner.trackInfoYear = trackInfo.year;
	} else {
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
	}
	
	this.owner.trackInfoShoutcast = "";
	this.owner.trackInfoDescription = this.item.description;
	
	// The views are refreshed and the showing flag is set before the dialog is prepared and shown,
	// so it opens with the new values.
	Audio273789.refreshTrackInfoViews(this.owner);
	this.owner.showingTrackInfo = true;
	Audio273789.prepareTrackInfoDialog(this.owner);
	this.owner.showDialog(2);
}
}
