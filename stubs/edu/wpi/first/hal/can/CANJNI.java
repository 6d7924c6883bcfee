// Stand-in for WPILib's HAL on the roboRIO: an in-memory CAN bus. When the system property can.devices
// names a file, each of its lines (a hex CAN ID, then up to 8 hex data bytes) is a simulated device's
// status frame, and all of them are put on the bus every 20 ms.
package edu.wpi.first.hal.can;

import edu.wpi.first.hal.CANStreamMessage;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.concurrent.ConcurrentHashMap;

public class CANJNI {
    // The latest frame of each ID that no CANAPIJNI.readCANPacketNew has read yet.
    public static final Map<Integer, CANStreamMessage> unread = new ConcurrentHashMap<>();
    private static final Map<Integer, Session> sessions = new ConcurrentHashMap<>();
    private static int lastHandle;

    private record Session(int messageID, int messageIDMask, int maxMessages, Queue<CANStreamMessage> frames) {
    }

    static {
        String file = System.getProperty("can.devices");
        if (file != null) {
            try {
                List<CANStreamMessage> devices = new ArrayList<>();
                for (String line : Files.readAllLines(Path.of(file))) {
                    String[] parts = line.trim().split("\\s+");
                    byte[] data = new byte[parts.length - 1];
                    for (int i = 0; i < data.length; i++) {
                        data[i] = (byte) Integer.parseInt(parts[i + 1], 16);
                    }
                    devices.add(frame(Integer.parseUnsignedInt(parts[0], 16), data));
                }
                Thread thread = new Thread(() -> {
                    while (true) {
                        put(devices);
                        try {
                            Thread.sleep(20);
                        } catch (InterruptedException e) {
                            return;
                        }
                    }
                }, "CAN Devices Thread");
                thread.setDaemon(true);
                thread.start();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private static CANStreamMessage frame(int messageID, byte[] data) {
        CANStreamMessage frame = new CANStreamMessage();
        frame.messageID = messageID;
        System.arraycopy(data, 0, frame.data, 0, data.length);
        frame.length = data.length;
        return frame;
    }

    private static synchronized void put(List<CANStreamMessage> frames) {
        for (CANStreamMessage frame : frames) {
            unread.put(frame.messageID, frame);
            for (Session session : sessions.values()) {
                if ((frame.messageID & session.messageIDMask()) == (session.messageID() & session.messageIDMask())
                        && session.frames().size() < session.maxMessages()) {
                    session.frames().add(frame);
                }
            }
        }
    }

    // Sends the frame once: this stand-in does not repeat frames.
    public static void FRCNetCommCANSessionMuxSendMessage(int messageID, byte[] data, int periodMs) {
        put(List.of(frame(messageID, data)));
    }

    public static synchronized int openCANStreamSession(int messageID, int messageIDMask, int maxMessages) {
        sessions.put(++lastHandle, new Session(messageID, messageIDMask, maxMessages, new ArrayDeque<>()));
        return lastHandle;
    }

    /**
     * Unlike WPILib, whose read throws CANStreamOverflowException when a session's buffer
     * overflowed and fills in each frame's timestamp, this stub never throws, never writes
     * timestamp, and just stops queuing frames for a full session in put.
     */
    public static synchronized int readCANStreamSession(int sessionHandle, CANStreamMessage[] messages, int messagesToRead)
            throws CANStreamOverflowException {
        Session session = sessions.get(sessionHandle);
        int count = 0;
        while (session != null && count < messagesToRead && !session.frames().isEmpty()) {
            CANStreamMessage frame = session.frames().poll();
            if (messages[count] == null) {
                messages[count] = new CANStreamMessage();
            }
            messages[count].messageID = frame.messageID;
            System.arraycopy(frame.data, 0, messages[count].data, 0, frame.length);
            messages[count].length = frame.length;
            count++;
        }
        return count;
    }

    public static void closeCANStreamSession(int sessionHandle) {
        sessions.remove(sessionHandle);
    }
}
