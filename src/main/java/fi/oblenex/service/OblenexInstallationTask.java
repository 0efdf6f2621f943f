package fi.oblenex.service;

/**
 * OblenexInstallationTask represents the ongoing progress of installation (configuration) of the BLE/DESFire or other resource with device<br>
 *
 * @see OblenexService
 */
public class OblenexInstallationTask {

    public interface ProgressListener {
        /**
         * These step statuses (1 to 3) overlap in value with the task's STATUS_INSTALLATION_
         * constants, so values from the two sets must not be compared with each other.
         */
        public final static int STATUS_STARTED = 1;
        public final static int STATUS_SUCCESS = 2;
        public final static int STATUS_FAILURE = 3;

        /**
         * Mode codes run from 2 to 7 with no 1 and are not declared in numeric order, so match on
         * the constant names, not on position.
         */
        public final static int MODE_KEY_UPDATE = 2;
        public final static int MODE_DESFIRE_CONFIG = 4;
        public final static int MODE_SET_TIME = 3;
        public final static int MODE_BLE_CONFIG = 5;
        public final static int MODE_RESOURCE_CONFIG = 6;
        public final static int MODE_SERVER_COMMUNICATION = 7;

        /**
         * this method is called when installation task progress status is changed.<br>
         *
         * @param installationTask a reference of the current {@link OblenexInstallationTask}
         * @param modeCode show the mode of running operation
         *
         * @see #MODE_KEY_UPDATE to see possible values for modeCode
         */
        void onProgressChange(OblenexInstallationTask installationTask, int modeCode, int statusCode);
    }

    /**
     * A new task starts at PENDING, and only setStatus changes it.
     */
    public final static int STATUS_INSTALLATION_PENDING = 1;
    public final static int STATUS_INSTALLATION_ONGOING = 2;
    public final static int STATUS_INSTALLATION_CANCELLED = 3;
    public final static int STATUS_INSTALLATION_FAILED = 4;
    public final static int STATUS_INSTALLATION_SUCCESSFUL = 5;
    public final static int STATUS_FINALIZATION_FAILED = 6;
    public final static int STATUS_FINALIZATION_SUCCESSFUL = 7;

    public interface OnFailureCallback {
        void onFailure(OblenexInstallationTask installationTask, int countOfTries);
    }

    public interface OnSuccessCallback {
        void onSuccess(OblenexInstallationTask installationTask);
    }

    /**
     * Its method is also named onSuccess, but the type is distinct from OnSuccessCallback, so a
     * lambda targets whichever interface the parameter declares.
     */
    public interface OnFinalizedCallback {
        void onSuccess(OblenexInstallationTask installationTask);
    }

    /**
     * These shared, stateless no-op defaults let a task built without a callback still invoke one
     * without a null check. A setter given null replaces the default with null.
     */
    private static ProgressListener defaultProgressListener = new ProgressListener() {
        @Override
        public void onProgressChange(final OblenexInstallationTask installationTask, int modeCode, int statusCode) {
            // empty method
        }
    };

    private static OnFailureCallback defaultFailureCallback = new OnFailureCallback() {
        @Override
        public void onFailure(final OblenexInstallationTask installationTask, int countOfTries) {
            // empty method
        }
    };

    private static OnSuccessCallback defaultSuccessCallback = new OnSuccessCallback() {
        @Override
        public void onSuccess(final OblenexInstallationTask installationTask) {
            // empty method
        }
    };

    private static OnFinalizedCallback defaultFinalizedCallback = new OnFinalizedCallback() {
        @Override
        public void onSuccess(final OblenexInstallationTask installationTask) {
            // empty method
        }
    };

    /**
     * Returns null when no shared service exists. Otherwise it returns whatever task the service
     * currently holds.
     */
    public static OblenexInstallationTask getActiveTask() {
        OblenexService oblenexService = OblenexService.getSharedInstance();
        if (oblenexService == null)
            return null;

        return oblenexService.getInstallationTask();
    }

    /**
     * Set once from build(). cancel, install and finalize all dereference it, so build() needs a
     * non-null service.
     */
    private OblenexService service = null;
    private OblenexResource resource = null;
    private OblenexInstallationRequest installationRequest = null;
    private ProgressListener progressListener = null;
    private OnSuccessCallback successCallback = null;
    private OnFailureCallback failureCallback = null;
    private int status = STATUS_INSTALLATION_PENDING;

    /**
     * cancels the running task.
     */
    public void cancel() throws OblenexException {
        // Only forwards to the service, and this class changes no state itself.
        service.cancelInstallationTask(this);
    }

    protected OnFailureCallback getFailureCallback() {
        return failureCallback;
    }

    protected OnSuccessCallback getSuccessCallback() {
        return successCallback;
    }

    protected ProgressListener getProgressListener() {
        return progressListener;
    }

    /**
     * finalize the installation process
     *
     * @param onFinalizedCallback notification callback
     *
     * @see OblenexInstallationTask.OnFinalizedCallback
     */
    public void finalize(OnFinalizedCallback onFinalizedCallback) throws OblenexException {
        // This one-argument finalize is an overload rather than Object.finalize(), so the garbage
        // collector never calls it.
        service.finalizeInstallationTask(this, onFinalizedCallback);
    }

    public OblenexInstallationRequest getOblenexInstallationRequest() {
        return installationRequest;
    }

    public OblenexResource getOblenexResource() {
        return resource;
    }

    /**
     * the current status of the task.<br>
     *
     * @return the current state of task, one of the STATUS_ constants. It changes during and after execution.
     */
    public int getStatus() {
        return status;
    }

    /**
     * start the installation (configuration) of resource
     *
     * @see OblenexInstallationRequest
     *
     */
    public void install() throws OblenexException {
        // Only forwards to the service, and this class does no installation work itself.
        service.processInstallationTask(this);
    }

    /**
     * a builder of {@link OblenexInstallationTask}
     *
     */
    public static class Builder {
        private OblenexResource resource = null;
        private OblenexInstallationRequest installationRequest = null;
        private ProgressListener progressListener = defaultProgressListener;
        private OnSuccessCallback successCallback = defaultSuccessCallback;
        private OnFailureCallback failureCallback = defaultFailureCallback;

        public Builder(OblenexInstallationRequest installationRequest) {
            this.installationRequest = installationRequest;
        }

        /**
         * build method actually creates the {@link OblenexInstallationTask} object
         *
         * @param oblenexService a {@link OblenexService}
         * @return a {@link OblenexInstallationTask}
         */
        public OblenexInstallationTask build(OblenexService oblenexService) {
            // Each call creates a new task that shares this builder's listener objects. The
            // resource may still be null.
            return new OblenexInstallationTask(oblenexService, resource, installationRequest, progressListener, successCallback, failureCallback);
        }

        /**
         * sets resource for which the installation is to be done. can be null
         *
         * @param oblenexResource a {@link OblenexResource}
         * @return self
         * @see OblenexResource
         */
        public Builder setOblenexResource(OblenexResource oblenexResource) {
            this.resource = oblenexResource;
            return this;
        }

        /**
         * set callback for failed installation<br>
         * <b>this method overrides (not append) previous value </b>
         *
         * @param failureCallback a failure callback
         * @return self
         * @see OnFailureCallback
         */
        public Builder setOnFailureCallback(OnFailureCallback failureCallback) {
            this.failureCallback = failureCallback;
            return this;
        }

        /**
         * sets a callback for successful installation<br>
         * <b>this method overrides (not append) previous value </b>
         *
         * @param successCallback a success callback
         * @return self
         * @see OnSuccessCallback
         **/
        public Builder setOnSuccessCallback(OnSuccessCallback successCallback) {
            this.successCallback = successCallback;
            return this;
        }

        /**
         * sets progressListener<br>
         * <b>this method overrides (not append) previous value </b>
         *
         * @param progressListener a progress listener
         * @return self
         */
        public Builder setProgressListener(ProgressListener progressListener) {
            this.progressListener = progressListener;
            return this;
        }
    }

    private OblenexInstallationTask(OblenexService oblenexService, OblenexResource oblenexResource, OblenexInstallationRequest installationRequest, ProgressListener progressListener, OnSuccessCallback successCallback, OnFailureCallback failureCallback) {
        this.service = oblenexService;
        this.resource = oblenexResource;
        this.installationRequest = installationRequest;
        this.progressListener = progressListener;
        this.successCallback = successCallback;
        this.failureCallback = failureCallback;
    }

    /**
     * Lets this package or subclasses attach or replace the resource after construction.
     */
    protected void setOblenexResource(OblenexResource oblenexResource) {
        this.resource = oblenexResource;
    }

    /**
     * Accepts any int value unchecked.
     */
    protected void setStatus(int status) {
        this.status = status;
    }
}
