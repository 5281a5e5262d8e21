package com.belrelia.audiobook;

final class Audioplayer_1585029691_388e617ac8$17 implements TrackInfoCallback
{

    final Audioplayer_1585029691_388e617ac8 owner;
    final AudioItem item;

    Audioplayer_1585029691_388e617ac8$17(Audioplayer_1585029691_388e617ac8 audioplayer_1585029691_388e617ac8, AudioItem audioitem)
    {
        owner = audioplayer_1585029691_388e617ac8;
        item = audioitem;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {
        // Closes dialog 3 before showing dialog 2 with the track details.
        owner.removeDialog(3);
        owner.clearTrackInfoTask();
        owner.infoTitle = item.title;
        // With no track info, the artist, album and year fields are set to empty strings so text
        // from an earlier track is not shown.
        if(trackinfo != null)
        {
            owner.infoArtist = trackinfo.artist;
            owner.infoAlbum = trackinfo.album;
            owner.infoYear = trackinfo.year;
        } else
        {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoYear = "";
        }
        owner.infoComment = "";
        owner.infoPath = item.path;
        owner.resetTrackInfoScroll();
        owner.showingTrackInfo = true;
        owner.clearTrackInfoItem();
        owner.showDialog(2);
    }
}
