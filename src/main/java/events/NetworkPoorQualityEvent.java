/*
 * Report event typed NETWORK_POORQUALITY by its constructor, with caller-set stream and rtc ids.
 */
package events;

import report.ReportEvent;
import report.ReportEventType;

public class NetworkPoorQualityEvent extends ReportEvent {
    public NetworkPoorQualityEvent(){
        this.eventType = ReportEventType.NETWORK_POORQUALITY;
    }
    public String streamId;
    public String rtcId;
}
