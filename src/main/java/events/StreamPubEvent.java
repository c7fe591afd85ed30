/*
 * Report event typed STREAM_PUB by its constructor, with stream id, type and rtc id, the voff and
 * aoff flags, width and height, a result code and vcode.
 */
package events;

import report.ReportEvent;
import report.ReportEventType;

public class StreamPubEvent extends ReportEvent {
    public StreamPubEvent(){
        this.eventType = ReportEventType.STREAM_PUB;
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
}
