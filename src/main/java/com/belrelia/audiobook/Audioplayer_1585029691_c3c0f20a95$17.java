package com.belrelia.audiobook;

final class Audioplayer_1585029691_c3c0f20a95$17 implements TrackInfoCallback {
	Audioplayer_1585029691_c3c0f20a95$17(Audioplayer_1585029691_c3c0f20a95 activity, AudioItem item) { this.activity = activity; this.item = item; }
	final Audioplayer_1585029691_c3c0f20a95 activity;
	final AudioItem item;
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The waiting dialog is closed and the request dropped before the info dialog opens, so
		// no late callback can show it twice.
		this.activity.removeDialog(3);
		this.activity.clearTrackInfoTask();
		this.activity.trackInfoTitle = this.item.title;
		// A null result still opens the dialog, showing only the title and path.
		if (trackInfo != null){
			this.activity.trackInfoArtist = trackInfo.artist;
			this.activity.trackInfoAlbum = trackInfo.album;
			this.activity.trackInfoGenre = trackInfo.genre;
		}else{
			this.activity.trackInfoArtist = "";
			this.activity.trackInfoAlbum = "";
			this.activity.trackInfoGenre = "";
		}
		
		this.activity.trackInfoComment = "";
		this.activity.trackInfoDescription = this.item.uri;
		this.activity.resetTrackInfoScroll();
		this.activity.showingTrackInfo = true;
		this.activity.clearTrackInfoItem();
		this.activity.showDialog(2);
	}
	 
	
}
