/*
 * Runnable that sets the same activity fields as the null-result branch of the track info callback
 * and opens dialog 2. It differs in order: the pending item is cleared before the fields are set,
 * not after the scroll reset.
 */
package com.belrelia.audiobook;

// Shows the track info dialog without tag data
        final class Audioplayer_1585029690_495dff0b5c$18 implements Runnable
        {
          final Audioplayer_1585029690_495dff0b5c activity;
          final AudioItem item;

          Audioplayer_1585029690_495dff0b5c$18(Audioplayer_1585029690_495dff0b5c activity, AudioItem audioItem)
          {
            this.activity = activity;
            this.item = audioItem;
          }
        
          @Override
          public final void run()
          {
            this.activity.removeDialog(3);
            this.activity.clearTrackInfoTask();
            this.activity.clearTrackInfoItem();
            this.activity.trackInfoTitle = this.item.title;
            // Blanking the tag fields keeps values from an earlier item from showing with this
            // one.
            this.activity.trackInfoArtist = "";
            this.activity.trackInfoAlbum = "";
            this.activity.trackInfoGenre = "";
            this.activity.trackInfoComment = "";
            this.activity.trackInfoDescription = this.item.description;
            this.activity.resetTrackInfoScroll();
            this.activity.showingTrackInfo = true;
            this.activity.showDialog(2);
          }
        }
