/*
 * Tests RtcLogWriter and StatsReporter, which write comma-separated lines ending in \r\n to files
 * in a temporary folder. setUp points the shared writer at the folder with session name "sess" and
 * records in heard every file-opened callback, with the path relative to the folder, and every
 * file-closed callback. Callbacks and some writes arrive on another thread, so the tests poll
 * heard or the file instead of reading it at once. Starting a conference through StatsReporter
 * opens a file, and ending it closes the file.
 */
package webrtc.stats;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import call.Call;
import conference.Conference;
import org.webrtc.StatsReport;
import org.webrtc.StatsReport.Value;

@RunWith(RobolectricTestRunner.class)
public class StatsLogTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private final List<String> heard = Collections.synchronizedList(new ArrayList<>());
    /**
     * Both are shared instances obtained through getInstance; setUp sets the folder, extension and
     * listener again before every test.
     */
    private final RtcLogWriter writer = RtcLogWriter.getInstance();
    private final StatsReporter reporter = StatsReporter.getInstance();
    private File dir;

    @Before
    public void setUp() {
        dir = tmp.getRoot();
        writer.setup("sess", dir.getPath());
        writer.setExtension(".log");
        writer.setListener(new RtcLogWriter.FileListener() {
            @Override
            public void onFileOpened(String filePath) {
                heard.add("opened " + dir.toPath().relativize(new File(filePath).toPath()));
            }

            @Override
            public void onFileClosed() {
                heard.add("closed");
            }
        });
    }

    /** Waits until the listener heard count calls, so the queued work has run. */
    private void awaitHeard(int count) throws InterruptedException {
        // Polls every 10 ms for up to about 5 s, then asserts the exact count.
        for (int i = 0; i < 500 && heard.size() < count; i++) {
            Thread.sleep(10);
        }
        assertEquals(heard.toString(), count, heard.size());
    }

    /** The file's lines once it has count of them, without their time column. */
    private static List<String> lines(File file, int count) throws Exception {
        List<String> lines = new ArrayList<>();
        // Rereads the whole file until it has count lines or about 5 s pass. Every line must start
        // with digits and a comma, and that first column is cut off.
        for (int i = 0; i < 500 && lines.size() < count; i++) {
            Thread.sleep(10);
            lines = new ArrayList<>(Arrays.asList(new String(Files.readAllBytes(file.toPath())).split("\r\n")));
        }
        List<String> values = new ArrayList<>();
        for (String line : lines) {
            assertTrue(line, line.matches("\\d+,.*"));
            values.add(line.substring(line.indexOf(',') + 1));
        }
        return values;
    }

    /** Starts a conference and waits until the listener heard heardAfter calls, the last its file. */
    private File startConference(String id, String infoJson, int heardAfter) throws InterruptedException {
        Conference session = new Conference();
        session.id = id;
        session.infoJson = infoJson;
        reporter.startConference(session);
        awaitHeard(heardAfter);
        String opened = heard.get(heardAfter - 1);
        // The name is a group of 8 digits, a dash, a group of 6 digits, then -sess-, the id and
        // .log.
        assertTrue(opened, opened.matches("opened \\d{8}-\\d{6}-sess-.*\\.log"));
        return new File(dir, opened.substring("opened ".length()));
    }

    @Test
    public void writerAppendsLinesToTheOpenFileOnly() throws Exception {
        writer.setExtension(".csv");
        writer.openFile("id1");
        awaitHeard(1);
        assertTrue(heard.get(0), heard.get(0).matches("opened \\d{8}-\\d{6}-sess-id1\\.csv"));
        File file = new File(dir, heard.get(0).substring("opened ".length()));
        writer.logEvent(5, "a", "b");
        writer.logEvent(6);
        // This is read right after the calls without waiting, so logEvent has written by the time
        // it returns. A number with no further arguments makes a line of just "6".
        assertEquals("5,a,b\r\n6\r\n", new String(Files.readAllBytes(file.toPath())));
        writer.closeFile();
        awaitHeard(2);
        assertEquals("closed", heard.get(1));
        writer.logEvent(7, "c");
        // After close, logEvent writes nothing: the file keeps its 10 bytes, "5,a,b\r\n" (7) plus
        // "6\r\n" (3).
        assertEquals(10, file.length());
    }

    @Test
    public void fileOfTenMegabytesTakesNoMoreLines() throws Exception {
        writer.openFile("big");
        awaitHeard(1);
        File file = new File(dir, heard.get(0).substring("opened ".length()));
        try (RandomAccessFile raf = new RandomAccessFile(file, "rw")) {
            // The file is one byte under 10 MiB, so "1,last\r\n" (8 bytes) is still written,
            // making 10 MiB + 7. From then on the file is at or over the limit, and the next line
            // is dropped.
            raf.setLength(10 * 1024 * 1024 - 1);
        }
        writer.logEvent(1, "last");
        assertEquals(10 * 1024 * 1024 + 7, file.length());
        writer.logEvent(2, "dropped");
        assertEquals(10 * 1024 * 1024 + 7, file.length());
        writer.closeFile();
        awaitHeard(2);
    }

    @Test
    public void conferenceFileIsNamedAfterConfrIdElseSessionId() throws Exception {
        // A non-empty confrId in infoJson names the file; bad JSON or an empty confrId falls back
        // to the session id. heardAfter counts the callbacks so far: one open, then a close and an
        // open for each later start (1, 3, 5).
        assertTrue(startConference("s1", "{\"confrId\":\"c9\"}", 1).getName().endsWith("-sess-c9.log"));
        // a second start closes the first file before it opens the next one
        assertTrue(startConference("s2", "not json", 3).getName().endsWith("-sess-s2.log"));
        assertEquals("closed", heard.get(1));
        assertTrue(startConference("s3", "{\"confrId\":\"\"}", 5).getName().endsWith("-sess-s3.log"));
        // Ending the conference closes the file and clears writer.logFile.
        reporter.endConference(null);
        awaitHeard(6);
        assertEquals("closed", heard.get(5));
        assertEquals(null, writer.logFile);
    }

    @Test
    public void eventsAreLoggedWithTheCallIdInPreferenceOrder() throws Exception {
        File file = startConference("s1", null, 1);
        Call call = new Call();
        call.preferredId = "pref";
        call.secondaryId = "sec";
        call.fallbackId = "fb";
        Call.callType = "video";
        // The id used is the first non-empty one of preferred, secondary and fallback. Once
        // preferredId is "", event 12 logs "sec", and once secondaryId is null, event 13 logs
        // "fb".
        reporter.reportEvent11(call);
        reporter.reportEvent12(call, true);
        call.preferredId = "";
        reporter.reportEvent12Off(call, false);
        reporter.reportEvent13(call, false, 7);
        call.secondaryId = null;
        reporter.reportEvent13(call, true, 0);
        reporter.reportEvent14(call, 2, 3, 40);
        reporter.reportEvent15(5, 6, 7);
        reporter.reportEvent21(null, "join", true, 0);
        reporter.reportEvent21(null, "leave", false, 4);
        reporter.reportEvent23(8, "err", 0);
        reporter.reportEvent24(9, "down", 1);
        // Twelve calls make 13 lines because each reportEvent21 call writes a 21 line and then a
        // 22 line. In events 23 and 24 the last argument shows up inverted here: 0 as 1 and 1 as
        // 0.
        assertEquals(Arrays.asList("11,pref,fb,video", "12,pref,1,0", "12,sec,0,1", "13,sec,1,7", "13,fb,0,",
                "14,fb,2,3,40", "15,5,6,7", "21,join,1,1", "22,join,1,1", "21,leave,0,0", "22,leave,1,0",
                "23,8,err,1", "24,9,down,0"), lines(file, 13));
        reporter.endConference(null);
        awaitHeard(2);
    }

    @Test
    public void ssrcStatsAreLoggedForTheCallsDirection() throws Exception {
        File file = startConference("s1", null, 1);
        // Each ssrc report gives one line: with sending true, audio writes 31 and video 32 from
        // their sent values, and with sending false they write 33 and 34 from their received
        // values. A missing value leaves an empty column, as packetsReceived does for audio in
        // "33,p,300,,1,…". The googCandidatePair report gives no line.
        StatsReport audio = new StatsReport("a", "ssrc", 1.0, new Value[] {
                new Value("mediaType", "audio"), new Value("bytesSent", "100"),
                new Value("packetsSent", "10"), new Value("packetsLost", "1"),
                new Value("googRtt", "20"), new Value("totalAudioEnergy", "0.5"),
                new Value("bytesReceived", "300"), new Value("audioOutputLevel", "9")});
        StatsReport video = new StatsReport("v", "ssrc", 1.0, new Value[] {
                new Value("mediaType", "video"), new Value("bytesReceived", "200"),
                new Value("packetsReceived", "20"), new Value("framesDecoded", "30"),
                new Value("googFrameWidthReceived", "640"), new Value("googFrameHeightReceived", "480"),
                new Value("bytesSent", "400"), new Value("framesEncoded", "40")});
        StatsReport other = new StatsReport("c", "googCandidatePair", 1.0, new Value[] {
                new Value("bytesSent", "1")});
        Call call = new Call();
        call.preferredId = "p";
        call.sending = true;
        reporter.reportStats(call, new StatsReport[] {audio, video, other});
        // Waits for both send lines before call.sending changes, so the first batch is fully
        // written while the flag is still true.
        lines(file, 2);
        call.sending = false;
        reporter.reportStats(call, new StatsReport[] {audio, video, other});
        assertEquals(Arrays.asList("31,p,100,10,1,20,,0.5", "32,p,400,,,,40,,,,",
                "33,p,300,,1,20,9,0.5", "34,p,200,20,,,30,,,640,480"), lines(file, 4));
        reporter.endConference(null);
        awaitHeard(2);
    }
}
