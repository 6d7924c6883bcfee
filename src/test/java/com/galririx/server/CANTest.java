/*
 * Checks the CAN class's reads, writes, device scan and motor stop on the simulated bus. Frames
 * from sendLater arrive after a delay on another thread, so a read or scan already running must
 * wait for them.
 */
package com.galririx.server;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import edu.wpi.first.hal.CANStreamMessage;
import edu.wpi.first.hal.can.CANJNI;
import org.junit.jupiter.api.Test;

// Runs on the stand-in bus, with the devices of stubs/devices.txt (set in pom.xml).
class CANTest {
    private static final byte[] FRAME = {1, 2, 3, 4, 5, 6, 7, 8};

    @Test
    void readCANMatchComparesADevicesFrame() {
        assertTrue(CAN.readCANMatch(0x020D2C03, FRAME));
        assertFalse(CAN.readCANMatch(0x020D2C03, new byte[]{1, 2, 3, 4, 5, 6, 7, 9}));
        sendLater(0x01020306, 30);
        // The frame comes 30 ms later, so this read must wait for it; the mask keeps only the top
        // 16 bits, so only 0x0102 is compared, and the byte array only receives the frame.
        assertTrue(CAN.readCANMatch(0x01020306, 0x0102000000000000L, 0xFFFF000000000000L, new byte[8]));
    }

    private static void sendLater(int messageHeader, long delay) {
        CompletableFuture.runAsync(() -> CAN.writeCAN(messageHeader, FRAME),
                CompletableFuture.delayedExecutor(delay, TimeUnit.MILLISECONDS));
    }

    @Test
    void writeCANPutsTheFrameOnTheBusOnlyWhileDisabled() {
        byte[] actual = new byte[8];
        CAN.writeCAN(0x01020304, FRAME);
        assertTrue(CAN.readCANMatch(0x01020304, 0x0102000000000000L, 0xFFFF000000000000L, actual));
        assertArrayEquals(FRAME, actual);

        System.setProperty("robot.enabled", "true");
        try {
            CAN.writeCAN(0x01020305, FRAME);
            // Only the first byte is compared (mask -1, 0, ...), so this read fails only because
            // the enabled robot kept the frame off the bus.
            assertFalse(CAN.readCANMatch(0x01020305, FRAME, new byte[]{-1, 0, 0, 0, 0, 0, 0, 0}, actual));
        } finally {
            // Cleared in finally so later tests see a disabled robot even when an assertion fails.
            System.clearProperty("robot.enabled");
        }
    }

    @Test
    void discoverDevicesKeepsAFrameSeenEarlyInTheScan() {
        sendLater(0x0A0B1845, 300);
        CAN.discoverDevices();
        // The key drops the API bits 6 to 15: 0x0A0B1845 becomes 0x0A0B0005.
        assertTrue(CAN.deviceMap.containsKey(0x0A0B0005));
    }

    @Test
    void stopMotorsStopsEachMotorControllerAtItsNumber() throws Exception {
        CAN.discoverDevices();
        // Opened before stopMotors so its frames are caught; the mask lets any device number
        // through but fixes type 2, manufacturer 0x0D and API 0xA1.
        int handle = CANJNI.openCANStreamSession(0x020D2840, 0xFFFFFFC0, 100);
        CAN.stopMotors();
        CANStreamMessage[] frames = new CANStreamMessage[100];
        assertEquals(2, CANJNI.readCANStreamSession(handle, frames, 100));
        CANJNI.closeCANStreamSession(handle);
        assertEquals(Set.of(0x020D2843, 0x020D284A), Set.of(frames[0].messageID, frames[1].messageID));
    }
}
