package com.mellazo.ahmeddeedat;

final class Audio38730$18 implements Runnable {
    final Audio38730        outer;

    final AudioItem item;

    Audio38730$18(Audio38730 audio_38730, AudioItem audioItem) {
        this.outer = audio_38730;
        this.item = audioItem;
    }

    @Override
    public final void run() {
        // Fallback when no track info is available: the title and description come from the item
        // alone and the other fields are cleared.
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
