/*
 * Checks that DefaultRequestHandler, run on the Robolectric main looper, lets only one queued
 * request proceed at a time. Each test Request takes the id the handler gives it and records its
 * name when allowed. Cancelling a waiting request drops it, and cancelling the running one lets
 * the next live request proceed.
 */
package com.zalrirel.android.ble.gatt;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DefaultRequestHandlerTest {

    /**
     * Names in the order onRequestAllowed fired; every Request of this test writes to this one
     * list.
     */
    private final List<String> allowed = new ArrayList<>();

    private class Request implements RequestQueue.Request {
        final String name;
        /**
         * Stays -1 until addRequest hands out an id; the test cancels by this id, so cancels must
         * follow the add.
         */
        long id = -1;

        Request(String name) {
            this.name = name;
        }

        @Override
        public void setRequestId(long requestId) {
            id = requestId;
        }

        @Override
        public void onRequestAllowed() {
            allowed.add(name);
        }
    }

    /** One request runs at a time; a cancelled waiting request never runs. */
    @Test
    public void runsOneRequestAtATime() {
        DefaultRequestHandler queue = new DefaultRequestHandler(Looper.getMainLooper());
        Request a = new Request("a");
        Request b = new Request("b");
        Request c = new Request("c");
        queue.addRequest(a);
        queue.addRequest(b);
        queue.addRequest(c);
        // The handler's work is posted to the main looper, so nothing is allowed until the looper
        // runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[a]", allowed.toString());

        // b is still waiting, so cancelling it allows nothing new.
        queue.cancelRequest(b.id);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[a]", allowed.toString());

        // Cancelling the running request frees the queue; b is gone, so c is next and the list
        // becomes [a, c].
        queue.cancelRequest(a.id);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[a, c]", allowed.toString());
    }
}
