/*
 * Report event typed STREAM_REMOVE by its constructor, naming the removed member by name and id
 * and the stream by id and type.
 */
package events;

import report.ReportEvent;
import report.ReportEventType;

public class StreamRemoveEvent extends ReportEvent {
    public StreamRemoveEvent(){
        this.eventType = ReportEventType.STREAM_REMOVE;
    }
    public String removeMemName;
    public String removeMemId;
    public String streamId;
    public int streamType;
}
