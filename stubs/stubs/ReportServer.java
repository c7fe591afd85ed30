/*
 * Runs on its own from main with the port as its first argument; tests subclass it to record
 * messages.
 */
package stubs;

import java.net.InetSocketAddress;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the report collection server: a WebSocket server on 127.0.0.1 at the port given as
 * its argument. It prints each text message it receives on a line of its own, and answers each
 * init report (JSON "type" 0) with one text message, which lets the client send the rest.
 */
public class ReportServer extends WebSocketServer {

    public ReportServer(int port) {
        super(new InetSocketAddress("127.0.0.1", port));
        setReuseAddr(true);
    }

    @Override
    public void onMessage(WebSocket conn, String message) {
        System.out.println(message);
        try {
            if (new JSONObject(message).optInt("type", -1) == 0) {
                conn.send("{\"type\":0,\"result\":0}");
            }
        } catch (JSONException e) {
            System.err.println("not JSON: " + message);
        }
    }

    @Override
    public void onOpen(WebSocket conn, ClientHandshake handshake) {
    }

    @Override
    public void onClose(WebSocket conn, int code, String reason, boolean remote) {
    }

    @Override
    public void onError(WebSocket conn, Exception ex) {
        ex.printStackTrace();
    }

    @Override
    public void onStart() {
        System.err.println("report server on " + getAddress());
    }

    public static void main(String[] args) {
        new ReportServer(Integer.parseInt(args[0])).start();
    }
}
