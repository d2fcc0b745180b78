/*
 * Shows track info built from the item alone: it removes dialog 3, clears the pending info task
 * and item, takes the title and description from the item, blanks the other fields, resets the
 * scroll to zero and shows dialog 2.
 */
package com.mellazo.ahmeddeedat;

final class Audio38730_TrackInfoFallback implements Runnable {
    final Audio38730 outer;

    final AudioItem item;

    Audio38730_TrackInfoFallback(Audio38730 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        outer.infoTask = null; outer.infoItem = null;
        outer.trackInfoScrollY = 0;
        outer.trackInfoTitle = item.title;
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
