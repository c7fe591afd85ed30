/*
 * Report event typed STREAM_SEND_FIRST_AUDIO_FRAME by its constructor, with stream id and type,
 * rtc id, voff and aoff flags and a codec string.
 */
package events;

import report.ReportEvent;
import report.ReportEventType;

public class StreamSendFirstAudioFrameEvent extends ReportEvent {
    public StreamSendFirstAudioFrameEvent(){
        this.eventType = ReportEventType.STREAM_SEND_FIRST_AUDIO_FRAME;
    }
    public String streamId;
    public int streamType;
    public String rtcId;
    public boolean voff;
    public boolean aoff;
    public String codec;
}
