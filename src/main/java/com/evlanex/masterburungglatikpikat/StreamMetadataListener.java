package com.evlanex.masterburungglatikpikat;

final class StreamMetadataListener implements MetadataTask.DownloadCallback {
final Audio273789 owner;
final AudioItem item;

StreamMetadataListener(Audio273789 owner,AudioItem item) {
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
		// Keeps the page only for codes -1 and -3. Other codes leave lastHtml unchanged, and the
		// fall-through just ends the switch.
		case -1 :
		case -3 :
			this.owner.lastHtml = html;
			
		default :
			break;
	}
}
}
