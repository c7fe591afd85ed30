/*
 * Report event typed USE_BACKCAMERA by its constructor, with stream and rtc ids and an integer
 * camera position.
 */
package events;

import report.ReportEvent;
import report.ReportEventType;

public class UseBackCameraEvent extends ReportEvent {
    public UseBackCameraEvent(){
        this.eventType = ReportEventType.USE_BACKCAMERA;
    }
    public String streamId;
    public String rtcId;
    public int cameraPos;
}
