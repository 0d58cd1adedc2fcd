/*
 * Runnable that shows the track-info dialog for an item that has no tag data. The title and
 * description come from the item, and all other fields are blanked.
 */
package com.evlanex.masterburungglatikpikat;

final class ShowUntaggedTrackInfo implements Runnable {
final Audio273789 owner;
final AudioItem item;

ShowUntaggedTrackInfo(Audio273789 owner,AudioItem item) {
	this.owner = owner;
	this.item = item;
}
@Override
public void run() {
	this.owner.removeDialog(3);
	
	Audio273789.resetTrackInfo(this.owner);

	// Here the dialog is prepared before the fields are set, unlike CoverArtListener; the views
	// are refreshed afterwards.
	Audio273789.prepareTrackInfoDialog(this.owner);

	this.owner.trackInfoTitle = this.item.title;
	this.owner.trackInfoArtist = "";
	this.owner.trackInfoAlbum = "";
	this.owner.trackInfoYear = "";
	this.owner.trackInfoShoutcast = "";
	this.owner.trackInfoDescription = this.item.description;
	
	Audio273789.refreshTrackInfoViews(this.owner);
	this.owner.showingTrackInfo = true;
	this.owner.showDialog(2);
}
}
