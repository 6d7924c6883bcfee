/*
 * Streams raw CAN traffic to one WebSocket client. A reader thread copies frames from an
 * unfiltered HAL stream session into a bounded queue, and a scheduled sender drains that queue
 * every 100 ms into one JSON message. The queue is the only state the two threads share.
 * startStream must be called once before anything is sent, and stopStream ends both threads and
 * closes the session.
 */
package com.galririx.server;

import edu.wpi.first.hal.CANStreamMessage;
import edu.wpi.first.hal.can.CANJNI;

import java.util.LinkedList;
import java.util.Queue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.json.JSONArray;
import org.json.JSONObject;

public class CANStream {
    private final LinkedList<WebSocket> subs = new LinkedList<>();
    private final int handle;
    /**
     * Bounded at 1024 frames, so when the sender falls behind, offer drops new frames instead of
     * blocking the reader.
     */
    private final BlockingQueue<CANStreamMessage> queue = new LinkedBlockingQueue<>(1024);
    private final Thread readerThread;
    private final ScheduledExecutorService sender;
    private final WebSocket conn;

    public CANStream(WebSocket conn) {
        this.conn = conn;
        // A negative handle means the session failed to open, and CANStreamer checks for that
        // before reading.
        handle = CANJNI.openCANStreamSession(0, 0, 1000);
        readerThread = new Thread(this::CANStreamer, "CANStreamer Thread");
        readerThread.setDaemon(true);
        sender = Executors.newSingleThreadScheduledExecutor((r) -> {
            Thread t = new Thread(r, "CAN Streamer Sender Thread");
            t.setDaemon(true);
            return t;
        });
    }

    /**
     * Runs on readerThread until interrupted, sleeping 2 ms whenever no frames are waiting. Any
     * failure other than interruption is logged and reading continues.
     */
    public void CANStreamer() {
        if (handle < 0) {
            System.out.println("Can not open Stream Session");
            return;
        }
        CANStreamMessage[] streamData = new CANStreamMessage[100];
        while (!Thread.currentThread().isInterrupted()) {
            try {
                int count = CANJNI.readCANStreamSession(handle, streamData, 100);

                // One wall-clock reading stamps the whole batch, so frames read together share a
                // timeStamp.
                long ts = System.currentTimeMillis();

                if (count > 0) {
                    for (int i = 0; i < count; i++) {
                        CANStreamMessage orig = streamData[i];

                        // Copying keeps queued frames independent of streamData, which the next
                        // read fills again.
                        CANStreamMessage copy = new CANStreamMessage();
                        copy.messageID = orig.messageID;
                        System.arraycopy(orig.data, 0, copy.data, 0, orig.length);
                        copy.length = orig.length;
                        copy.timestamp = ts;

                        queue.offer(copy);
                    }
                } else {
                    Thread.sleep(2);
                }
            } catch (InterruptedException e) {
                // An interrupt during the sleep ends the thread, which is how stopStream stops it.
                break;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Drains only as many frames as were queued on entry, so frames added meanwhile wait for the
     * next send. IDs print as at least three hex digits and data bytes as two, with a byte of -1
     * shown as 0xFF.
     */
    private JSONObject parseLogs(Queue<CANStreamMessage> queue) {
        JSONObject returnMessage = new JSONObject();
        JSONArray messages = new JSONArray();
        int length = queue.size();
        for (int x=0; x < length; x++) {
            CANStreamMessage msg = queue.poll();
            if (msg != null) {
                JSONObject entry = new JSONObject();
                entry.put("id", String.format("0x%03X", msg.messageID));

                JSONArray dataArray = new JSONArray();
                for (int i=0; i < msg.length; i++) {
                    dataArray.put(String.format("0x%02X", msg.data[i]));
                }
                entry.put("data", dataArray);
                entry.put("timeStamp", msg.timestamp);
                messages.put(entry);
            }
        }
        return returnMessage.put("CanStream", messages);
    }

    public void sendLogs() {
            // Intervals with no frames send nothing.
            if (!queue.isEmpty()) {
                conn.send(parseLogs(queue).toString());
            }
    }

    public void startStream() {
        readerThread.start();
        sender.scheduleAtFixedRate(this::sendLogs, 100, 100,
                TimeUnit.MILLISECONDS);
        conn.send("Stream Started");
    }

    /**
     * After this, startStream cannot be called again on the same instance: a thread cannot be
     * restarted and the executor is shut down.
     */
    public void stopStream() {
        readerThread.interrupt();
        sender.shutdownNow();
        CANJNI.closeCANStreamSession(handle);
    }
}
