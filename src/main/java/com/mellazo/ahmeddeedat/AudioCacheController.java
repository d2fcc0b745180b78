package com.mellazo.ahmeddeedat;

/**
 * The type under which the screens hold the audio cache service.
 */
public interface AudioCacheController {
}
