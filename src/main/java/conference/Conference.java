/*
 * Holds a conference session's id and info JSON, and opens the single report WebSocket, kept in a
 * static field that ReportSender writes to. The socket's callbacks drive the sender's connected
 * flag: the open and every server message set it, the close clears it, and errors are only logged
 * through ReportSerializer.logger.
 */
package conference;

import java.net.URI;

import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;

import report.ReportSerializer;
import report.ReportSerializer.LogLevel;
import report.SendReportRunnable;

/**
 * A conference session: its id, the info JSON the server gave it, and the report socket.
 */
public class Conference {
    public static final String TAG = "Conference";
    /**
     * Static, so each openReportSocket call replaces the socket for all senders; it stays null
     * until the first call.
     */
    public static WebSocketClient reportWebSocket;
    public String id;
    public String infoJson;

    /**
     * Creates and connects the report socket. The sender sends while it is open, pauses after the
     * init report until the server answers it, and stops sending when the socket closes.
     */
    public static void openReportSocket(String url, SendReportRunnable sender) {
        reportWebSocket = new WebSocketClient(URI.create(url)) {
            @Override
            public void onOpen(ServerHandshake handshake) {
                sender.setConnected(true);
            }

            @Override
            public void onMessage(String message) {
                // Every server message sets the flag again, not only the open.
                sender.setConnected(true);
            }

            @Override
            public void onClose(int code, String reason, boolean remote) {
                sender.setConnected(false);
            }

            @Override
            public void onError(Exception ex) {
                ReportSerializer.logger.log(LogLevel.LS_ERROR.ordinal(), TAG, "report socket error: " + ex);
            }
        };
        // connect() returns at once and handshakes on the library's own thread, so the socket may
        // not be open yet when this method returns.
        reportWebSocket.connect();
    }
}
