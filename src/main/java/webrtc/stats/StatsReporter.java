/*
 * Turns call and conference events and WebRTC stats reports into event lines for RtcLogWriter.
 * Each report method queues its work on one single-thread executor, so formatting, file writes and
 * file opening and closing run off the caller's thread, in the order they were submitted.
 * startConference and endConference queue the writer's openFile and closeFile, which bracket the
 * lines reported between them. reportStats uses buildStats to reduce a stats array to at most one
 * audio and one video record per direction, then logs the send pair or the receive pair depending
 * on the call. Each line starts with the current time in milliseconds, followed by an event code.
 */
package webrtc.stats;

import android.text.TextUtils;

import org.webrtc.StatsReport;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import conference.Conference;

import call.Call;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 报告 webrtc 的统计信息到日志
 */

public class StatsReporter {
  public static StatsReporter INSTANCE = new StatsReporter();
  /**
   * Tasks run one at a time in the order they are queued, so a file is open before the lines
   * reported after startConference, and the previous file is closed before the next one opens.
   */
  public ExecutorService executor = Executors.newSingleThreadExecutor();
  public Conference currentSession;

  public static final String TAG_REPORTER = "reporter";

  /**
   * These codes are written as the second field of a line, right after the timestamp.
   */
  public static final String EVENT_CODE_11 = "11";
  public static final String EVENT_CODE_12 = "12";
  public static final String EVENT_CODE_13 = "13";
  public static final String EVENT_CODE_14 = "14";
  public static final String EVENT_CODE_15 = "15";
  public static final String EVENT_CODE_21 = "21";
  public static final String EVENT_CODE_22 = "22";
  public static final String EVENT_CODE_23 = "23";
  public static final String EVENT_CODE_24 = "24";

  public static StatsReporter getInstance() {
    return INSTANCE;
  }

  public StatsReporter() {

  }

  public void runAsync(Runnable r) {
    // RtcLogWriter also uses this for its listener callbacks, so those run on this same executor
    // thread.
    executor.execute(r);
  }

  public void reportEvent11(Call call) {
    // The id is resolved on the caller's thread before the task is queued, while the fallback id
    // and call type below are read later on the executor thread.
    final String callId = resolveCallId(call);

    runAsync(()->{
      long time = System.currentTimeMillis();
      RtcLogWriter.getInstance().logEvent(time, EVENT_CODE_11,
              callId,
              call.getFallbackId(),
              Call.getCallType() //通讯类型
      );
    });
  }

  /**
   * Logs "t,12,id,1,r", where r is "0" when ok and "1" otherwise. reportEvent12Off writes the same
   * line with "0" in place of the middle "1".
   */
  public void reportEvent12(Call call, boolean ok) {
    final String callId = resolveCallId(call);

    runAsync(()->{
      long time = System.currentTimeMillis();
      RtcLogWriter.getInstance().logEvent(time, EVENT_CODE_12,
              callId,
              "1",
              ok ? "0" : "1" //0 - 成功，非0 - 失败
      );
    });
  }

  public void reportEvent12Off(Call call, boolean ok) {
    final String callId = resolveCallId(call);

    runAsync(()->{
      long time = System.currentTimeMillis();
      RtcLogWriter.getInstance().logEvent(time, EVENT_CODE_12,
              callId,
              "0",
              ok ? "0" : "1" //0 - 成功，非0 - 失败
      );
    });
  }

  /**
   * A code of zero or below leaves the last field empty. For example, ok with code 0 gives
   * "t,13,id,0," and ok with code 7 gives "t,13,id,0,7".
   */
  public void reportEvent13(Call call, boolean ok, int code) {
    final String callId = resolveCallId(call);

    runAsync(()->{
      long time = System.currentTimeMillis();
      RtcLogWriter.getInstance().logEvent(time, EVENT_CODE_13,
              callId,
              ok ? "0" : "1",//0 - 成功，非0 - 失败
              code > 0 ? code + "" : ""
      );
    });
  }

  /**
   * Logs step, code and duration as decimal text. For example, step 2, code 0 and duration 150
   * give "t,14,id,2,0,150".
   */
  public void reportEvent14(Call call, int step, int code, int duration) {
    final String callId = resolveCallId(call);

    runAsync(()->{
      long time = System.currentTimeMillis();
      RtcLogWriter.getInstance().logEvent(time, EVENT_CODE_14,
              callId,
              step + "",
              code + "",
              duration + ""
      );
    });
  }

  /**
   * The time parameter is logged as an ordinary field, separate from the line's own timestamp,
   * which is taken when the task runs.
   */
  public void reportEvent15(int code, int clientId, int time) {
    runAsync(()->{
      long eventTime = System.currentTimeMillis();
      RtcLogWriter.getInstance().logEvent(eventTime, EVENT_CODE_15,
              code+"",
              clientId + "",
              time + ""
      );
    });
  }

  /**
   * Writes two lines with the same timestamp, code 21 first and then code 22. In both lines the
   * last field is "1" only when code is 0, and success affects only the second field of the 21
   * line. For example, success true with code 5 gives "t,21,inst,1,0" and "t,22,inst,1,0".
   */
  public void reportEvent21(Conference session, String inst, boolean success, int code) {
    runAsync(()->{
      final long time = System.currentTimeMillis();
      RtcLogWriter.getInstance().logEvent(time, EVENT_CODE_21,
              inst,//接口字符串
              success ? "1" : "0", //调用状态
              code != 0 ? "0" : "1"
      );

      RtcLogWriter.getInstance().logEvent(time, EVENT_CODE_22,
              inst,//接口字符串
              "1", //调用类型
              code == 0 ? "1" : "0"//1：成功，0：失败
      );
    });
  }

  /**
   * The last field is "1" when upDown is 0 and "0" for any other value. reportEvent24 uses the
   * same layout under code 24.
   */
  public void reportEvent23(int code, String desc, int upDown) {
    runAsync(()->{
      final long time = System.currentTimeMillis();
      RtcLogWriter.getInstance().logEvent(time, EVENT_CODE_23,
              String.valueOf(code),//错误码
              desc, //错误描述
              upDown != 0 ? "0" : "1"
      );
    });
  }

  public void reportEvent24(int code, String desc, int upDown) {
    runAsync(()->{
      final long time = System.currentTimeMillis();
      RtcLogWriter.getInstance().logEvent(time, EVENT_CODE_24,
              String.valueOf(code),//错误码
              desc, //错误描述
              upDown != 0 ? "0" : "1"
      );
    });
  }

  /**
   * When two entries share a name, the later value replaces the earlier one.
   */
  public static Map<String, String> toStatMap(StatsReport.Value[] entries) {
    Map<String, String> target = new HashMap<>();

    for(StatsReport.Value e : entries) {
      target.put(e.name, e.value);
    }

    return target;
  }

  /**
   * Returns "" for a null map, a null key or an absent key, so fields filled from it are never
   * null and appear as empty CSV columns.
   */
  private String getStringOrEmpty(Map<String, String> source, String key) {
    if(source == null || key == null) return "";
    try {
      String val = source.get(key);
      if(val != null) return val;
    }catch (Exception e){

    }
    return "";
  }

  /**
   * Stats are built on the executor thread. A sending call logs only its send records and any
   * other call only its receive records, and a missing record writes no line. Each record's CSV
   * goes in as one argument, so an audio send line reads
   * "t,31,cid,bytesSent,packetsSent,packetsLost,rtt,audioLevel,totalAudioEnergy".
   */
  public void reportStats(Call call, StatsReport[] reports) {
    runAsync(()->{
      StatsSnapshot stats = buildStats(reports);
      String cid = resolveCallId(call);
      long currentTimeMillis = System.currentTimeMillis();
      if (call.isSending()) {  //  发送
        if (null != stats.audioSend) {
          RtcLogWriter.getInstance().logEvent(currentTimeMillis
                  , stats.audioSend.type
                  , cid
                  , stats.audioSend.toCsv()
          );
        }
        if (null != stats.videoSend) {
          RtcLogWriter.getInstance().logEvent(currentTimeMillis
                  , stats.videoSend.type
                  , cid
                  , stats.videoSend.toCsv()
          );
        }
      } else { //  接收
        if (null != stats.audioRecv) {
          RtcLogWriter.getInstance().logEvent(currentTimeMillis
                  , stats.audioRecv.type
                  , cid
                  , stats.audioRecv.toCsv());
        }
        if (null != stats.videoRecv) {
          RtcLogWriter.getInstance().logEvent(currentTimeMillis
                  , stats.videoRecv.type
                  , cid
                  , stats.videoRecv.toCsv());
        }
      }
    });
  }

  public void startConference(Conference session) {
    // Ending the previous session here queues its closeFile ahead of the new openFile, so the
    // listener hears onFileClosed for the old file before onFileOpened for the new one.
    if(currentSession != null){
      endConference(currentSession);
    }

    currentSession = session;

    runAsync(()->{
      RtcLogWriter.getInstance().openFile(conferenceIdOf(session));
    });

  }

  public void endConference(Conference session) {
    // currentSession is cleared at once on the caller's thread, while the file is closed later,
    // when the queued task runs.
    currentSession = null;
    runAsync(()->{
      RtcLogWriter.getInstance().closeFile();
    });
  }

  /**
   * Falls back from preferredId to secondaryId to getFallbackId, treating both null and "" as
   * missing. The fallback's value is returned even when it is empty.
   */
  private String resolveCallId(Call call) {
    String callId = call.preferredId;
    if(TextUtils.isEmpty(callId)){
      callId = call.secondaryId;
    }

    if(TextUtils.isEmpty(callId)) {
      callId = call.getFallbackId();
    }
    return callId;
  }

  /**
   * Uses the confrId string from the infoJson object when it is present and non-empty. Missing,
   * empty or unparsable JSON falls back to session.id, and optString returns "" for an absent key,
   * which the emptiness check catches.
   */
  private String conferenceIdOf(Conference session) {
    String infoJson = session.infoJson;
    if(!TextUtils.isEmpty(infoJson)){
      try {
        JSONObject model = new JSONObject(infoJson);
        String confrId = model.optString("confrId");
        if(!TextUtils.isEmpty(confrId)) {
          return confrId;
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }

    return session.id;
  }

  private StatsSnapshot buildStats(StatsReport[] reports) {

    StatsSnapshot stats = new StatsSnapshot();

    // Only reports of type "ssrc" are used. Each one is classed as audio, video or other by its
    // mediaType value, ignoring case, and "other" streams add nothing.
    for (StatsReport report : reports) {
      Map<String, String> values = toStatMap(report.values);

      if (report.type.equals("ssrc")) {
        int mediaType = 0; // 1-audio, 2-video ,0-others

        String mt = getStringOrEmpty(values, "mediaType");
        if ("audio".equalsIgnoreCase(mt)) {
          mediaType = 1;
        } else if ("video".equalsIgnoreCase(mt)) {
          mediaType = 2;
        }

        // A bytesReceived value marks a receive stream and a bytesSent value marks a send stream.
        // Each match builds a new record, so a later ssrc report of the same kind and direction
        // replaces an earlier one in the snapshot.
        if (values.get("bytesReceived") != null) {
          if (mediaType == 1) {
            stats.audioRecv = new AudioRecvStats();
            stats.audioRecv.bytesReceived = getStringOrEmpty(values, "bytesReceived");
            stats.audioRecv.packetsReceived = getStringOrEmpty(values, "packetsReceived");
            stats.audioRecv.packetsLost = getStringOrEmpty(values, "packetsLost");
            stats.audioRecv.rtt = getStringOrEmpty(values, "googRtt");
            stats.audioRecv.audioLevel = getStringOrEmpty(values, "audioOutputLevel"); //音频输出电平
            stats.audioRecv.totalAudioEnergy = getStringOrEmpty(values, "totalAudioEnergy");
          } else if (mediaType == 2) {
            stats.videoRecv = new VideoRecvStats();
            stats.videoRecv.bytesReceived = getStringOrEmpty(values, "bytesReceived");
            stats.videoRecv.packetsReceived = getStringOrEmpty(values, "packetsReceived");
            stats.videoRecv.packetsLost = getStringOrEmpty(values, "packetsLost");
            stats.videoRecv.rtt = getStringOrEmpty(values, "googRtt");
            stats.videoRecv.framesDecoded = getStringOrEmpty(values, "framesDecoded");
            stats.videoRecv.plisSent = getStringOrEmpty(values, "googPlisSent");
            stats.videoRecv.nacksSent = getStringOrEmpty(values, "googNacksSent");
            stats.videoRecv.frameWidth = getStringOrEmpty(values, "googFrameWidthReceived");
            stats.videoRecv.frameHeight = getStringOrEmpty(values, "googFrameHeightReceived");
          }
        }

        if (values.get("bytesSent") != null) {
          if (mediaType == 1) {
            stats.audioSend = new AudioSendStats();
            stats.audioSend.bytesSent = getStringOrEmpty(values, "bytesSent");
            stats.audioSend.packetsSent = getStringOrEmpty(values, "packetsSent");
            stats.audioSend.packetsLost = getStringOrEmpty(values, "packetsLost");
            stats.audioSend.rtt = getStringOrEmpty(values, "googRtt");
            //音频输入电平
            stats.audioSend.audioLevel = getStringOrEmpty(values, "audioInputLevel");
            stats.audioSend.totalAudioEnergy = getStringOrEmpty(values, "totalAudioEnergy");
          } else if (mediaType == 2) {
            stats.videoSend = new VideoSendStats();
            stats.videoSend.bytesSent = getStringOrEmpty(values, "bytesSent");
            stats.videoSend.packetsSent = getStringOrEmpty(values, "packetsSent");
            stats.videoSend.packetsLost = getStringOrEmpty(values, "packetsLost");
            stats.videoSend.rtt = getStringOrEmpty(values, "googRtt");
            stats.videoSend.framesEncoded = getStringOrEmpty(values, "framesEncoded");
            stats.videoSend.plisReceived = getStringOrEmpty(values, "googPlisReceived");
            stats.videoSend.nacksReceived = getStringOrEmpty(values, "googNacksReceived");
            stats.videoSend.frameWidth = getStringOrEmpty(values, "googFrameWidthSent");
            stats.videoSend.frameHeight = getStringOrEmpty(values, "googFrameHeightSent");
          }
        }
      }
    }

    return stats;
  }

  /**
   * Holds one video send stream's values as strings. toCsv joins the nine values in declaration
   * order, and type is the event code its line is logged under.
   */
  public class VideoSendStats {
    /*** 发送的字节大小 */
    public String bytesSent;

    /*** 发送的包数量 */
    public String packetsSent;

    /*** 丢包个数 */
    public String packetsLost;

    /*** rtt */
    public String rtt;

    /*** 编码的帧数量 */
    public String framesEncoded;

    /*** 关键帧请求数量 */
    public String plisReceived;

    /*** 重传数量 */
    public String nacksReceived;

    /*** 编码帧宽度 */
    public String frameWidth;

    /*** 编码帧高度 */
    public String frameHeight;

    /*** 类型 */
    public String type = "32";

    public String toCsv() {
      return bytesSent + "," + packetsSent + "," + packetsLost + "," + rtt + ","
              + framesEncoded + "," + plisReceived + "," + nacksReceived + ","
              + frameWidth + "," + frameHeight;
    }
  }

  /**
   * Audio send record with six values, logged under code 31.
   */
  public class AudioSendStats {
    /*** 发送的字节大小 */
    public String bytesSent;

    /*** 发送的包数量 */
    public String packetsSent;

    /*** 丢包个数 */
    public String packetsLost;

    /*** rtt */
    public String rtt;

    /*** 采集音量报告 */
    public String audioLevel;

    /*** 音量功率级别 */
    public String totalAudioEnergy;

    /*** 类型 */
    public String type = "31";

    public String toCsv() {
      return bytesSent + "," + packetsSent + "," + packetsLost + ","
              + rtt + "," + audioLevel + ","
              + totalAudioEnergy;
    }
  }

  /**
   * Video receive record with nine values, logged under code 34.
   */
  public class VideoRecvStats {
    /*** 接收的字节大小 */
    public String bytesReceived;

    /*** 接收的包数量 */
    public String packetsReceived;

    /*** 丢包个数 */
    public String packetsLost;

    /*** rtt */
    public String rtt;

    /*** 解码的帧数量 */
    public String framesDecoded;

    /*** 关键帧请求数量 */
    public String plisSent;

    /*** 重传数量 */
    public String nacksSent;

    /*** 接收帧宽度 */
    public String frameWidth;

    /*** 接收帧高度 */
    public String frameHeight;

    /*** 类型 */
    public String type = "34";

    public String toCsv() {
      return bytesReceived + "," + packetsReceived + "," + packetsLost + "," + rtt + ","
              + framesDecoded + "," + plisSent + "," + nacksSent + ","
              + frameWidth + "," + frameHeight;
    }
  }

  /**
   * Audio receive record with six values, logged under code 33.
   */
  public class AudioRecvStats {
    /*** 接收的字节大小 */
    public String bytesReceived;

    /*** 接收的包数量 */
    public String packetsReceived;

    /*** 丢包个数 */
    public String packetsLost;

    /*** rtt */
    public String rtt;

    /*** 音频输出电平 */
    public String audioLevel;

    /*** 音量功率级别 */
    public String totalAudioEnergy;

    /*** 类型 */
    public String type = "33";

    public String toCsv() {
      return bytesReceived + "," + packetsReceived + "," + packetsLost + ","
              + rtt + "," + audioLevel + ","
              + totalAudioEnergy;
    }
  }

  /**
   * A field stays null when no matching ssrc report was seen, and reportStats then logs no line
   * for it.
   */
  public class StatsSnapshot {
    public AudioSendStats audioSend;
    public VideoSendStats videoSend;
    public AudioRecvStats audioRecv;
    public VideoRecvStats videoRecv;
  }
}
