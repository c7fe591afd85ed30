/*
 * Report event typed MEM_REMOVE by its constructor, carrying the removed member's name, id and
 * role.
 */
package events;

import report.ReportEvent;
import report.ReportEventType;

public class MemRemoveEvent extends ReportEvent {
    public MemRemoveEvent(){
        this.eventType = ReportEventType.MEM_REMOVE;
    }
    public String removeMemName;
    public String removeMemId;
    public int role;
}
