/*
 * Checks the JSON that ReportSerializer.toJson makes for the three report kinds: the init report,
 * the data sample and every event type. Each test fills a report object, serializes it, parses the
 * string back with org.json and compares keys and values. The event test drives all event types
 * from one table of expected codes and key sets, and fills the String fields by reflection. A
 * report whose class does not fit its event type, or that has no type at all, must serialize to an
 * empty string.
 */
package report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import events.*;

@RunWith(RobolectricTestRunner.class)
public class ReportSerializerTest {

    @Test
    public void initReportCarriesSessionAndDevice() throws Exception {
        ReportInitData init = new ReportInitData();
        init.appkey = "key";
        init.confrId = "c1";
        init.memId = "m1";
        init.sessionId = "s1";
        init.joinConfrTime = 1234L;
        init.result = 0;
        JSONObject json = new JSONObject(ReportSerializer.toJson(init));
        // Init reports carry type 0, data samples 1 and events 2.
        assertEquals(0, json.getInt("type"));
        assertEquals("key", json.getString("appkey"));
        assertEquals("c1", json.getString("confrId"));
        assertEquals("m1", json.getString("memId"));
        assertEquals("s1", json.getString("sessionId"));
        assertEquals(1234L, json.getLong("joinConfrTime"));
        // No deviceInfo key is expected for an init report built only from these fields.
        assertFalse(json.has("deviceInfo"));
    }

    @Test
    public void dataSampleHasSubscriberKeysOnlyWhenReceived() throws Exception {
        ReportDataSample sample = new ReportDataSample();
        sample.streamId = "st";
        sample.subMemId = "sub";
        sample.subMemName = "name";
        sample.vFps = 25;
        // isPub chooses the direction: with true the subscriber keys are left out even though both
        // fields hold values, and with false they are written.
        sample.isPub = true;
        JSONObject pub = new JSONObject(ReportSerializer.toJson(sample));
        assertEquals(1, pub.getInt("type"));
        // streamId goes out under the short key sId.
        assertEquals("st", pub.getString("sId"));
        assertEquals(25, pub.getInt("vFps"));
        assertFalse(pub.has("subMemId") || pub.has("subMemName"));
        sample.isPub = false;
        JSONObject recv = new JSONObject(ReportSerializer.toJson(sample));
        assertEquals("sub", recv.getString("subMemId"));
        assertEquals("name", recv.getString("subMemName"));
    }

    @Test
    public void everyEventTypeSendsItsCodeAndKeys() throws Exception {
        ReportEvent connected = new ReportEvent();
        connected.eventType = ReportEventType.NETWORK_CONNECTED;
        ReportEvent disconnected = new ReportEvent();
        disconnected.eventType = ReportEventType.NETWORK_DISCONNECTED;
        // Each row holds the event object, its numeric event code and the keys it adds to the four
        // that every event has (type, counterId, time, event), separated by spaces. An empty
        // string means only those four. The two network rows share the ReportEvent class and
        // differ only in eventType.
        Object[][] table = {
                {new JoinConfrEvent(), 0, "ip hopeVcode"},
                {new ExitConfrEvent(), 1, "reason"},
                {connected, 2, ""},
                {disconnected, 3, ""},
                {new NetworkPoorQualityEvent(), 4, "sId rtcId"},
                {new OpenAudioEvent(), 5, "sId rtcId"},
                {new OpenVideoEvent(), 6, "sId rtcId"},
                {new CloseAudioEvent(), 7, "sId rtcId"},
                {new CloseVideoEvent(), 8, "sId rtcId"},
                {new UseBackCameraEvent(), 9, "sId rtcId cameraPos"},
                {new MemAddEvent(), 10, "addMemId addMemName role"},
                {new MemRemoveEvent(), 11, "removeMemId removeMemName role"},
                {new StreamAddEvent(), 12, "addMemId addMemName sId streamType voff aoff"},
                {new StreamRemoveEvent(), 13, "removeMemId removeMemName sId streamType"},
                {new StreamPubEvent(), 14, "sId streamType rtcId voff aoff w h result vcode"},
                {new StreamUnpubEvent(), 15, "sId streamType rtcId result"},
                {new StreamSubEvent(), 16, "rtcId sId result streamType subMemName subMemId"},
                {new StreamUnsubEvent(), 17, "rtcId sId result streamType unsubMemName unsubMemId"},
                {new StreamPubFailEvent(), 18, "rtcId reason"},
                {new StreamRepubEvent(), 19, "sId streamType rtcId voff aoff w h result vcode reason"},
                {new StreamPcConnectStateEvent(), 20, "rtcId connState isPub sId subSId rtcCfg subVideo"
                        + " subAudio voff aoff subMemName subMemId"},
                {new RoleChangeEvent(), 21, "role prerole"},
                {new StreamSendFirstAudioFrameEvent(), 22, "sId streamType rtcId voff aoff codec"},
                {new StreamSendFirstVideoFrameEvent(), 23, "sId streamType rtcId voff aoff codec"},
                {new StreamRecvFirstAudioFrameEvent(), 24, "sId streamType rtcId voff aoff subMemName subMemId"},
                {new StreamRecvFirstVideoFrameEvent(), 25, "sId streamType rtcId voff aoff subMemName subMemId"},
        };
        // Adding a ReportEventType without a row makes the counts differ and fails here.
        assertEquals(ReportEventType.values().length, table.length);
        for (Object[] row : table) {
            ReportEvent event = (ReportEvent) row[0];
            // every String field gets a value, since a null one is left out of the JSON
            for (Field field : event.getClass().getDeclaredFields()) {
                if (field.getType() == String.class) {
                    // Each String field holds its own name, so streamId holds "streamId", which is
                    // what the sId check at the end of the loop expects.
                    field.set(event, field.getName());
                }
            }
            event.counterId = 7;
            JSONObject json = new JSONObject(ReportSerializer.toJson(event));
            // Comparing TreeSets ignores key order but still needs an exact match, so an extra key
            // fails as much as a missing one.
            TreeSet<String> expected = new TreeSet<>(Arrays.asList("type", "counterId", "time", "event"));
            if (!((String) row[2]).isEmpty()) {
                expected.addAll(Arrays.asList(((String) row[2]).split(" ")));
            }
            List<String> keys = new ArrayList<>();
            json.keys().forEachRemaining(keys::add);
            // The event name is the assertion message, so a failure shows which row broke.
            String name = event.eventType.getName();
            assertEquals(name, expected, new TreeSet<>(keys));
            assertEquals(name, row[1], json.getInt("event"));
            assertEquals(name, 2, json.getInt("type"));
            assertEquals(name, 7, json.getInt("counterId"));
            if (json.has("sId")) {
                assertEquals(name, "streamId", json.getString("sId"));
            }
        }
    }

    @Test
    public void eventWhoseClassDoesNotMatchItsTypeGivesEmpty() {
        // A MemAddEvent labelled STREAM_PUB does not fit its type, and a bare ReportBase has no
        // type; both serialize to "".
        MemAddEvent event = new MemAddEvent();
        event.eventType = ReportEventType.STREAM_PUB;
        assertEquals("", ReportSerializer.toJson(event));
        ReportBase noType = new ReportBase();
        assertEquals("", ReportSerializer.toJson(noType));
    }
}
