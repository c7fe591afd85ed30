/*
 * Carries the fields of a conference-exit report event; the constructor tags it EXIT_CONFR so
 * serialization picks its branch.
 */
package events;

import report.ReportEvent;
import report.ReportEventType;

public class ExitConfrEvent extends ReportEvent {
    public ExitConfrEvent(){
        this.eventType = ReportEventType.EXIT_CONFR;
    }
    public int exitCode;
    public String reason;    //退出会议原因
    public String detailA;   //退出原因详细说明
    public String detailB;
    public String detailC;
    public String detailD;
}
