package com.evlanex.masterburungglatikpikat;

final class Audio273790$18 implements Runnable {
final Audio273789 owner;
final AudioItem item;

Audio273790$18(Audio273789 owner,AudioItem item) {
	this.owner = owner;
	this.item = item;
}
@Override
public void run() {
	// Shows the track info with just the title and description, and every tag field blank.
	this.owner.removeDialog(3);
	
	Audio273789.resetTrackInfo(this.owner);

	// Here the dialog is prepared before the fields are filled.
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
