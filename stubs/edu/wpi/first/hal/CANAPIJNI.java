// Stand-in for WPILib's HAL on the roboRIO: reads one device's frames from the simulated CAN bus of CANJNI.
package edu.wpi.first.hal;

import edu.wpi.first.hal.can.CANJNI;

public class CANAPIJNI {
    // The handle is the device's CAN ID with an API of 0.
    public static int initializeCAN(int manufacturer, int deviceId, int deviceType) {
        return deviceType << 24 | manufacturer << 16 | deviceId;
    }

    public static boolean readCANPacketNew(int handle, int apiId, CANData data) {
        CANStreamMessage frame = CANJNI.unread.remove(handle | apiId << 6);
        if (frame == null) {
            return false;
        }
        System.arraycopy(frame.data, 0, data.data, 0, frame.length);
        data.length = frame.length;
        return true;
    }

    // A handle holds nothing in this stand-in, so there is nothing to free.
    public static void cleanCAN(int handle) {
    }
}
