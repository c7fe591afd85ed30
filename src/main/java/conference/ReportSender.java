/*
 * Serializes a report with ReportSerializer and writes the JSON to the shared
 * Conference.reportWebSocket, through one process-wide instance.
 */
package conference;

import report.ReportBase;
import report.ReportSerializer;

/**
 * Sends reports as JSON text over Conference.reportWebSocket.
 */
public class ReportSender {
    private static final ReportSender INSTANCE = new ReportSender();

    public static ReportSender getInstance() {
        return INSTANCE;
    }

    /**
     * A report that does not serialize, or a socket that is not open, sends nothing.
     */
    public void sendReport(ReportBase data) {
        String json = ReportSerializer.toJson(data);
        // An empty string, a null socket or a closed socket drops the report; nothing is queued
        // for later.
        if (!json.isEmpty() && Conference.reportWebSocket != null && Conference.reportWebSocket.isOpen()) {
            Conference.reportWebSocket.send(json);
        }
    }
}
