/*
 * Report event typed OPEN_AUDIO by its constructor, carrying caller-set stream and rtc ids.
 */
package events;

import report.ReportEvent;
import report.ReportEventType;

public class OpenAudioEvent extends ReportEvent {
    public OpenAudioEvent(){
        this.eventType = ReportEventType.OPEN_AUDIO;
    }
    public String streamId;
    public String rtcId;
}
