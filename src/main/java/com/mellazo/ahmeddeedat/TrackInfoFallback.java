/*
 * Runnable that closes dialog 3, clears the owner's pending metadata request, and opens dialog 2
 * with only the item's own title and description.
 */
package com.mellazo.ahmeddeedat;

final class TrackInfoFallback implements Runnable {
    final Audio38728 owner;
    final AudioItem item;

    TrackInfoFallback(Audio38728 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        this.owner.removeDialog(3);
        this.owner.metadataTask = null; this.owner.pendingTrackInfoItem = null;
        this.owner.trackInfoScrollY = 0;
        this.owner.trackInfoTitle = this.item.title;
        // Artist, album, year and shoutcast are blanked so values left from an earlier track are
        // not shown.
        this.owner.trackInfoArtist = "";
        this.owner.trackInfoAlbum = "";
        this.owner.trackInfoYear = "";
        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.showingTrackInfo = true;
        this.owner.showDialog(2);
    }
}
