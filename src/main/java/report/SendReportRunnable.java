/*
 * Runs a thread that drains ReportMsgBuffer and passes each report to ReportSender while
 * connected, sleeping one second at a time while not. Sending an init report clears connected, so
 * sending pauses until setConnected(true) is called again, and the first report after that
 * restarts numbering at counterBase + 1. An EXIT entry, setStopped or an interrupted sleep ends
 * the loop, after which the shared report websocket is closed and cleared.
 */
package report;

import conference.Conference;
import conference.ReportSender;

import report.ReportSerializer.LogLevel;

public class SendReportRunnable extends Thread implements Runnable {

    public static final String TAG = "SendReportRunnable";
    /**
     * volatile so flags set from other threads are seen by run without locking.
     */
    public volatile boolean stopped = false;
    public volatile boolean connected = false;
    public ReportMsgBuffer buffer;
    /**
     * Used only by run; true makes the next non-init send reset sendCounter.
     */
    public boolean firstSend = true;

    public SendReportRunnable(ReportMsgBuffer queue) {
        buffer = queue;
    }

    public void setConnected(Boolean connect) {
        ReportSerializer.logger.log(LogLevel.LS_INFO.ordinal(), TAG, "setIsConnected: "+ connect);
        connected = connect;
    }

    public boolean isConnected() {
        return connected;
    }

    public void setStopped(Boolean stoped) {
        ReportSerializer.logger.log(LogLevel.LS_INFO.ordinal(), TAG, "setStoped: "+ stoped);
        stopped = stoped;
    }

    public void run() {
        while (!stopped) {
            if (this.connected){
                try {
                    // Blocks until the buffer has an entry, so a stopped flag set meanwhile is
                    // noticed only after pop returns; queuing an EXIT entry wakes the thread and
                    // ends it.
                    ReportBase data = buffer.pop();
                    if (data.opType == ReportOpType.REPORT_OP_EXIT){
                        ReportSerializer.logger.log(LogLevel.LS_INFO.ordinal(), TAG, "Recv stop msg to stop!");
                        connected = false;
                        stopped = true;
                        break;
                    }
                    if (data.opType == ReportOpType.REPORT_OP_INIT){
                        ReportSerializer.logger.log(LogLevel.LS_INFO.ordinal(), TAG, " Send initData msg:"+data.toString());
                        // Clearing connected before sending keeps later reports queued until the
                        // connection is marked ready again; the init report gets no counterId
                        // here.
                        this.setConnected(false);
                        ReportSender.getInstance().sendReport(data);
                    }
                    else{
                        if (firstSend){
                            // Example: with counterBase 40, this report gets 41 and the following
                            // ones 42, 43 and so on.
                            ReportSerializer.sendCounter = ReportSerializer.counterBase + 1;
                            firstSend = false;
                            ReportSerializer.logger.log(LogLevel.LS_INFO.ordinal(), TAG,"First Send ReportData counterId:"+ ReportSerializer.sendCounter);
                        }
                        data.counterId = ReportSerializer.sendCounter;
                        ReportSender.getInstance().sendReport(data);
                        // Advanced only after sendReport returns; if it throws, the popped entry
                        // is not retried and its number goes to the next report.
                        ReportSerializer.sendCounter ++;
                    }
                } catch (Exception e){
                    e.printStackTrace();
                }
            }else {
                // Each disconnected pass re-arms the counter reset for the next connected period.
                firstSend = true;
                ReportSerializer.logger.log(LogLevel.LS_ERROR.ordinal(), TAG,"Send ReportData sleep: 1s");
                try{
                    Thread.sleep(1000);
                }catch (Exception e){
                    e.printStackTrace();
                    // An interrupt during the sleep ends the loop and goes straight to cleanup.
                    break;
                }

            }

        }
        // Runs after every way out of the loop and leaves the shared websocket field null.
        if (Conference.reportWebSocket != null) {
            ReportSerializer.logger.log(LogLevel.LS_INFO.ordinal(), TAG,"report_websocket close");
            Conference.reportWebSocket.close();
            Conference.reportWebSocket = null;
            ReportSerializer.logger.log(LogLevel.LS_INFO.ordinal(), TAG,"reset report_websocket:"+Conference.reportWebSocket);
        }
        ReportSerializer.logger.log(LogLevel.LS_INFO.ordinal(), TAG, "SendReportRunnable thread stop!");
    }
}
