/*
 * Report event typed STREAM_UNPUB by its constructor, with the stream id and type, rtc id and a
 * result code.
 */
package events;

import report.ReportEvent;
import report.ReportEventType;

public class StreamUnpubEvent extends ReportEvent {
    public StreamUnpubEvent(){
        this.eventType = ReportEventType.STREAM_UNPUB;
    }
    public String streamId;
    public int streamType;
    public String rtcId;
    public int result;
}
