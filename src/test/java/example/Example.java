/*
 * Runs the library end to end under Robolectric as one JUnit test whose parts are chosen by system
 * properties. playWav plays a file through ExternalAudioSourceWrapper and prints its format and
 * byte count. writeStatsLog drives StatsReporter through a conference with one call and prints the
 * log file that RtcLogWriter wrote. sendReports queues an init report, a data sample, a member
 * event and an exit report into a ReportMsgBuffer that SendReportRunnable sends over the report
 * socket.
 */
package example;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import audio.ExternalAudioSourceWrapper;
import call.Call;
import conference.Conference;
import core.vcrypt;
import events.MemAddEvent;
import report.ReportBase;
import report.ReportDataSample;
import report.ReportInitData;
import report.ReportMsgBuffer;
import report.ReportOpType;
import report.SendReportRunnable;
import org.webrtc.StatsReport;
import org.webrtc.StatsReport.Value;
import webrtc.stats.RtcLogWriter;
import webrtc.stats.StatsReporter;

/**
 * The library used as an app and its engine would, on Robolectric. Each part runs when its
 * property is given: -Dwav=..., -Dlogdir=..., -Dreport=ws://127.0.0.1:PORT.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    @Test
    public void run() throws Exception {
        // Robolectric's log output goes to stdout, so the library's log lines show beside the
        // printed results.
        ShadowLog.stream = System.out;
        if (System.getProperty("wav") != null) {
            playWav(System.getProperty("wav"));
        }
        if (System.getProperty("logdir") != null) {
            writeStatsLog(System.getProperty("logdir"));
        }
        if (System.getProperty("report") != null) {
            sendReports(System.getProperty("report"));
        }
    }

    /** The engine's part: a buffer of each channel every 10 ms until the source ends. */
    private void playWav(String path) throws InterruptedException {
        // Set before setSource, since the audio sources read the context for "/assets/" paths when
        // they are created.
        vcrypt.setAppContext(RuntimeEnvironment.getApplication());
        ExternalAudioSourceWrapper wrapper = new ExternalAudioSourceWrapper();
        ExternalAudioSourceWrapper.setSource(path, 0, true);
        int chunks = 0, bytes = 0, sampleRate = 0, channels = 0;
        // idle counts polls since the last chunk and restarts at 0 on each chunk, so the loop
        // gives up after 300 empty polls, about 3 s.
        for (int idle = 0; idle < 300; idle++) {
            ByteBuffer left = wrapper.getBuffer(0);
            // The right channel is polled too, as the engine would, though only the left one is
            // counted.
            wrapper.getBuffer(1);
            if (left != null) {
                // Format values are read on the first chunk, while the source is live; after the
                // release the rate reads 0.
                if (chunks++ == 0) {
                    sampleRate = wrapper.getSampleRate();
                    channels = wrapper.getChannelCount();
                }
                bytes += left.capacity();
                idle = 0;
            } else if (chunks > 0 && wrapper.getSampleRate() == 0) {
                break;
            }
            Thread.sleep(10);
        }
        System.out.println("sample rate " + sampleRate + ", channels " + channels + ", chunks " + chunks
                + ", bytes per channel " + bytes);
    }

    private void writeStatsLog(String dir) throws Exception {
        List<String> files = new ArrayList<>();
        // Counted down when the writer closes its file, so the file is read only once it is
        // complete.
        CountDownLatch closed = new CountDownLatch(1);
        RtcLogWriter.getInstance().setup("example", dir);
        RtcLogWriter.getInstance().setListener(new RtcLogWriter.FileListener() {
            @Override
            public void onFileOpened(String filePath) {
                files.add(filePath);
            }

            @Override
            public void onFileClosed() {
                closed.countDown();
            }
        });
        Conference conference = new Conference();
        conference.id = "session-1";
        conference.infoJson = "{\"confrId\":\"room-1\"}";
        Call call = new Call();
        call.preferredId = "call-1";
        call.sending = true;
        // Static, so the value applies to every Call.
        Call.callType = "audio";
        StatsReporter reporter = StatsReporter.getInstance();
        reporter.startConference(conference);
        reporter.reportEvent11(call);
        reporter.reportEvent12(call, true);
        // One send-side stats report whose audio values are strings, as StatsReport carries them.
        reporter.reportStats(call, new StatsReport[] {new StatsReport("ssrc_1_send", "ssrc", 0, new Value[] {
                new Value("mediaType", "audio"), new Value("bytesSent", "16000"),
                new Value("packetsSent", "100"), new Value("packetsLost", "2"),
                new Value("googRtt", "35"), new Value("audioInputLevel", "1200")})});
        reporter.endConference(conference);
        // Waits at most 10 s for the file to close, then goes on either way.
        closed.await(10, TimeUnit.SECONDS);
        // files.get(0) throws if no file was opened.
        File file = new File(files.get(0));
        System.out.println(file);
        System.out.print(new String(Files.readAllBytes(file.toPath())));
    }

    private void sendReports(String url) throws InterruptedException {
        ReportMsgBuffer buffer = new ReportMsgBuffer();
        SendReportRunnable sender = new SendReportRunnable(buffer);
        sender.start();
        // The sender thread is already running, and the socket callbacks set its connected flag
        // once the handshake completes.
        Conference.openReportSocket(url, sender);
        ReportInitData init = new ReportInitData();
        init.confrId = "room-1";
        init.memId = "member-1";
        init.sessionId = "session-1";
        init.time = System.currentTimeMillis();
        buffer.push(init);
        ReportDataSample sample = new ReportDataSample();
        sample.isPub = true;
        sample.streamId = "stream-1";
        sample.aKBps = 32;
        buffer.push(sample);
        MemAddEvent memAdd = new MemAddEvent();
        memAdd.addMemId = "member-2";
        memAdd.addMemName = "Bob";
        buffer.push(memAdd);
        // The exit report goes last; join then waits at most 20 s for the sender thread, and the
        // printed line says whether it ended.
        ReportBase exit = new ReportBase();
        exit.opType = ReportOpType.REPORT_OP_EXIT;
        buffer.push(exit);
        sender.join(20000);
        System.out.println("report thread ended: " + !sender.isAlive());
    }
}
