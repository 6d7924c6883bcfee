/*
 * Starts one Server on port 0 for the whole class, waits until it is bound, and connects a single
 * client whose text messages all go into a shared queue. Each test clears the queue, sends a JSON
 * request, then calls await, which skips messages until one holds an expected substring, so stream
 * frames or other replies in between do not fail a test.
 */
package com.galririx.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assertions.fail;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

// A real client against the server on a free port, with the devices of stubs/devices.txt on the stand-in bus.
class ServerTest {
    private static final BlockingQueue<String> received = new LinkedBlockingQueue<>();
    private static Server server;
    private static WebSocketClient client;

    @BeforeAll
    static void start() throws Exception {
        CountDownLatch started = new CountDownLatch(1);
        server = new Server(0) {
            @Override
            public void onStart() {
                super.onStart();
                started.countDown();
            }
        };
        server.start();
        // With port 0 the system picks a free port, and getPort gives it only once the socket is
        // bound; onStart counts the latch down then, and the wait ends after 10 s either way.
        started.await(10, TimeUnit.SECONDS);
        client = new WebSocketClient(new URI("ws://localhost:" + server.getPort())) {
            public void onOpen(ServerHandshake handshake) {}
            public void onMessage(String message) { received.add(message); }
            public void onClose(int code, String reason, boolean remote) {}
            public void onError(Exception ex) {}
        };
        // Blocks until the handshake is done, so the first test's send finds the connection open.
        client.connectBlocking();
    }

    @AfterAll
    static void stop() throws Exception {
        client.closeBlocking();
        server.stop();
    }

    @BeforeEach
    void clear() {
        // Drops replies and stream frames left from an earlier test so they cannot satisfy this
        // test's await.
        received.clear();
    }

    private static String await(String part) throws InterruptedException {
        // Each poll waits up to 5 s; non-matching messages are dropped, and the loop gives up only
        // after 5 s with no message at all.
        for (String message; (message = received.poll(5, TimeUnit.SECONDS)) != null; ) {
            if (message.contains(part)) {
                return message;
            }
        }
        // fail always throws; its generic return type lets it stand as the String result.
        return fail("no message holding " + part);
    }

    @Test
    void getVersion() throws Exception {
        client.send("{\"type\":\"getVersion\"}");
        // An exact string compare, so key order and any extra field would fail it.
        assertEquals("{\"type\":\"version\",\"version\":\"2026.0.0\"}", await("version"));
    }

    @Test
    void getDevicesListsEachSimulatedDevice() throws Exception {
        client.send("{\"type\":\"getDevices\"}");
        JSONObject devices = new JSONObject(await("deviceList")).getJSONObject("devices");
        // Devices are keyed by the decimal string of their ID: 0x020D0003 is 34406403, type 2
        // MotorController and manufacturer 0x0D TheThriftyBot.
        assertEquals("MotorController TheThriftyBot", describe(devices.getJSONObject(String.valueOf(0x020D0003))));
        assertEquals("MotorController TheThriftyBot", describe(devices.getJSONObject(String.valueOf(0x020D000A))));
        assertEquals("PowerDistributionModule REVRobotics", describe(devices.getJSONObject(String.valueOf(0x08050001))));
        assertEquals("Encoder CTRElectronics", describe(devices.getJSONObject(String.valueOf(0x07040003))));
    }

    private static String describe(JSONObject device) {
        return device.getString("type") + " " + device.getString("manufacturer");
    }

    @Test
    void streamCarriesDeviceAndSentFramesUntilStopped() throws Exception {
        client.send("{\"type\":\"startStream\"}");
        await("Stream Started");
        await("0x20D2C0A");
        client.send("{\"type\":\"sendCan\",\"id\":16909060,\"data\":[\"0xAA\",\"BB\",7]}");
        // 16909060 is 0x01020304; the data mixes a 0x-prefixed string, a bare hex string and a
        // number, and all come back as two-digit 0x strings.
        assertTrue(await("0x1020304").contains("[\"0xAA\",\"0xBB\",\"0x07\"]"));
        client.send("{\"type\":\"stopStream\"}");
        client.send("{\"type\":\"getVersion\"}");
        // Waiting for the reply to a request sent after stopStream gives the server time to act on
        // it before the thread is checked.
        await("version");
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("CANStreamer Thread")) {
                thread.join(1000);
                // If no thread has that name the loop checks nothing; otherwise the stream thread
                // must end within 1 s.
                assertFalse(thread.isAlive());
            }
        }
    }
}
