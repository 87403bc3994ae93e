/*
 * Tests NetworkRequest by itself in two ways. An async request to the stub backend must call
 * onResponse and onRequestCompleted once each. A sync request to a local socket that accepts but
 * never writes must return null within 20 seconds.
 */
package com.velrevex.iexuetang.hd.xxwkt;

import static com.velrevex.iexuetang.hd.xxwkt.TestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import com.velrevex.iexuetang.hd.xxwkt.network.NetworkRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

/** The request layer every screen rests on: each reply is handled once, and a silent server ends the wait. */
@RunWith(RobolectricTestRunner.class)
public class NetworkRequestTest {

    @Test
    public void eachReplyIsHandledOnce() {
        // Starts the stub backend that answers the service-info URL requested below.
        TestSupport.freshStart();
        final AtomicInteger handled = new AtomicInteger();
        final AtomicInteger completed = new AtomicInteger();
        new NetworkRequest(new NetworkRequest.RequestDataHandler() {
            @Override
            public void onRequestCompleted(String url, Object result) {
                completed.incrementAndGet();
            }

            @Override
            public void onDataError(String url, Exception e) {
            }

            @Override
            public void onNetworkTimeout(String url) {
            }

            @Override
            public Object onResponse(String url, String data) {
                // Returns the running count as the parsed result, so a second parse of the same
                // reply would show up as handled reaching 2.
                return handled.incrementAndGet();
            }
        }).newAsyncRequest("http://www.service-host.example/api/product/get_service_info", new TreeMap<>());
        // Waiting for completion first means handled is read only after the whole reply path has
        // run.
        waitUntil(() -> completed.get() == 1);
        assertEquals(1, handled.get());
    }

    @Test
    public void serverThatNeverAnswersGivesNoReply() throws Exception {
        // Port 0 picks any free port. A backlog of 1 on loopback is enough for the single
        // connection made.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            final Thread acceptor = new Thread(() -> {
                // Holds the connection open and writes nothing for 25 seconds, longer than the
                // join, so the request can only end through its own timeout.
                try (Socket ignored = silent.accept()) {
                    Thread.sleep(25000);
                } catch (Exception e) {
                    // closed with the test
                }
            });
            acceptor.start();
            // The array lets the lambda store its result. The initial value tells "never returned"
            // apart from a null reply.
            final String[] reply = {"unset"};
            final Thread request = new Thread(() -> reply[0] = new NetworkRequest(null).newSyncRequest(
                    "http://" + silent.getInetAddress().getHostAddress() + ":" + silent.getLocalPort() + "/api/user/login", new TreeMap<>()));
            request.start();
            // Allows 20 seconds. The request thread must have ended by then and returned null.
            request.join(20000);
            assertFalse("still waiting for the reply", request.isAlive());
            assertNull(reply[0]);
            // Interrupts the acceptor's sleep so it closes its socket and the thread ends.
            acceptor.interrupt();
        }
    }
}
