/*
 * Report event typed STREAM_UNSUB by its constructor; it mirrors StreamSubEvent, naming the member
 * as unsubMemName and unsubMemId.
 */
package events;

import report.ReportEvent;
import report.ReportEventType;

public class StreamUnsubEvent extends ReportEvent {
    public StreamUnsubEvent(){
        this.eventType = ReportEventType.STREAM_UNSUB;
    }
    public String rtcId;
    public String streamId;
    public int result;
    public int streamType;
    public String unsubMemName;
    public String unsubMemId;
}
