/*
 * Report event typed CLOSE_VIDEO by its constructor, carrying caller-set stream and rtc ids.
 */
package events;

import report.ReportEvent;
import report.ReportEventType;

public class CloseVideoEvent extends ReportEvent {
    public CloseVideoEvent(){
        this.eventType = ReportEventType.CLOSE_VIDEO;
    }
    public String streamId;
    public String rtcId;
}
