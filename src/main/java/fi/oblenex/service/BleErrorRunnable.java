/*
 * Delivers a failed resource access to the callback held by a BleResourceRunnable. It passes that
 * runnable's resource and the exception's error code, after remapping one code.
 */
package fi.oblenex.service;

class BleErrorRunnable implements Runnable {

    final BleResourceRunnable resourceRunnable;
    final OblenexException exception;

    BleErrorRunnable(BleResourceRunnable resourceRunnable,
                     OblenexException exception) {
        this.resourceRunnable = resourceRunnable;
        this.exception = exception;
    }

    @Override
    public void run() {
        int errorCode = exception.getErrorCode();
        // Error code -2 is reported to the callback as -10.
        if (errorCode == -2) {
            errorCode = -10;
        }
        resourceRunnable.callback.onError(resourceRunnable.resource, errorCode);
    }
}
