package com.zalrirel.android.ble.gatt;

/**
 * Runs requests one at a time: a request waits until the queue allows it, and frees its slot by
 * cancelling its own id.
 */
public interface RequestQueue {

    void addRequest(Request request);

    void cancelRequest(long requestId);

    interface Request {
        void setRequestId(long requestId);

        /**
         * The request must later cancel its own id, or no later request runs.
         */
        void onRequestAllowed();
    }
}
