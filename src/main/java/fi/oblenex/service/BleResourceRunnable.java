package fi.oblenex.service;

import fi.oblenex.service.common.Util;

/**
 * Runs the resource access. A OblenexException is logged and then delivered through
 * callback.onError on the main handler, not thrown to the caller.
 */
class BleResourceRunnable implements Runnable {


    final OblenexService service;
    final OblenexResource resource;
    final OblenexService.BLEResourceCallback callback;

    BleResourceRunnable(OblenexService service,
                        OblenexResource resource,
                        OblenexService.BLEResourceCallback callback) {
        this.service = service;
        this.resource = resource;
        this.callback = callback;
    }

    @Override
    public void run() {
        try {
            service.accessResourceInternal(resource, callback);
        } catch (OblenexException exception) {
            Util.log("OblenexService", exception.getMessage(), exception);
            OblenexService.getMainHandler().post(new
                    BleErrorRunnable(this, exception));
        }
    }
}
