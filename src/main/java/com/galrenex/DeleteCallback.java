package com.galrenex;

/**
 * Updates the service's cache and broadcasts when a FileDeleteTask ends.
 */
public class DeleteCallback {
    final AudioCacheService service;
    final String fromUri;
    final String toPath;

    public DeleteCallback(AudioCacheService service, String fromUri, String toPath) {
        super();
        this.service = service;
        this.fromUri = fromUri;
        this.toPath = toPath;
    }

    /**
     * A deleted file is marked unavailable and READY, as deleteCache does for a file already gone.
     */
    void onDeleted(boolean deleted) {
        if (deleted) {
            service.setAvailable(fromUri, false);
            service.setStatus(fromUri, CacheStatus.READY);
            service.broadcastDeleted(fromUri, toPath);
        } else
            service.broadcastErrorMessage(fromUri, "Could not delete " + toPath);
    }
}
