package com.evlanex.masterburungglatikpikat;

final class Audio273790$16 implements MetadataTask.DownloadCallback {
final Audio273789 owner;
final AudioItem item;

Audio273790$16(Audio273789 owner,AudioItem item) {
	this.owner = owner;
	this.item = item;
}

@Override
public void onMetadataDownloaded(StreamMetadata metadata) {
	Audio273789.onMetadataLoaded(this.owner, this.item, metadata);
}

@Override
public void onPageDownloaded(String html, int resultCode) {
	switch(resultCode) {
		// Stores the page only for result codes -1 and -3. Any other code keeps the previous
		// lastHtml.
		case -1 :
		case -3 :
			this.owner.lastHtml = html;
			
		default :
			break;
	}
}
};
