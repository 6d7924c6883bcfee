// Stand-in for WPILib's HAL on the roboRIO: the error of a stream session's read.
package edu.wpi.first.hal.can;

public class CANStreamOverflowException extends Exception {
}
