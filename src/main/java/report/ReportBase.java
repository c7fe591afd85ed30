package report;

/**
 * Common header of every queued report. SendReportRunnable overwrites counterId just before
 * sending each non-init report.
 */
public class ReportBase {

    public ReportOpType opType;   //消息操作类型
    public String confrId; // 会议id,即房间id
    public String memId;   // 用户id
    public String memName; // 用户名
    public long time; // 时间戳
    public int counterId; // 消息id
}
