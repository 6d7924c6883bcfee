// Stand-in for WPILib's HAL on the roboRIO: a frame read from the simulated CAN bus.
package edu.wpi.first.hal;

public class CANStreamMessage {
    public int messageID;
    public final byte[] data = new byte[8];
    public int length;
    public long timestamp;
}
