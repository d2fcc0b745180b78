/*
 * Handles loaded track info for one AudioItem in the same way as the fallback path: dialog 3 is
 * removed, the pending task is cleared, the fields are filled and dialog 2 is shown.
 */
package com.mellazo.ahmeddeedat;

final class Audio38730_TrackInfoLoadedListener implements TrackInfoListener {
    final Audio38730 outer;

    final AudioItem item;

    Audio38730_TrackInfoLoadedListener(Audio38730 outer, AudioItem item) {
        this.outer = outer;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo trackInfo) {
        outer.removeDialog(3);
        outer.infoTask = null; outer.infoItem = null;
        outer.trackInfoTitle = item.title;
        // A null result leaves artist, album and year blank, which gives the same display as the
        // item-only fallback; the title and description always come from the item.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";
        outer.trackInfoDescription = item.description;
        outer.showingTrackInfo = true;
        outer.trackInfoScrollY = 0;
        outer.showDialog(2);
    }
}
