/*
 * Sends, reads and discovers frames on the robot's CAN bus through the WPILib HAL bindings, all as
 * static calls that share one device map. Callers pass a 29-bit frame ID, which is split into
 * device number (bits 0–5), API (bits 6–15), manufacturer (bits 16–23) and device type (bits 24
 * and up). Long payloads are first turned into 8 big-endian bytes. discoverDevices fills deviceMap
 * from a short passive scan, and stopMotors then writes one frame to each motor controller found
 * there, though writes are dropped while the robot is enabled.
 */
package com.galririx.server;

import edu.wpi.first.hal.CANAPIJNI;
import edu.wpi.first.hal.CANData;
import edu.wpi.first.hal.CANStreamMessage;
import edu.wpi.first.hal.can.CANJNI;
import edu.wpi.first.hal.can.CANStreamOverflowException;
import edu.wpi.first.wpilibj.DriverStation;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantLock;

public class CAN {

    // Prevent instantiation
    private CAN() {
        throw new UnsupportedOperationException("This is a utility class and cannot be instantiated");
    }

    /**
     * Keyed by the frame ID masked down to type, manufacturer and device number. Only
     * discoverDevices fills it, while stopMotors and msgHandler read it, so it is a concurrent
     * map.
     */
    public static final Map<Integer, Device> deviceMap = new ConcurrentHashMap<>();
    /**
     * Held for a whole discovery scan, so concurrent scans run one after another.
     */
    private static final ReentrantLock lock = new ReentrantLock();

    public static void writeCAN(int messageHeader, long data) {
        writeCAN(messageHeader, longToByte(data));
    }

    public static void writeCAN(int messageHeader, byte[] data) {
        // While the robot is enabled the frame is refused and only a line on standard error
        // records it.
        if (DriverStation.isEnabled()) {
            System.err.println("TDS: Blocked CAN write because robot is enabled.");
            return;
        }
        // The trailing 0 is the repeat period, so the frame goes out once.
        CANJNI.FRCNetCommCANSessionMuxSendMessage(messageHeader, data, 0);
    }

    /**
     * Polls the latest frame for this device and API for up to 100 ms. It succeeds only on a frame
     * of at least 8 bytes whose buffer equals expectedArray exactly. For example, header
     * 0x020D2845 splits into device 5, manufacturer 0x0D, type 2 and API 0xA1. The handle is
     * released on both the match path and the timeout path.
     */
    public static boolean readCANMatch(int messageHeader, byte[] expectedArray) {
        final int deviceNum = messageHeader & 0x3F;
        final int manufacturer = (messageHeader >> 16) & 0xFF;
        final int deviceType = messageHeader >> 24;
        final int api = (messageHeader >> 6) & 0x3FF;

        CANData data = new CANData();

        final int handle = CANAPIJNI.initializeCAN(manufacturer, deviceNum, deviceType);

        long curTime = System.currentTimeMillis();
        while (System.currentTimeMillis() - curTime < 100) {
            CANAPIJNI.readCANPacketNew(handle,
                    api,
                    data);

            if (data.length >= 8) {
                if (Arrays.equals(data.data, expectedArray)) {
                    CANAPIJNI.cleanCAN(handle);
                    return true;
                }
            }
        }
        CANAPIJNI.cleanCAN(handle);
        return false;
    }

    public static boolean readCANMatch(int messageHeader, long expectedArrayLong) {
        return readCANMatch(messageHeader, longToByte(expectedArrayLong));
    }

    public static boolean readCANMatch(int messageHeader, long expectedArrayLong, long mask, byte[] actualResponse) {
        return readCANMatch(messageHeader, longToByte(expectedArrayLong), longToByte(mask), actualResponse);
    }

    /**
     * Polls the same way as the exact-match version but compares only the bits set in mask, so a
     * mask of 0xFF00000000000000 checks byte 0 alone. mask and expectedArray must each hold at
     * least 8 bytes, and actualResponse must too; it is written only on a match.
     */
    public static boolean readCANMatch(int messageHeader, byte[] expectedArray, byte[] mask, byte[] actualResponse) {
        final int deviceNum = messageHeader & 0x3F;
        final int manufacturer = (messageHeader >> 16) & 0xFF;
        final int deviceType = messageHeader >> 24;
        final int api = (messageHeader >> 6) & 0x3FF;

        final int handle = CANAPIJNI.initializeCAN(manufacturer, deviceNum, deviceType);

        CANData data = new CANData();

        long curTime = System.currentTimeMillis();
        read:
        while (System.currentTimeMillis() - curTime < 100) {
            CANAPIJNI.readCANPacketNew(handle,
                            api,
                            data);

            for (int i = 0; i < 8; i++) {
                // A frame shorter than 8 bytes, or any mismatch in a masked byte, abandons this
                // frame and polls again until the 100 ms run out.
                if (data.length < 8 || (data.data[i] & mask[i]) != (expectedArray[i] & mask[i])) {
                    continue read;
                }
            }
            System.arraycopy(data.data, 0, actualResponse, 0, 8);
            CANAPIJNI.cleanCAN(handle);
            return true;
        }
        CANAPIJNI.cleanCAN(handle);
        return false;
    }

    /**
     * Sends the same 8-byte frame to every discovered motor controller, addressing each one by the
     * low 6 bits of its map key.
     */
    public static void stopMotors() {
        for (var device : deviceMap.entrySet()) {
            if (device.getValue().getDeviceType() == Device.deviceType.MotorController) {
                System.out.println("Stop motor");
                // & binds tighter than |, so only the device number is merged into 0x020D2840; key
                // 5 gives 0x020D2845.
                writeCAN(0x020D2840 | device.getKey() & 0x3F, new byte[]{0x00, 0x00, 0x01, 0x01, 0x00, 0x00, 0x00, 0x00});
            }
        }
    }

    /**
     * Listens to all bus traffic for one second or up to 1000 frames, whichever comes first, and
     * blocks the caller for that time. It then adds a Device for each new type, manufacturer and
     * number combination and refreshes the contact time of devices already known.
     */
    public static void discoverDevices() {
        lock.lock();
        System.out.println("TDS: Starting device discovery scan...");

        // Create a Stream Session
        // Mask 0, Filter 0 means we want EVERYTHING.
        final int handle = CANJNI.openCANStreamSession(0, 0, 1000);
        CANStreamMessage[] streamData = new CANStreamMessage[1000];
        CANStreamMessage[] readData = new CANStreamMessage[1000];

        // Collect messages for 1 second
        long startTime = System.currentTimeMillis();
        int collectedFrames = 0;
        while (System.currentTimeMillis() - startTime < 1000 && collectedFrames < 1000) {
            try {
                // Asking only for the space left keeps collectedFrames at most 1000, so the copy
                // below stays within streamData.
                int count = CANJNI.readCANStreamSession(handle, readData, 1000 - collectedFrames);
                System.arraycopy(readData, 0, streamData, collectedFrames, count);
                // Clearing the copied slots leaves the collected message objects referenced only
                // from streamData before readData is read into again.
                Arrays.fill(readData, 0, count, null);
                collectedFrames += count;
            } catch (CANStreamOverflowException e) {
                // An overflow is logged and the scan keeps reading until the time or frame limit
                // is reached.
                e.printStackTrace();
            }
        }
        System.out.println("TDS: Scan complete. Collected " + collectedFrames + " frames.");

        CANJNI.closeCANStreamSession(handle);

        // Process collected messages
        for (CANStreamMessage canStreamMessage : streamData) {
            // streamData is filled from index 0 without gaps, so the first null marks the end of
            // the collected frames.
            if (canStreamMessage == null) {
                break;
            }

            int ID = canStreamMessage.messageID & 0x3F;
            // Devices of another type or manufacturer may share a number: the key holds all three.
            int key = canStreamMessage.messageID & 0x1FFF003F;

            // The mask also drops API bits 6–15, so frames for different APIs from one device land
            // on a single entry.
            if (!deviceMap.containsKey(key)) {
                final Device.Manufacturer manufacturer = Device.Manufacturer.get((canStreamMessage.messageID >> 16) & 0xFF);
                // Five bits of device type are kept, bits 24–28 of the 29-bit ID.
                final Device.deviceType type = Device.deviceType.get((canStreamMessage.messageID >> 24) & 0x1F);

                System.out.println("TDS: Found NEW device - ID: " + ID + " | Mfg: " + manufacturer + " | Type: " + type);

                Device device = new Device(canStreamMessage.messageID, 0, type, manufacturer);
                deviceMap.put(key, device);
            } else {
                // Update existing device status
                deviceMap.get(key).setLastContact(System.currentTimeMillis());
            }
        }
        System.out.println("TDS: Device discovery validation complete. Total devices: " + deviceMap.size());
        lock.unlock();
    }

    /**
     * Splits a long into 8 bytes, most significant first: 0x0102030405060708L becomes {1, 2, 3, 4,
     * 5, 6, 7, 8}.
     */
    private static byte[] longToByte(long num) {
        byte[] newData = new byte[8];
        newData[0] = (byte) (num >> 56 & 0xFF);
        newData[1] = (byte) (num >> 48 & 0xFF);
        newData[2] = (byte) (num >> 40 & 0xFF);
        newData[3] = (byte) (num >> 32 & 0xFF);
        newData[4] = (byte) (num >> 24 & 0xFF);
        newData[5] = (byte) (num >> 16 & 0xFF);
        newData[6] = (byte) (num >> 8 & 0xFF);
        newData[7] = (byte) (num & 0xFF);
        return newData;

    }
}
