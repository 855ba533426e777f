/*
 * Runs queued requests one at a time on the handler's looper thread. addRequest and cancelRequest
 * only post messages, and handleMessage changes the pending map and the current request, so all
 * queue state is changed on that one thread. Requests are granted oldest first through
 * checkRequest. A granted request keeps the slot until its own id is cancelled.
 */
package com.zalrirel.android.ble.gatt;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalrirel.android.util.Logger2;

import java.util.LinkedHashMap;

public class DefaultRequestHandler extends Handler implements RequestQueue {

    private static final int MSG_ADD_REQUEST = 0;
    private static final int MSG_CANCEL_REQUEST = 1;

    /**
     * Insertion order makes the first value the oldest waiting request. The map is keyed by the id
     * given out in handleMessage.
     */
    private LinkedHashMap<Long, Request> pendingRequests = new LinkedHashMap<Long, Request>();
    private Request currentRequest;
    /**
     * Ids start at 0 and are only incremented on the looper thread.
     */
    private long nextRequestId = 0;

    public DefaultRequestHandler(Looper looper) {
        super(looper);
    }

    // Lets the oldest pending request run, unless one is already running.
    private void checkRequest() {
        Logger2.debug("DefaultRequestHandler", "checkRequest()");

        if (currentRequest == null) {
            currentRequest = pendingRequests.size() > 0 ? pendingRequests.values().iterator().next() : null;
            if (currentRequest != null) {
                Logger2.debug("DefaultRequestHandler", "allow next request");
                currentRequest.onRequestAllowed();
            }
        } else {
            Logger2.debug("DefaultRequestHandler", "there's a request on hold");
        }
    }

    @Override
    public void cancelRequest(long requestId) {
        // The id is boxed to a Long here and unboxed in handleMessage.
        sendMessage(obtainMessage(MSG_CANCEL_REQUEST, requestId));
    }

    @Override
    public void addRequest(Request request) {
        sendMessage(obtainMessage(MSG_ADD_REQUEST, request));
    }

    @Override
    public void handleMessage(Message msg) {
        Request request;
        switch (msg.what) {

            case MSG_CANCEL_REQUEST:
                long requestId = (Long) msg.obj;
                request = pendingRequests.remove(requestId);
                // Cancelling a request that is still waiting only drops it. Cancelling the current
                // one frees the slot and grants the next. Example: with 0 running and 1 waiting,
                // cancel(1) removes 1, and a later cancel(0) leaves the queue empty and idle.
                if (request != null && request == currentRequest) {
                    currentRequest = null;
                    checkRequest();
                }
                break;

            case MSG_ADD_REQUEST:
                requestId = nextRequestId++;
                request = (Request) msg.obj;
                pendingRequests.put(requestId, request);
                // The id is set before checkRequest, so a request granted at once already holds a
                // valid id in onRequestAllowed.
                request.setRequestId(requestId);
                checkRequest();
                break;
        }
    }
}
