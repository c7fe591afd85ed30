/*
 * Report event typed STREAM_ADD by its constructor, naming the added member and stream, its type,
 * and the voff and aoff flags.
 */
package events;

import report.ReportEvent;
import report.ReportEventType;

public class StreamAddEvent extends ReportEvent {
    public StreamAddEvent(){
        this.eventType = ReportEventType.STREAM_ADD;
    }
    public String addMemName;
    public String addMemId;
    public String streamId;
    public int streamType;
    public boolean voff;
    public boolean aoff;
}
