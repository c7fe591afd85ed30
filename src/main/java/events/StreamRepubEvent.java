/*
 * Report event typed STREAM_REPUB by its constructor; it carries the same fields as StreamPubEvent
 * plus a reason string.
 */
package events;

import report.ReportEvent;
import report.ReportEventType;

public class StreamRepubEvent extends ReportEvent {
    public StreamRepubEvent(){
        this.eventType = ReportEventType.STREAM_REPUB;
    }
    public String streamId;
    public int streamType;
    public String rtcId;
    public boolean voff;
    public boolean aoff;
    public int width;
    public int height;
    public int result;
    public String vcode;
    public String reason;
}
