package com.belrelia.audiobook;

/**
 * Shows the info dialog with only the item's name and path, all tag fields empty.
 */
final class Audioplayer_1585029691_7e4d8ea96d$18 implements Runnable
{
    final Audioplayer_1585029691_7e4d8ea96d this$0;
    final AudioItem val$item;

    Audioplayer_1585029691_7e4d8ea96d$18(Audioplayer_1585029691_7e4d8ea96d activity, AudioItem item)
    {
        this$0 = activity;
        val$item = item;
    }

    @Override
    public final void run()
    {
        this$0.removeDialog(3);
        this$0.clearTrackInfoTask();
        this$0.clearTrackInfoItem();
        this$0.infoName = val$item.name;
        this$0.infoTitle = "";
        this$0.infoArtist = "";
        this$0.infoAlbum = "";
        this$0.infoComment = "";
        this$0.infoPath = val$item.path;
        this$0.resetTrackInfoScroll();
        // Fields are filled before infoReady and showDialog so the dialog never reads a partly
        // updated set.
        this$0.infoReady = true;
        this$0.showDialog(2);
    }
}
