/*
 * Report event typed CLOSE_AUDIO by its constructor, carrying caller-set stream and rtc ids.
 */
package events;

import report.ReportEvent;
import report.ReportEventType;

public class CloseAudioEvent extends ReportEvent {
    public CloseAudioEvent(){
        this.eventType = ReportEventType.CLOSE_AUDIO;
    }
    public String streamId;
    public String rtcId;
}
