package com.mellazo.ahmeddeedat;

/**
 * The download of a live stream's status page, as MetadataTask reports it.
 */
class TrackInfoDownloader {
    /**
     * No instances; the class only carries DownloadListener.
     */
    private TrackInfoDownloader() {
    }

    /**
     * onFailed gets the requested stream URL and a code: -1 the status page could not be fetched,
     * -3 the page fetched is not a status page. Both mean the stream is bad. After onFailed,
     * onDownloaded(null) follows once.
     */
    interface DownloadListener {
        void onDownloaded(TrackInfo info);

        void onFailed(String url, int code);
    }
}
