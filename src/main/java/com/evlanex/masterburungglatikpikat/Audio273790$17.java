package com.evlanex.masterburungglatikpikat;

final class Audio273790$17 implements TrackInfoCallback {
final Audio273789 owner;
final AudioItem item;

Audio273790$17(Audio273789 owner,AudioItem item) {
	this.owner = owner;
	this.item = item;
}

@Override
public void onTrackInfoLoaded(TrackInfo ti) {
	// Dialog 3 is removed first, and dialog 2 is shown only after all fields are filled.
	this.owner.removeDialog(3);
	
	Audio273789.resetTrackInfo(this.owner);

	this.owner.trackInfoTitle = this.item.title;
	
	// Without loaded tags, artist, album and year are shown blank rather than left from earlier.
	if(ti != null) {
		this.owner.trackInfoArtist = ti.artist;
		this.owner.trackInfoAlbum = ti.album;
		this.owner.trackInfoYear = ti.year;
	} else {
		this.owner.trackInfoArtist = "";
		this.owner.trackInfoAlbum = "";
		this.owner.trackInfoYear = "";
	}
	
	this.owner.trackInfoShoutcast = "";
	this.owner.trackInfoDescription = this.item.description;
	
	Audio273789.refreshTrackInfoViews(this.owner);
	this.owner.showingTrackInfo = true;
	Audio273789.prepareTrackInfoDialog(this.owner);
	this.owner.showDialog(2);
}
}
