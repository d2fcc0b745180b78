/*
 * Receives fetched track info for one item, clears the owner's pending request and opens dialog 2
 * with the item's title and description plus any artist, album and year received.
 */
package com.mellazo.ahmeddeedat;

final class TrackInfoLoadedListener implements TrackInfoListener {
    final Audio38728 owner;
    final AudioItem item;

    TrackInfoLoadedListener(Audio38728 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        this.owner.removeDialog(3);
        this.owner.metadataTask = null; this.owner.pendingTrackInfoItem = null;
        this.owner.trackInfoTitle = this.item.title;
        // A null result shows empty artist, album and year instead, like the fallback.
        if(info == null) {
            this.owner.trackInfoArtist = "";
            this.owner.trackInfoAlbum = "";
            this.owner.trackInfoYear = "";
        }
        else {
            this.owner.trackInfoArtist = info.artist;
            this.owner.trackInfoAlbum = info.album;
            this.owner.trackInfoYear = info.year;
        }

        this.owner.trackInfoShoutcast = "";
        this.owner.trackInfoDescription = this.item.description;
        this.owner.showingTrackInfo = true;
        this.owner.trackInfoScrollY = 0;
        this.owner.showDialog(2);
    }
}
