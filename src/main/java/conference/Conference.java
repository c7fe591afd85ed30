package conference;

import org.java_websocket.client.WebSocketClient;

/**
 * A conference session: its id, the info JSON the server gave it, and the report socket.
 */
public class Conference {
    public static WebSocketClient reportWebSocket;
    public String id;
    public String infoJson;
}
