package com.belrelia.audiobook;

// Shows the track info dialog without tag data
        final class Audioplayer_1585029690_495dff0b5c$18 implements Runnable
        {
          final Audioplayer_1585029690_495dff0b5c this$0;
          final AudioItem val$audioItem;

          Audioplayer_1585029690_495dff0b5c$18(Audioplayer_1585029690_495dff0b5c activity, AudioItem audioItem)
          {
            this.this$0 = activity;
            this.val$audioItem = audioItem;
          }
        
          @Override
          public final void run()
          {
            // Same flow as the loaded callback but with every tag field empty.
            this.this$0.removeDialog(3);
            this.this$0.clearTrackInfoTask();
            this.this$0.clearTrackInfoItem();
            this.this$0.trackInfoTitle = this.val$audioItem.title;
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoGenre = "";
            this.this$0.trackInfoComment = "";
            this.this$0.trackInfoDescription = this.val$audioItem.description;
            this.this$0.resetTrackInfoScroll();
            // Marked loaded even without tags so the dialog is not requested again.
            this.this$0.showingTrackInfo = true;
            this.this$0.showDialog(2);
          }
        }
