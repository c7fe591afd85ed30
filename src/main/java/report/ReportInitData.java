/*
 * Init report whose constructor sets op type REPORT_OP_INIT; it carries app key, network type,
 * session id, SDK, device and OS details, a join time and a result code.
 */
package report;

/**
 * The first report of a session, sent before any other.
 */
public class ReportInitData extends ReportBase {
    public ReportInitData(){
        this.opType = ReportOpType.REPORT_OP_INIT;
    }
    public String appkey;
    public String networkType;
    public String sessionId;
    public String sdkOS;
    public String sdkVersion;
    public String deviceInfo;
    public String osVersion;
    public long joinConfrTime;
    public int result;
}
