/*
 * Join-conference report event: the constructor sets eventType to JOIN_CONFR, and callers fill the
 * public fields.
 */
package events;

import report.ReportEvent;
import report.ReportEventType;

public class JoinConfrEvent extends ReportEvent {
    public JoinConfrEvent(){
        this.eventType = ReportEventType.JOIN_CONFR;
    }
    public String ip;
    public String confrCode;
    public String hopeVcode;
}
