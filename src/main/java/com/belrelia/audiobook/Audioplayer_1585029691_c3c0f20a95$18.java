/*
 * Runnable that closes dialog 3, drops the pending track info request and item, then opens dialog
 * 2 showing only the item's title and uri.
 */
package com.belrelia.audiobook;

final class Audioplayer_1585029691_c3c0f20a95$18 implements Runnable {
	Audioplayer_1585029691_c3c0f20a95$18(Audioplayer_1585029691_c3c0f20a95 activity, AudioItem item) { this.activity = activity; this.item = item; }
	final Audioplayer_1585029691_c3c0f20a95 activity;
	final AudioItem item;
	
	@Override
	public final void run() {
		this.activity.removeDialog(3);
		this.activity.clearTrackInfoTask();
		this.activity.clearTrackInfoItem();
		this.activity.trackInfoTitle = this.item.title;
		// Artist, album, genre and comment are set to empty strings so that values left from an
		// earlier item are not shown.
		this.activity.trackInfoArtist = "";
		this.activity.trackInfoAlbum = "";
		this.activity.trackInfoGenre = "";
		this.activity.trackInfoComment = "";
		this.activity.trackInfoDescription = this.item.uri;
		this.activity.resetTrackInfoScroll();
		this.activity.showingTrackInfo = true;
		this.activity.showDialog(2);
	}
}
