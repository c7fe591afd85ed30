/*
 * Report event typed STREAM_PC_CONNECT_STATE by its constructor, carrying a connection state for
 * one rtc id together with stream and sub stream ids, the isPub flag, an rtc config string, the
 * subVideo, subAudio, voff and aoff flags, and a member name and id.
 */
package events;

import report.ReportEvent;
import report.ReportEventType;

public class StreamPcConnectStateEvent extends ReportEvent {
    public StreamPcConnectStateEvent(){
        this.eventType = ReportEventType.STREAM_PC_CONNECT_STATE;
    }
    public String rtcId;
    public int connState;
    public boolean isPub;
    public String streamId;
    public String subStreamId;
    public String rtcCfg;
    public boolean subVideo;
    public boolean subAudio;
    public boolean voff;
    public boolean aoff;
    public String subMemName;
    public String subMemId;
}
