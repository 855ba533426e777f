/*
 * Drives the task queues by calling handleMessage directly, without running the looper, so each
 * GATT result lands exactly where the test puts it. The BleConnection proxy records every method
 * name it is called with, and the EngineHost proxy hands out that connection, the application and
 * a main-looper handler. Both proxies and the listener write into the same calls list. Each test
 * therefore asserts one ordered trace in which connection calls, host error events and listener
 * callbacks are interleaved as they happened.
 */
package com.zalrirel.android.a.a.b.password;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothDevice;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.zalrirel.android.a.a.b.task.CommandBase;
import com.zalrirel.android.a.a.b.task.CommandTarget;
import com.zalrirel.android.a.a.b.task.ConnectTask;
import com.zalrirel.android.a.a.b.task.DiscoverTask;
import com.zalrirel.android.a.a.b.task.ReadRssiTask;
import com.zalrirel.android.ble.connection.EngineHost;
import com.zalrirel.android.ble.data.UuidValue;
import com.zalrirel.android.ble.gatt.BleConnection;
import com.zalrirel.android.util.MessageAttachments;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * The task queues of a device: the connecting chain, the connected queue and cancel. The host and
 * its connection only record calls; GATT results are fed in as the connector's messages.
 */
@RunWith(RobolectricTestRunner.class)
public class TaskQueueTest {

    /**
     * Shared by both proxies and the listener, so a single toString shows the order of every call
     * and callback together.
     */
    private final List<String> calls = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Only getBondState gets a real answer, BOND_NONE; every other method is recorded by name and
     * answered with null.
     */
    private final BleConnection connection = (BleConnection) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class[] {BleConnection.class}, (p, m, a) -> {
                calls.add(m.getName());
                return m.getName().equals("getBondState") ? BluetoothDevice.BOND_NONE : null;
            });

    private final EngineHost host = (EngineHost) Proxy.newProxyInstance(
            getClass().getClassLoader(), new Class[] {EngineHost.class}, (p, m, a) -> {
                switch (m.getName()) {
                    case "getConnector": return connection;
                    case "getContext": return RuntimeEnvironment.getApplication();
                    case "getHandler": return handler;
                    // Records the first argument of notifyError as "event CODE", so host-level
                    // errors show up in the trace, for example "event 20000".
                    case "notifyError": calls.add("event " + a[0]); return null;
                    default: return null;
                }
            });

    private final CommandTarget.Listener listener = new CommandTarget.Listener() {
        @Override
        public void onPredefinedTasksOver(TaskResult taskResult) {
            calls.add("over " + taskResult);
        }

        @Override
        public void onTaskDone(CommandTarget target, CommandBase task) {
            calls.add("done " + task.getClass().getSimpleName());
        }

        @Override
        public void onTaskError(CommandTarget target, CommandBase task, int errorCode) {
            calls.add("error " + task.getClass().getSimpleName() + " " + errorCode);
        }

        @Override
        public void onTaskRequest(CommandTarget target, UuidValue data) {
        }
    };

    /**
     * Builds a connector message whose attachments carry the GATT status under
     * "attachment.gatt.status" and one result value under the given key. For example, gatt(1008,
     * 133, "attachment.gatt.state", 0) gives what 1008, status 133 and state 0.
     */
    private static Message gatt(int what, int status, String key, int value) {
        MessageAttachments attachments = new MessageAttachments();
        attachments.put("attachment.gatt.status", status);
        attachments.put(key, value);
        return Message.obtain(null, what, attachments);
    }

    /** Connected queue: a command sent while the chain runs waits, then runs; a failed one is dropped. */
    @Test
    public void chainRunsInOrderThenQueuedTasks() {
        // A two-step chain, ConnectTask followed by DiscoverTask. The LinkedHashMap keeps
        // insertion order, and the expected trace runs connect before discoverServices and then
        // ends the chain with over DONE.
        PasswordTaskBase queue = new PasswordTaskBase(host) {
            @Override
            protected Map<Class, Class> getPredefinedTasks() {
                Map<Class, Class> map = new LinkedHashMap<>();
                map.put(ConnectTask.class, DiscoverTask.class);
                map.put(DiscoverTask.class, null);
                return map;
            }

            @Override
            protected String getTag() {
                return "test";
            }
        };
        queue.setListener(listener);
        // Two 1019 commands arrive before start. The expected trace shows both waiting until the
        // chain reports over DONE, then running one after the other as ReadRssiTask.
        queue.handleMessage(Message.obtain(null, 1019));
        queue.handleMessage(Message.obtain(null, 1019));
        queue.start();
        // Status 0 with state 2 completes the connect, and the 1009 reply with status 0 completes
        // discovery, which ends the chain.
        queue.handleMessage(gatt(1008, 0, "attachment.gatt.state", 2));
        queue.handleMessage(gatt(1009, 0, "attachment.gatt.state", 0));
        // The first RSSI reply has status 257, so that read fails with error 100006 and is
        // dropped. The second queued read then issues its own readRemoteRssi, and its status 0
        // reply finishes it.
        queue.handleMessage(gatt(1015, 257, "attachment.gatt.rssi", -50));
        queue.handleMessage(gatt(1015, 0, "attachment.gatt.rssi", -60));

        assertEquals("[connect, done ConnectTask, discoverServices, done DiscoverTask, over DONE,"
                + " readRemoteRssi, error ReadRssiTask 100006, readRemoteRssi, done ReadRssiTask]",
                calls.toString());
        assertTrue(queue.isPredefinedDone());
    }

    /** Connecting chain: the first task after RemoveBond fails, the chain stops with its code. */
    @Test
    public void errorStopsTheConnectingChain() {
        // The default chain is used here. In the trace RemoveBondTask finishes before any
        // connection call, and only then does connect run.
        TaskChainHandler queue = new TaskChainHandler(host) {
            @Override
            protected String getTag() {
                return "test";
            }
        };
        queue.setListener(listener);
        queue.start();
        // Status 133 on the connect reply fails ConnectTask with 100002. The host is then told
        // 20000 and the chain ends with over ERROR, so isPredefinedDone stays false.
        queue.handleMessage(gatt(1008, 133, "attachment.gatt.state", 0));

        assertEquals("[done RemoveBondTask, connect, error ConnectTask 100002, event 20000, over ERROR]",
                calls.toString());
        assertFalse(queue.isPredefinedDone());
    }

    /** Stopping a queue cancels the running task, and with it the task's pending timer. */
    @Test
    public void stopCancelsTheRunningTask() {
        TaskChainHandler queue = new TaskChainHandler(host) {
            @Override
            protected Map getPredefinedTasks() {
                Map<Class, Class> map = new LinkedHashMap<>();
                map.put(CheckPasswordTask.class, null);
                return map;
            }

            @Override
            protected String getTag() {
                return "test";
            }
        };
        queue.setListener(listener);
        queue.start();
        assertTrue(handler.hasMessages(10));

        // stop removes the pending message 10, and afterwards handleMessage no longer consumes a
        // 10 message, since it returns false.
        queue.stop();
        assertFalse(handler.hasMessages(10));
        assertFalse(queue.handleMessage(Message.obtain(null, 10)));
    }
}
