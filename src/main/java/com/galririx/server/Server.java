/*
 * Serves clients over WebSocket, giving each connection its own msgHandler and passing that
 * connection's text, binary and close events to it.
 */
package com.galririx.server;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;

public class Server extends WebSocketServer {

    public Server(int port) {
        super(new InetSocketAddress(port));
        // Lets a restarted server bind the port again while old connections on it are still
        // closing.
        setReuseAddr(true);
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
        // The handler is stored on the connection here, before any message callback reads it back
        // with getAttachment.
        conn.setAttachment(new msgHandler(conn));
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
        conn.<msgHandler>getAttachment().closeConnection();
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        conn.<msgHandler>getAttachment().parseMessage(message);
    }

    @Override
    public void onMessage(WebSocket conn, ByteBuffer message) {
        conn.<msgHandler>getAttachment().parseMessage(message);
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onStart() {
        System.out.println("TDS: Server listening on port " + getPort());
    }

    public static void main(String[] args) {
        // The port is the first argument, or 5805 without one; a non-numeric argument throws
        // NumberFormatException.
        new Server(args.length > 0 ? Integer.parseInt(args[0]) : 5805).start();
    }
}
