// Stand-in for WPILib's DriverStation: the robot is enabled only while the system property robot.enabled is true.
package edu.wpi.first.wpilibj;

public class DriverStation {
    public static boolean isEnabled() {
        return Boolean.getBoolean("robot.enabled");
    }
}
