/*
 * Report event typed ROLE_CHANGE by its constructor, holding the new role and the previous one.
 */
package events;

import report.ReportEvent;
import report.ReportEventType;

public class RoleChangeEvent extends ReportEvent {
    public RoleChangeEvent(){
        this.eventType = ReportEventType.ROLE_CHANGE;
    }
    public int role;
    public int prerole;
}
