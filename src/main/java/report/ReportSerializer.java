/*
 * Turns reports into JSON strings. toJson switches on opType, casts the report to its concrete
 * class, copies chosen fields into a HashMap under short key names, and hands the map to
 * toJsonObject; event reports go through putEventFields, which writes shared fields and then
 * switches on eventType. The static sendCounter and counterBase are read and advanced by
 * SendReportRunnable to number outgoing reports, and the static logger is the sink the queue and
 * sender classes log through.
 */
package report;

import android.util.Log;

import com.superrtc.mediamanager.XClientBridger;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import events.CloseAudioEvent;
import events.CloseVideoEvent;
import events.ExitConfrEvent;
import events.JoinConfrEvent;
import events.MemAddEvent;
import events.MemRemoveEvent;
import events.NetworkPoorQualityEvent;
import events.OpenAudioEvent;
import events.OpenVideoEvent;
import events.RoleChangeEvent;
import events.StreamAddEvent;
import events.StreamPcConnectStateEvent;
import events.StreamPubEvent;
import events.StreamPubFailEvent;
import events.StreamRecvFirstAudioFrameEvent;
import events.StreamRecvFirstVideoFrameEvent;
import events.StreamRemoveEvent;
import events.StreamRepubEvent;
import events.StreamSendFirstAudioFrameEvent;
import events.StreamSendFirstVideoFrameEvent;
import events.StreamSubEvent;
import events.StreamUnpubEvent;
import events.StreamUnsubEvent;
import events.UseBackCameraEvent;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportSerializer {
    /**
     * Next counterId to assign; SendReportRunnable sets it to counterBase + 1 on the first send
     * after each reconnect and increments it after each send.
     */
    public static int sendCounter = 0;
    /**
     * Starting point for numbering: with counterBase 40, the first report after a reconnect gets
     * counterId 41.
     */
    public static int counterBase = 0;
    /**
     * Public and replaceable; the default below ignores the level argument and writes every
     * message at info priority through Android Log.i.
     */
    public static XClientBridger.Logger logger;
    static {
        logger = new XClientBridger.Logger() {
            @Override
            public void log(int level, String tag, String message) {
                Log.i(tag, message);
            }
        };
    }

    /**
     * Callers pass ordinal() as the level, so LS_INFO is 0, LS_DEBUG 1 and LS_ERROR 2; reordering
     * the constants changes those numbers.
     */
    public enum LogLevel {
        LS_INFO, LS_DEBUG, LS_ERROR;
    }

    /**
     * Returns "" instead of throwing: a null report, a null opType, a report whose class does not
     * match its opType (ClassCastException) or an event with a null eventType all land in the
     * catch.
     */
    public static String toJson(ReportBase data) {

        try {

            // HashMap keeps no key order, so the key order in the JSON text can differ between
            // reports; readers must look values up by key.
            Map<String,Object> mObjs = new HashMap<>();

            switch (data.opType) {

                case REPORT_OP_INIT:
                    // 1. Init 事件
                    ReportInitData initData = (ReportInitData)data;
                    mObjs.put("type",ReportOpType.REPORT_OP_INIT.getCode());              //  0: ReportInitData   1: ReportData  2:ReportEvent
                    mObjs.put("counterId",initData.counterId);                            // 数据包递增id
                    mObjs.put("appkey",initData.appkey);                                        // 厂商appkey
                    mObjs.put("confrId",initData.confrId);                                       // 会议id
                    mObjs.put("memId",initData.memId);                                         // 会议成员ID
                    mObjs.put("memName",initData.memName);                                       // 用户名字
                    mObjs.put("time",initData.time);                               // 当前时间戳
                    mObjs.put("networkType",initData.networkType);
                    mObjs.put("sessionId",initData.sessionId);
                    mObjs.put("sdkOS",initData.sdkOS);
                    mObjs.put("sdkVersion",initData.sdkVersion);
                    mObjs.put("deviceInfo",initData.deviceInfo);
                    mObjs.put("osVersion",initData.osVersion);
                    mObjs.put("joinConfrTime",initData.joinConfrTime);
                    mObjs.put("result",initData.result);
                    break;

                case REPORT_OP_DATA:

                    // 3. 所有流的Data事件
                    ReportDataSample dataSample = (ReportDataSample) data;

                    mObjs.put("type",ReportOpType.REPORT_OP_DATA.getCode());
                    // counterId holds whatever the field contains when toJson runs;
                    // SendReportRunnable writes it just before calling sendReport.
                    mObjs.put("counterId",dataSample.counterId);
                    mObjs.put("appCpuUsage",dataSample.appCpuUsage);
                    mObjs.put("systemCpuUsage",dataSample.systemCpuUsage);

                    // Only subscribed (non-published) samples name the remote member; published
                    // samples leave subMemId and subMemName out entirely.
                    if(dataSample.isPub == false){
                        mObjs.put("subMemId",dataSample.subMemId);
                        mObjs.put("subMemName",dataSample.subMemName);
                    }

                    // streamId goes out under the short key sId, as in every event branch that
                    // writes a stream id.
                    mObjs.put("sId",dataSample.streamId);                       // 流ID
                    mObjs.put("streamType",dataSample.streamType);
                    mObjs.put("rtcId",dataSample.rtcId);
                    mObjs.put("isPub",dataSample.isPub);
                    mObjs.put("time",dataSample.time);                         // 当前时间戳
                    // The video (v*) and audio (a*) statistics are copied unchanged; no unit
                    // conversion or rounding happens here.
                    mObjs.put("vKBps",dataSample.vKBps);
                    mObjs.put("vFps",dataSample.vFps);
                    mObjs.put("vW",dataSample.vW);                         // 宽
                    mObjs.put("vH",dataSample.vH);                         // 高
                    mObjs.put("vP",dataSample.vP);
                    mObjs.put("vPL",dataSample.vPL);
                    mObjs.put("vPLR",dataSample.vPLR);
                    mObjs.put("aKBps",dataSample.aKBps);
                    mObjs.put("aP",dataSample.aP);
                    mObjs.put("aPL",dataSample.aPL);
                    mObjs.put("aPLR",dataSample.aPLR);
                    mObjs.put("audioInputLevel",dataSample.audioInputLevel);
                    mObjs.put("vCodec",dataSample.vCodec);
                    mObjs.put("aCodec",dataSample.aCodec);
                    break;

                case REPORT_OP_EVENT:

                    // 2. Event 事件
                    ReportEvent event = (ReportEvent) data;
                    // putEventFields writes type, counterId, time and the event code before its
                    // per-type keys into this same map.
                    putEventFields(event,mObjs);
                    break;

                // REPORT_OP_EXIT ends up here, leaving the map empty, so the result is "{}".
                default:
                    break;
            }
            return toJsonObject(mObjs).toString();
        }catch (Exception e){
            e.printStackTrace();
            // An empty string signals failure; the printed stack trace is the only record of the
            // cause.
            return "";
        }

    }

    /**
     * Converts a map into a JSONObject: nested Maps are converted recursively, while List and
     * Object[] values become JSONArrays whose elements are put as they are, so a Map inside a List
     * is not converted by this method.
     */
    public static JSONObject toJsonObject(Map<String, Object> map) {
        JSONObject object = new JSONObject();
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof Map) {
                value = toJsonObject((Map) value);
            } else if (value instanceof List) {
                JSONArray array = new JSONArray();
                for (Object o : (List) value) {
                    array.put(o);
                }
                value = array;
            } else if (value instanceof Object[]) {
                JSONArray array = new JSONArray();
                for (Object o : (Object[]) value) {
                    array.put(o);
                }
                value = array;
            }
            // A put that throws JSONException, such as for a NaN or infinite double, skips only
            // that key and the other entries are still written; a null value leaves the key out.
            try {
                object.put(entry.getKey(), value);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return object;
    }

    /**
     * Types with no case below, NETWORK_CONNECTED and NETWORK_DISCONNECTED, get only the four
     * shared keys. A subclass that does not match eventType throws ClassCastException, which
     * toJson catches.
     */
    public static void putEventFields(ReportEvent event,Map<String,Object> mObjs){

        // confrId, memId and memName from ReportBase are not written for events, unlike for init
        // reports.
        mObjs.put("type",ReportOpType.REPORT_OP_EVENT.getCode());
        mObjs.put("counterId",event.counterId);
        mObjs.put("time",event.time);
        // event holds the numeric code from ReportEventType, for example 10 for MEM_ADD, not its
        // name.
        mObjs.put("event",event.eventType.getCode());

        switch(event.eventType){

            // 加入会议
            case JOIN_CONFR:
                // Only ip and hopeVcode are written; confrCode is not part of the output.
                JoinConfrEvent joinConfrEvent = (JoinConfrEvent)event;
                mObjs.put("ip",joinConfrEvent.ip);
                mObjs.put("hopeVcode",joinConfrEvent.hopeVcode);
                break;

            // 退出会议
            case EXIT_CONFR:
                // Only reason is written; exitCode and detailA to detailD stay out of the JSON.
                ExitConfrEvent exitConfrEvent = (ExitConfrEvent)event;
                mObjs.put("reason",exitConfrEvent.reason);
                break;

            // 网络状态差
            case NETWORK_POORQUALITY:
                // Only the stream id and rtcId are written for this event.
                NetworkPoorQualityEvent networkPoorQualityEvent  = (NetworkPoorQualityEvent) event;
                mObjs.put("sId",networkPoorQualityEvent.streamId);
                mObjs.put("rtcId",networkPoorQualityEvent.rtcId);
                break;

            // 打开麦克风
            case OPEN_AUDIO:
                // The open and close audio/video cases here and below write the same two keys, sId
                // and rtcId; only the event code tells them apart.
                OpenAudioEvent openAudioEvent = (OpenAudioEvent)event;
                mObjs.put("sId",openAudioEvent.streamId);
                mObjs.put("rtcId",openAudioEvent.rtcId);
                break;

            // 打开摄像头
            case OPEN_VIDEO:
                OpenVideoEvent openVideoEvent = (OpenVideoEvent)event;
                mObjs.put("sId",openVideoEvent.streamId);
                mObjs.put("rtcId",openVideoEvent.rtcId);
                break;

            // 关闭麦克风
            case CLOSE_AUDIO:
                CloseAudioEvent closeAudioEvent = (CloseAudioEvent)event;
                mObjs.put("sId",closeAudioEvent.streamId);
                mObjs.put("rtcId",closeAudioEvent.rtcId);
                break;

            // 关闭摄像头
            case CLOSE_VIDEO:
                CloseVideoEvent closeVideoEvent = (CloseVideoEvent)event;
                mObjs.put("sId",closeVideoEvent.streamId);
                mObjs.put("rtcId",closeVideoEvent.rtcId);
                break;

            // 使用后置摄像头
            case USE_BACKCAMERA:
                UseBackCameraEvent useBackCameraEvent = (UseBackCameraEvent)event;
                mObjs.put("sId",useBackCameraEvent.streamId);
                mObjs.put("rtcId",useBackCameraEvent.rtcId);
                // cameraPos is the only field beyond the two ids that this case adds.
                mObjs.put("cameraPos",useBackCameraEvent.cameraPos);
                break;

            case MEM_ADD:          // 进入会议
                // Writes the added member's id, name and numeric role, not the reporting member.
                MemAddEvent memAddEvent = (MemAddEvent)event;
                mObjs.put("addMemId",memAddEvent.addMemId);
                mObjs.put("addMemName",memAddEvent.addMemName);
                mObjs.put("role",memAddEvent.role);
                break;

            case MEM_REMOVE:          // 退出会议
                MemRemoveEvent memRemoveEvent = (MemRemoveEvent)event;
                // Mirrors MEM_ADD with remove* keys and reuses the same role key.
                mObjs.put("removeMemId",memRemoveEvent.removeMemId);
                mObjs.put("removeMemName",memRemoveEvent.removeMemName);
                mObjs.put("role",memRemoveEvent.role);
                break;

            case STREAM_ADD:
                // voff and aoff are copied as they are; this branch writes no rtcId.
                StreamAddEvent streamAddEvent = (StreamAddEvent)event;
                mObjs.put("addMemId",streamAddEvent.addMemId);
                mObjs.put("addMemName",streamAddEvent.addMemName);
                mObjs.put("sId",streamAddEvent.streamId);
                mObjs.put("streamType",streamAddEvent.streamType);
                mObjs.put("voff",streamAddEvent.voff);
                mObjs.put("aoff",streamAddEvent.aoff);
                break;

            case STREAM_REMOVE:
                StreamRemoveEvent streamRemoveEvent = (StreamRemoveEvent)event;
                mObjs.put("removeMemId",streamRemoveEvent.removeMemId);
                mObjs.put("removeMemName",streamRemoveEvent.removeMemName);
                mObjs.put("sId",streamRemoveEvent.streamId);
                mObjs.put("streamType",streamRemoveEvent.streamType);
                break;

            // 本地流发流 上报
            case STREAM_PUB:
                // width and height go out under the short keys w and h.
                StreamPubEvent streamPubEvent = (StreamPubEvent) event;
                mObjs.put("sId",streamPubEvent.streamId);
                mObjs.put("streamType",streamPubEvent.streamType);
                mObjs.put("rtcId",streamPubEvent.rtcId);
                mObjs.put("voff",streamPubEvent.voff);
                mObjs.put("aoff",streamPubEvent.aoff);
                mObjs.put("w",streamPubEvent.width);
                mObjs.put("h",streamPubEvent.height);
                mObjs.put("result",streamPubEvent.result);
                mObjs.put("vcode",streamPubEvent.vcode);
                break;

            // 本地流停流 上报
            case STREAM_UNPUB:
                // Unpublishing writes the ids, stream type and result only, without dimensions or
                // vcode.
                StreamUnpubEvent streamUnpubEvent = (StreamUnpubEvent) event;
                mObjs.put("sId",streamUnpubEvent.streamId);
                mObjs.put("streamType",streamUnpubEvent.streamType);
                mObjs.put("rtcId",streamUnpubEvent.rtcId);
                mObjs.put("result",streamUnpubEvent.result);
                break;

            // 拉取会议中的流 上报
            case STREAM_SUB:
                // The remote member appears under subMemName and subMemId, the same keys data
                // samples use when isPub is false.
                StreamSubEvent streamSubEvent = (StreamSubEvent) event;
                mObjs.put("rtcId",streamSubEvent.rtcId);
                mObjs.put("sId",streamSubEvent.streamId);
                mObjs.put("result",streamSubEvent.result);
                mObjs.put("streamType",streamSubEvent.streamType);
                mObjs.put("subMemName",streamSubEvent.subMemName);
                mObjs.put("subMemId",streamSubEvent.subMemId);
                break;

            // 关闭拉取会议中的流 上报
            case STREAM_UNSUB:
                // Uses its own unsubMemName and unsubMemId keys rather than the sub* keys of
                // STREAM_SUB.
                StreamUnsubEvent streamUnsubEvent = (StreamUnsubEvent) event;
                mObjs.put("rtcId",streamUnsubEvent.rtcId);
                mObjs.put("sId",streamUnsubEvent.streamId);
                mObjs.put("result",streamUnsubEvent.result);
                mObjs.put("streamType",streamUnsubEvent.streamType);
                mObjs.put("unsubMemName",streamUnsubEvent.unsubMemName);
                mObjs.put("unsubMemId",streamUnsubEvent.unsubMemId);
                break;

            // 推流不能成功
            case STREAM_PUBFAIL:
                // No sId is written; the failure is identified by rtcId and reason only.
                StreamPubFailEvent streamPubFailEvent = (StreamPubFailEvent) event;
                mObjs.put("rtcId",streamPubFailEvent.rtcId);
                mObjs.put("reason",streamPubFailEvent.reason);
                break;

            // 流重推
            case STREAM_REPUB:
                // Writes the same keys as STREAM_PUB plus reason.
                StreamRepubEvent streamRepubEvent = (StreamRepubEvent) event;
                mObjs.put("sId",streamRepubEvent.streamId);
                mObjs.put("streamType",streamRepubEvent.streamType);
                mObjs.put("rtcId",streamRepubEvent.rtcId);
                mObjs.put("voff",streamRepubEvent.voff);
                mObjs.put("aoff",streamRepubEvent.aoff);
                mObjs.put("w",streamRepubEvent.width);
                mObjs.put("h",streamRepubEvent.height);
                mObjs.put("result",streamRepubEvent.result);
                mObjs.put("vcode",streamRepubEvent.vcode);
                mObjs.put("reason",streamRepubEvent.reason);
                break;

            // 推拉流连接状态
            case STREAM_PC_CONNECT_STATE:
                // Writes both streamId as sId and subStreamId as subSId, together with the
                // subscription flags and the remote member.
                StreamPcConnectStateEvent streamPcConnectStateEvent = (StreamPcConnectStateEvent) event;
                mObjs.put("rtcId",streamPcConnectStateEvent.rtcId);
                mObjs.put("connState",streamPcConnectStateEvent.connState);
                mObjs.put("isPub",streamPcConnectStateEvent.isPub);       // true/false pub/sub
                mObjs.put("sId",streamPcConnectStateEvent.streamId);
                mObjs.put("subSId",streamPcConnectStateEvent.subStreamId);
                mObjs.put("rtcCfg",streamPcConnectStateEvent.rtcCfg);
                mObjs.put("subVideo",streamPcConnectStateEvent.subVideo);
                mObjs.put("subAudio",streamPcConnectStateEvent.subAudio);
                mObjs.put("voff",streamPcConnectStateEvent.voff);
                mObjs.put("aoff",streamPcConnectStateEvent.aoff);
                mObjs.put("subMemName",streamPcConnectStateEvent.subMemName);
                mObjs.put("subMemId",streamPcConnectStateEvent.subMemId);
                break;

            case ROLE_CHANGE:
                // Both the new role and the previous one (prerole) are written, so a receiver sees
                // the transition.
                RoleChangeEvent roleChangeEvent = (RoleChangeEvent)event;
                mObjs.put("role",roleChangeEvent.role);
                mObjs.put("prerole",roleChangeEvent.prerole);
                break;

            // 监听视频和音频的首帧数据发送
            case STREAM_SEND_FIRST_AUDIO_FRAME:
                // The two send-first-frame cases write identical keys, including codec; only the
                // event code distinguishes audio from video.
                StreamSendFirstAudioFrameEvent streamSendFirstAudioFrameEvent = (StreamSendFirstAudioFrameEvent) event;
                mObjs.put("sId",streamSendFirstAudioFrameEvent.streamId);
                mObjs.put("streamType",streamSendFirstAudioFrameEvent.streamType);
                mObjs.put("rtcId",streamSendFirstAudioFrameEvent.rtcId);
                mObjs.put("voff",streamSendFirstAudioFrameEvent.voff);
                mObjs.put("aoff",streamSendFirstAudioFrameEvent.aoff);
                mObjs.put("codec",streamSendFirstAudioFrameEvent.codec);
                break;

            case STREAM_SEND_FIRST_VIDEO_FRAME:
                StreamSendFirstVideoFrameEvent streamSendFirstVideoFrameEvent = (StreamSendFirstVideoFrameEvent) event;
                mObjs.put("sId",streamSendFirstVideoFrameEvent.streamId);
                mObjs.put("streamType",streamSendFirstVideoFrameEvent.streamType);
                mObjs.put("rtcId",streamSendFirstVideoFrameEvent.rtcId);
                mObjs.put("voff",streamSendFirstVideoFrameEvent.voff);
                mObjs.put("aoff",streamSendFirstVideoFrameEvent.aoff);
                mObjs.put("codec",streamSendFirstVideoFrameEvent.codec);
                break;

            // 监听视频和音频的首帧数据接收
            case STREAM_RECIEVE_FIRST_AUDIO_FRAME:
                // The receive-first-frame cases replace codec with the remote member's subMemName
                // and subMemId.
                StreamRecvFirstAudioFrameEvent streamRecvFirstAudioFrameEvent = (StreamRecvFirstAudioFrameEvent) event;
                mObjs.put("sId",streamRecvFirstAudioFrameEvent.streamId);
                mObjs.put("streamType",streamRecvFirstAudioFrameEvent.streamType);
                mObjs.put("rtcId",streamRecvFirstAudioFrameEvent.rtcId);
                mObjs.put("voff",streamRecvFirstAudioFrameEvent.voff);
                mObjs.put("aoff",streamRecvFirstAudioFrameEvent.aoff);
                mObjs.put("subMemName",streamRecvFirstAudioFrameEvent.subMemName);
                mObjs.put("subMemId",streamRecvFirstAudioFrameEvent.subMemId);
                break;

            case STREAM_RECIEVE_FIRST_VIDEO_FRAME:
                StreamRecvFirstVideoFrameEvent streamRecvFirstVideoFrameEvent = (StreamRecvFirstVideoFrameEvent) event;
                mObjs.put("sId",streamRecvFirstVideoFrameEvent.streamId);
                mObjs.put("streamType",streamRecvFirstVideoFrameEvent.streamType);
                mObjs.put("rtcId",streamRecvFirstVideoFrameEvent.rtcId);
                mObjs.put("voff",streamRecvFirstVideoFrameEvent.voff);
                mObjs.put("aoff",streamRecvFirstVideoFrameEvent.aoff);
                mObjs.put("subMemName",streamRecvFirstVideoFrameEvent.subMemName);
                mObjs.put("subMemId",streamRecvFirstVideoFrameEvent.subMemId);
                break;
        }
    }
}
