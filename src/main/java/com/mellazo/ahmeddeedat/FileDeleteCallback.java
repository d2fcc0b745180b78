/*
 * Carries the service and path to a FileDeleteTask callback, whose reported delete result triggers
 * no action.
 */
package com.mellazo.ahmeddeedat;

final class FileDeleteCallback implements FileDeleteTask.Callback {
    final AudioCacheService service;
    final String path;

    FileDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onResult(boolean deleted) {}
}
