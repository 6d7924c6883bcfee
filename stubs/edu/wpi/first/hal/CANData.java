// Stand-in for WPILib's HAL on the roboRIO: a frame read from the simulated CAN bus by CANAPIJNI.
package edu.wpi.first.hal;

public class CANData {
    public final byte[] data = new byte[8];
    public int length;
}
