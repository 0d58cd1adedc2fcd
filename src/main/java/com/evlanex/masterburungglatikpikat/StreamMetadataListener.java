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
		// Keeps the page only when it is not a statistics page or could not be reached. Other codes
		// leave lastHtml unchanged, and the fall-through just ends the switch.
		case MetadataTask.PAGE_NOT_STATISTICS :
		case MetadataTask.PAGE_UNREACHABLE :
			this.owner.lastHtml = html;
			
		default :
			break;
	}
}
}
