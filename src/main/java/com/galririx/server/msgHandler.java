/*
 * Handles the JSON commands of one WebSocket connection by dispatching on the message's type
 * field. The commands cover CAN streaming, device discovery, raw frame sends, motor stop and a
 * version reply. It owns at most one CANStream for the connection and ends it on stopStream or
 * closeConnection.
 */
package com.galririx.server;

import java.nio.ByteBuffer;

import org.java_websocket.WebSocket;
import org.json.JSONArray;
import org.json.JSONObject;

public class msgHandler {
    /**
     * Non-null only while a stream runs, which makes repeated startStream or stopStream messages
     * do nothing.
     */
    private CANStream stream;
    private final WebSocket conn;

    public msgHandler(WebSocket conn) {
        this.conn = conn;
    }

    public void parseMessage(String message) {
        // If the text is not JSON or has no string type field, org.json throws before dispatch.
        // Types that match no case are ignored.
        JSONObject msg = new JSONObject(message);
        String type = msg.getString("type");
        switch (type) {
            case "startStream" -> {
                if (stream == null) {
                    stream = new CANStream(conn);
                    stream.startStream();
                }
            }
            case "stopStream" -> {
                if (stream != null) {
                    stream.stopStream();
                    stream = null;
                }
            }
            // Blocks for the one-second scan, then replies with every known device keyed by the
            // decimal form of its map key.
            case "getDevices" -> {
                CAN.discoverDevices();
                JSONObject response = new JSONObject();
                response.put("type", "deviceList");
                JSONObject devicesJson = new JSONObject();
                for (var entry : CAN.deviceMap.entrySet()) {
                    devicesJson.put(String.valueOf(entry.getKey()), entry.getValue().toJSON());
                }
                response.put("devices", devicesJson);
                conn.send(response.toString());
            }
            case "blink" -> {
                msg.getInt("id");
            }
            case "setID" -> {
            }
            case "stopMotors" -> CAN.stopMotors();
            // Each data entry may be a hex string with or without 0x, or a number. The cast keeps
            // the low 8 bits, so "0x1FF" and 511 both become 0xFF. The id is sent as given, and
            // writeCAN drops the frame while the robot is enabled.
            case "sendCan" -> {
                int canId = msg.getInt("id");
                JSONArray data = msg.getJSONArray("data");
                byte[] bytes = new byte[data.length()];
                for(int i=0; i<data.length(); i++) {
                    Object val = data.get(i);
                    if (val instanceof String sVal) {
                        if (sVal.startsWith("0x")) {
                            bytes[i] = (byte) Integer.parseInt(sVal.substring(2), 16);
                        } else {
                            bytes[i] = (byte) Integer.parseInt(sVal, 16);
                        }
                    } else {
                        bytes[i] = (byte) data.getInt(i);
                    }
                }
                CAN.writeCAN(canId, bytes);
            }
            case "getVersion" -> {
                JSONObject versionResponse = new JSONObject();
                versionResponse.put("type", "version");
                versionResponse.put("version", "2026.0.0");
                conn.send(versionResponse.toString());
            }
        }
    }

    public void parseMessage(ByteBuffer message) {
    }

    /**
     * Does nothing when no stream is running.
     */
    public void closeConnection() {
        if (stream != null) {
            stream.stopStream();
            stream = null;
        }
    }
}
