/*
 * Member-added report event, tagged MEM_ADD at construction; callers fill the added member's name,
 * id and role.
 */
package events;

import report.ReportEvent;
import report.ReportEventType;

public class MemAddEvent extends ReportEvent {

    public MemAddEvent(){
        this.eventType = ReportEventType.MEM_ADD;
    }

    public String addMemName;
    public String addMemId;
    public int role;
}
