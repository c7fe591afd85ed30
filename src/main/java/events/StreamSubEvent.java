/*
 * Report event typed STREAM_SUB by its constructor, with rtc and stream ids, a result code, the
 * stream type and a member's name and id.
 */
package events;

import report.ReportEvent;
import report.ReportEventType;

public class StreamSubEvent extends ReportEvent {
    public StreamSubEvent(){
        this.eventType = ReportEventType.STREAM_SUB;
    }
    public String rtcId;
    public String streamId;
    public int result;
    public int streamType;
    public String subMemName;
    public String subMemId;
}
