package fi.oblenex.service;

/**
 * Task that performs an update of a Oblenex resource.
 */
public class OblenexResourceUpdateTask {

    /**
     * Callback which is invoked when the task fails.
     */
    public interface OnFailureCallback {
        /**
         * Called when the update task fails.
         *
         * @param task The task that failed.
         * @param errorCode Result code of the failure.
         */
        void onFailure(OblenexResourceUpdateTask task, int errorCode);
    }

    /**
     * Finalization callback which is invoked when the finalize request is attempted.
     */
    public interface OnFinalizedCallback {
        /**
         * Called when the task was finalized.
         *
         * @param task The finalized task.
         */
        void onSuccess(OblenexResourceUpdateTask task);
    }

    /**
     * Callback for listening to the task progress.
     */
    public interface ProgressListener {
        /**
         * Mode of the progress change to be reported. Progress mode for updating keys.
         */
        int MODE_KEY_UPDATE = 2;
        /**
         * Mode of the progress change to be reported. Progress mode for setting the time.
         */
        int MODE_SET_TIME = 3;
        /**
         * Mode of the progress change to be reported. Progress mode for DESFire configuration.
         */
        int MODE_DESFIRE_CONFIG = 4;
        /**
         * Mode of the progress change to be reported. Progress mode for BLE configuration.
         */
        int MODE_BLE_CONFIG = 5;
        /**
         * Mode of the progress change to be reported. Progress mode for resource configuration.
         */
        int MODE_RESOURCE_CONFIG = 6;
        /**
         * Mode of the progress change to be reported. Progress mode for server communication.
         */
        int MODE_SERVER_COMMUNICATION = 7;

        /**
         * Status of the progress change to be reported. The progress has started.
         */
        int STATUS_STARTED = 1;
        /**
         * Status of the progress change to be reported. The progress has succeeded.
         */
        int STATUS_SUCCESS = 2;
        /**
         * Status of the progress change to be reported. The progress has failed.
         */
        int STATUS_FAILURE = 3;

        /**
         * Called every time there is a status change in the resource update sequence.
         *
         * @param task The task this reporting is related to.
         * @param mode MODE_KEY_UPDATE, or MODE_SERVER_COMMUNICATION or some other mode.
         * @param status Status of the progress in this specific {@code mode}.
         */
        void onProgressChange(OblenexResourceUpdateTask task, int mode, int status);
    }

    /**
     * Callback which is invoked when the task succeeds.
     */
    public interface OnSuccessCallback {
        /**
         * Called when the update task succeeds.
         *
         * @param task The task that succeeded.
         */
        void onSuccess(OblenexResourceUpdateTask task);
    }
    /**
     * Status code indicating the this task is pending and was created, but was not started yet.
     */
    public static final int STATUS_UPDATE_PENDING = 1;
    /**
     * Status code indicating the this task is ongoing.
     */
    public static final int STATUS_UPDATE_ONGOING = 2;
    /**
     * Status code indicating the this task was canceled.
     */
    public static final int STATUS_UPDATE_CANCELLED = 3;
    /**
     * Status code indicating the this task has failed.
     */
    public static final int STATUS_UPDATE_FAILED = 4;
    /**
     * Status code indicating the this task has succeeded.
     */
    public static final int STATUS_UPDATE_SUCCESSFUL = 5;
    /**
     * Status code indicating the this task has failed to finalize properly.
     */
    public static final int STATUS_UPDATE_FINALIZATION_FAILED = 6;
    /**
     * Status code indicating the this task has succeeded to finalize properly.
     */
    public static final int STATUS_UPDATE_FINALIZATION_SUCCESSFUL = 7;

    /**
     * Shared no-op defaults the Builder starts with, so an unset listener or callback can be
     * called without a null check. Passing null to a Builder setter replaces the default with
     * null.
     */
    private static ProgressListener defaultProgressListener = new ProgressListener() {
        @Override
        public void onProgressChange(OblenexResourceUpdateTask task, int mode, int status) {
        }
    };

    private static OnSuccessCallback defaultSuccessCallback = new OnSuccessCallback() {
        @Override
        public void onSuccess(OblenexResourceUpdateTask task) {
        }
    };

    private static OnFailureCallback defaultFailureCallback = new OnFailureCallback() {
        @Override
        public void onFailure(OblenexResourceUpdateTask task, int errorCode) {
        }
    };

    private static OnFinalizedCallback defaultFinalizedCallback = new OnFinalizedCallback() {
        @Override
        public void onSuccess(OblenexResourceUpdateTask task) {
        }
    };

    /**
     * Builds tasks through the only route to the private constructor. The update request is fixed
     * at construction; the resource stays null unless setOblenexResource is called.
     */
    public static class Builder {
        private OblenexResource oblenexResource = null;
        private OblenexResourceUpdateService.ResourceUpdateRequest resourceUpdateRequest = null;
        private ProgressListener progressListener = defaultProgressListener;
        private OnSuccessCallback successCallback = defaultSuccessCallback;
        private OnFailureCallback failureCallback = defaultFailureCallback;

        public Builder(OblenexResourceUpdateService.ResourceUpdateRequest resourceUpdateRequest) {
            this.resourceUpdateRequest = resourceUpdateRequest;
        }

        /**
         * No field is checked here. A missing resource or a null request or callback reaches the
         * task unchanged.
         */
        public OblenexResourceUpdateTask build(OblenexService service) {
            return new OblenexResourceUpdateTask(service,
                    oblenexResource, resourceUpdateRequest, progressListener, successCallback, failureCallback);
        }

        /** Sets the OblenexResource property that should be updated. */
        public Builder setOblenexResource(OblenexResource oblenexResource) {
            this.oblenexResource = oblenexResource;
            return this;
        }

        /** Sets the callback that is invoked when the task fails. */
        public Builder setOnFailureCallback(OnFailureCallback onFailureCallback) {
            this.failureCallback = onFailureCallback;
            return this;
        }

        /** Sets the callback that is invoked when the task succeeds. */
        public Builder setOnSuccessCallback(OnSuccessCallback onSuccessCallback) {
            this.successCallback = onSuccessCallback;
            return this;
        }

        /** Sets the callback that is invoked every time progress is made on the update task. */
        public Builder setProgressListener(ProgressListener progressListener) {
            this.progressListener = progressListener;
            return this;
        }
    }

    /** Returns the active update task of the shared service, or null if there is no service. */
    public static OblenexResourceUpdateTask getActiveTask() {
        OblenexService oblenexService = OblenexService.getSharedInstance();
        if (oblenexService == null) {
            return null;
        }
        return oblenexService.getResourceUpdateTask();
    }

    private OblenexService service = null;
    private OblenexResource oblenexResource = null;
    private OnFailureCallback failureCallback = null;
    private OnSuccessCallback successCallback = null;
    private ProgressListener progressListener = null;
    private OblenexResourceUpdateService.ResourceUpdateRequest resourceUpdateRequest = null;
    /**
     * Every new task starts pending. Only setStatus changes it, and nothing here checks that a
     * value is one of the STATUS_UPDATE constants.
     */
    private int status = STATUS_UPDATE_PENDING;

    /**
     * Delegates to the service that built this task. A OblenexException from the service reaches
     * the caller.
     */
    public void cancel() throws OblenexException {
        service.cancelResourceUpdateTask(OblenexResourceUpdateTask.this);
    }

    public OblenexResource getOblenexResource() {
        return oblenexResource;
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

    public OblenexResourceUpdateService.ResourceUpdateRequest getResourceUpdateRequest() {
        return resourceUpdateRequest;
    }

    /**
     * This overloads Object.finalize() rather than overriding it, so garbage collection never
     * calls it. It runs only when called explicitly.
     */
    public void finalize(OnFinalizedCallback callback) throws OblenexException {
        service.finalizeResourceUpdate(this, callback);
    }

    public int getStatus() {
        return status;
    }

    /**
     * Hands this task to the building service. Progress, success and failure are reported through
     * the callbacks given to the Builder.
     */
    public void update() throws OblenexException {
        service.processResourceUpdateTask(this);
    }

    /**
     * Stores every argument as given, including nulls.
     */
    private OblenexResourceUpdateTask(OblenexService oblenexService,
                                       OblenexResource oblenexResource,
                                       OblenexResourceUpdateService.ResourceUpdateRequest
                                               resourceUpdateRequest, ProgressListener progressListener, OnSuccessCallback successCallback,
                                       OnFailureCallback failureCallback) {
        service = oblenexService;
        this.oblenexResource = oblenexResource;
        this.resourceUpdateRequest = resourceUpdateRequest;
        this.progressListener = progressListener;
        this.successCallback = successCallback;
        this.failureCallback = failureCallback;
    }

    /**
     * Lets package code replace the resource after the task has been built.
     */
    protected void setOblenexResource(OblenexResource oblenexResource) {
        this.oblenexResource = oblenexResource;
    }

    protected void setStatus(int status) {
        this.status = status;
    }
}
