/*
 * Report event typed STREAM_PUBFAIL by its constructor, holding an rtc id and a reason string.
 */
package events;

import report.ReportEvent;
import report.ReportEventType;

public class StreamPubFailEvent extends ReportEvent {
    public StreamPubFailEvent(){
        this.eventType = ReportEventType.STREAM_PUBFAIL;
    }
    public String rtcId;
    public String reason;
}
