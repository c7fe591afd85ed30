/*
 * Lists the kinds of report event, each pairing a string name with the integer code that
 * ReportSerializer writes as the "event" JSON field. The codes run 0 to 25 in declaration order.
 * Both fields are public and settable, and each constant is a single shared instance, so changing
 * one alters every later report.
 */
package report;

public enum ReportEventType {

    JOIN_CONFR("JOIN_CONFR", 0),
    EXIT_CONFR("EXIT_CONFR", 1),
    NETWORK_CONNECTED("NETWORK_CONNECTED", 2),
    NETWORK_DISCONNECTED("NETWORK_DISCONNECTED", 3),
    NETWORK_POORQUALITY("NETWORK_POORQUALITY", 4),
    OPEN_AUDIO("OPEN_AUDIO", 5),
    OPEN_VIDEO("OPEN_VIDEO", 6),
    CLOSE_AUDIO("CLOSE_AUDIO", 7),
    CLOSE_VIDEO("CLOSE_VIDEO", 8),
    USE_BACKCAMERA("USE_BACKCAMERA", 9),
    MEM_ADD("MEM_ADD",10),
    MEM_REMOVE("MEM_REMOVE", 11),
    STREAM_ADD("STREAM_ADD", 12),
    STREAM_REMOVE("STREAM_REMOVE", 13),
    STREAM_PUB("STREAM_PUB", 14),
    STREAM_UNPUB("STREAM_UNPUB", 15),
    STREAM_SUB("STREAM_SUB", 16),
    STREAM_UNSUB("STREAM_UNSUB", 17),
    STREAM_PUBFAIL("STREAM_PUBFAIL", 18),
    STREAM_REPUB("STREAM_REPUB", 19),
    STREAM_PC_CONNECT_STATE("STREAM_PC_CONNECT_STATE", 20),
    ROLE_CHANGE("ROLE_CHANGE", 21),
    STREAM_SEND_FIRST_AUDIO_FRAME("STREAM_SEND_FIRST_AUDIO_FRAME", 22),
    STREAM_SEND_FIRST_VIDEO_FRAME("STREAM_SEND_FIRST_VIDEO_FRAME", 23),
    /**
     * getName() returns the string given here, which spells RECIEVED, so it differs from name()
     * for this constant and the next.
     */
    STREAM_RECIEVE_FIRST_AUDIO_FRAME("STREAM_RECIEVED_FIRST_AUDIO_FRAME", 24),
    STREAM_RECIEVE_FIRST_VIDEO_FRAME("STREAM_RECIEVED_FIRST_VIDEO_FRAME", 25);

    private ReportEventType(String name, int code){
        this.name = name;
        this.code = code;
    }

    public int code;
    public String name;

    public int getCode(){
        return code;
    }

    public void setCode(int code){
        this.code = code;
    }

    public void setName(String name){
        this.name = name;
    }

    public String getName(){
        return name;
    }
}
