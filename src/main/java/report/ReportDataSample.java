/*
 * Data report whose constructor fixes the op type at REPORT_OP_DATA, holding one sampling of app
 * and system CPU usage and, for one stream, video and audio rates, frame rate and size, packet and
 * loss counts with their ratios, the audio input level and both codec names.
 */
package report;

/**
 * Periodic stats of one stream, published (isPub) or received.
 */
public class ReportDataSample extends ReportBase {
    public ReportDataSample(){
        this.opType = ReportOpType.REPORT_OP_DATA;
    }
    public double appCpuUsage;
    public double systemCpuUsage;
    public boolean isPub;
    public String subMemId;
    public String subMemName;
    public String streamId;
    public int streamType;
    public String rtcId;
    public double vKBps;
    public int vFps;
    public int vW;
    public int vH;
    public long vP;
    public long vPL;
    public double vPLR;
    public double aKBps;
    public long aP;
    public long aPL;
    public double aPLR;
    public int audioInputLevel;
    public String vCodec;
    public String aCodec;
}
