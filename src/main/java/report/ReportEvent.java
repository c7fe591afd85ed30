/*
 * Base for report events: fixes opType to REPORT_OP_EVENT; subclasses set eventType.
 */
package report;

public class ReportEvent extends ReportBase {
    public ReportEvent(){
        opType = ReportOpType.REPORT_OP_EVENT;
    }

    public ReportEventType eventType;    //相关字段见ReportEventType
}
