/*
 * Report event typed STREAM_RECIEVE_FIRST_AUDIO_FRAME by its constructor; its fields match the
 * video variant: stream id and type, rtc id, voff and aoff flags, and the member's name and id.
 */
package events;

import report.ReportEvent;
import report.ReportEventType;

public class StreamRecvFirstAudioFrameEvent extends ReportEvent {
    public StreamRecvFirstAudioFrameEvent(){
        this.eventType = ReportEventType.STREAM_RECIEVE_FIRST_AUDIO_FRAME;
    }
    public String streamId;
    public int streamType;
    public String rtcId;
    public boolean voff;
    public boolean aoff;
    public String subMemName;
    public String subMemId;
}
