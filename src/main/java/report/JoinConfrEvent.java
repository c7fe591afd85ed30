package report;

/**
 * Carries the client ip, confrCode and hopeVcode as given by the caller.
 */
public class JoinConfrEvent extends ReportEvent {
    public JoinConfrEvent(){
        this.eventType = ReportEventType.STREAM_ADD;
    }
    public String ip;
    public String confrCode;
    public String hopeVcode;
}
