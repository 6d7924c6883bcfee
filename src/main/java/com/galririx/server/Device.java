/*
 * Describes one CAN device: its full 32-bit message ID, firmware version, type, manufacturer and
 * the time it was last heard from, turned into JSON for clients. The nested enums map numeric type
 * and manufacturer codes to names, using Reserved for codes without one.
 */
package com.galririx.server;

import org.json.JSONObject;

public class Device {
    private final int messageID;
    private final int firmwareVersion;
    private final deviceType type;
    private final Manufacturer manufacturer;
    /**
     * Starts at construction time in epoch milliseconds, so a new device counts as just contacted
     * until setLastContact changes it.
     */
    private long lastContact = System.currentTimeMillis();

    public Device(int messageID, int firmwareVersion, deviceType type, Manufacturer manufacturer) {
        this.messageID = messageID;
        this.firmwareVersion = firmwareVersion;
        this.type = type;
        this.manufacturer = manufacturer;
    }

    public void setLastContact(long lastContact) {
        this.lastContact = lastContact;
    }

    public deviceType getDeviceType() {
        return type;
    }

    public JSONObject toJSON() {
        // id keeps only the low 6 bits, the FRC device number: 0x020D000A & 0x3F gives 10.
        return new JSONObject()
                .put("id", messageID & 0x3F)
                .put("messageID", messageID)
                .put("type", type)
                .put("manufacturer", manufacturer)
                .put("firmwareVersion", firmwareVersion)
                .put("lastContact", lastContact);
    }

    // FRC CAN device types; each before Reserved stands at its code.
    public enum deviceType {
        Broadcast, RobotController, MotorController, RelayController, GyroSensor, Accelerometer, DistanceSensor,
        Encoder, PowerDistributionModule, PneumaticsController, Miscellaneous, IOBreakout, ServoController,
        ColorSensor, Reserved, FirmwareUpdate;

        public static deviceType get(int code) {
            if (code == 31) {
                return FirmwareUpdate;
            }
            // Codes 0 to 13 index straight into values(), so 8 gives PowerDistributionModule; 14
            // to 30 and 32 up give Reserved.
            return code < Reserved.ordinal() ? values()[code] : Reserved;
        }
    }

    // FRC CAN manufacturers; each before Reserved stands at its code.
    public enum Manufacturer {
        Broadcast, NI, LuminaryMicro, DEKA, CTRElectronics, REVRobotics, Grapple, MindSensors, TeamUse, KauaiLabs,
        Copperforge, PlayingWithFusion, Studica, TheThriftyBot, ReduxRobotics, AndyMark, VividHosting,
        VertosRobotics, SWYFTRobotics, LumynLabs, BrushlandLabs, Reserved;

        public static Manufacturer get(int code) {
            // Reserved is ordinal 21, so codes 21 and up give Reserved; 13 (0x0D) gives
            // TheThriftyBot.
            return code < Reserved.ordinal() ? values()[code] : Reserved;
        }
    }
}
