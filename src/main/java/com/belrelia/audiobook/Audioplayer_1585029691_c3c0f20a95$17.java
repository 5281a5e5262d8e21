package com.belrelia.audiobook;

final class Audioplayer_1585029691_c3c0f20a95$17 implements TrackInfoCallback {
	Audioplayer_1585029691_c3c0f20a95$17(Audioplayer_1585029691_c3c0f20a95 activity, AudioItem item) { this.activity = activity; this.item = item; }
	final Audioplayer_1585029691_c3c0f20a95 activity;
	final AudioItem item;
	
	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		// The waiting dialog is closed and the request cancelled before the info dialog opens, so
		// no late callback can show it twice.
		this.activity.removeDialog(3);
		this.activity.clearTrackInfoTask();
		this.activity.infoTitle = this.item.title;
		// A null result still opens the dialog, showing only the title and path.
		if (trackInfo != null){
			this.activity.infoArtist = trackInfo.artist;
			this.activity.infoAlbum = trackInfo.album;
			this.activity.infoGenre = trackInfo.genre;
		}else{
			this.activity.infoArtist = "";
			this.activity.infoAlbum = "";
			this.activity.infoGenre = "";
		}
		
		this.activity.infoComment = "";
		this.activity.infoPath = this.item.path;
		this.activity.resetTrackInfoScroll();
		this.activity.trackInfoShown = true;
		this.activity.clearTrackInfoItem();
		this.activity.showDialog(2);
	}
	 
	
}
