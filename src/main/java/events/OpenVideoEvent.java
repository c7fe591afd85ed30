/*
 * Report event typed OPEN_VIDEO by its constructor, carrying caller-set stream and rtc ids.
 */
package events;

import report.ReportEvent;
import report.ReportEventType;

public class OpenVideoEvent extends ReportEvent {
    public OpenVideoEvent(){
        this.eventType = ReportEventType.OPEN_VIDEO;
    }
    public String streamId;
    public String rtcId;
}
