/*
 * Tests the sending path: ReportMsgBuffer queues reports, and SendReportRunnable pops them on its
 * own thread and sends their JSON over Conference.reportWebSocket while it is connected. One test
 * talks to a real local ReportServer and one to a fake WebSocketClient that answers from inside
 * send; the others check the buffer's order, cap and blocking pop, and the thread's stop flag. The
 * expected order is the init report first, even when it is pushed later, then the rest oldest
 * first, with counterIds counting up from ReportSerializer.counterBase.
 */
package report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import java.net.ServerSocket;
import java.net.URI;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.java_websocket.WebSocket;
import org.java_websocket.client.WebSocketClient;
import org.java_websocket.handshake.ServerHandshake;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import conference.Conference;
import events.MemAddEvent;
import stubs.ReportServer;

@RunWith(RobolectricTestRunner.class)
public class SendReportTest {

    /**
     * Makes an empty ReportBase of one op type, for tests where only the op type matters.
     */
    private static ReportBase report(ReportOpType type) {
        ReportBase report = new ReportBase();
        report.opType = type;
        return report;
    }

    /**
     * Polls every 10 ms for up to about 10 s (1000 rounds), then asserts the exact count, so extra
     * messages fail too; the message is the list itself.
     */
    private static void await(List<String> received, int count) throws InterruptedException {
        for (int i = 0; i < 1000 && received.size() < count; i++) {
            Thread.sleep(10);
        }
        assertEquals(received.toString(), count, received.size());
    }

    @Test
    public void reportsReachTheServerInitFirstThenNumberedInOrder() throws Exception {
        int port;
        // Port 0 makes the OS pick a free port, which is released again so the server can bind it.
        try (ServerSocket free = new ServerSocket(0)) {
            port = free.getLocalPort();
        }
        List<String> received = new CopyOnWriteArrayList<>();
        CountDownLatch started = new CountDownLatch(1);
        // This subclass records each message before the server's own reply logic runs, and its
        // onStart releases the latch instead of printing.
        ReportServer server = new ReportServer(port) {
            @Override
            public void onMessage(WebSocket conn, String message) {
                received.add(message);
                super.onMessage(conn, message);
            }

            @Override
            public void onStart() {
                started.countDown();
            }
        };
        server.start();
        // Waits up to 10 s for the server to listen before the client connects.
        started.await(10, TimeUnit.SECONDS);
        try {
            // With a base of 100 the member event gets counterId 101 and the later sample 102.
            ReportSerializer.counterBase = 100;
            ReportMsgBuffer buffer = new ReportMsgBuffer();
            MemAddEvent memAdd = new MemAddEvent();
            memAdd.addMemId = "m2";
            buffer.push(memAdd);
            ReportInitData init = new ReportInitData();
            init.sessionId = "s1";
            // The init report is pushed after the member event, yet it must be the first message
            // received.
            buffer.push(init);
            SendReportRunnable sender = new SendReportRunnable(buffer);
            sender.start();
            Conference.openReportSocket("ws://127.0.0.1:" + port, sender);
            await(received, 2);
            ReportDataSample sample = new ReportDataSample();
            sample.streamId = "st";
            buffer.push(sample);
            // The exit report ends the sender thread and is not sent itself: the count stays at 3,
            // and the report socket is null afterwards.
            buffer.push(report(ReportOpType.REPORT_OP_EXIT));
            await(received, 3);
            sender.join(10000);
            assertFalse(sender.isAlive());
            assertNull(Conference.reportWebSocket);

            JSONObject first = new JSONObject(received.get(0));
            assertEquals(0, first.getInt("type"));
            assertEquals("s1", first.getString("sessionId"));
            JSONObject second = new JSONObject(received.get(1));
            assertEquals("m2", second.getString("addMemId"));
            assertEquals(101, second.getInt("counterId"));
            JSONObject third = new JSONObject(received.get(2));
            assertEquals("st", third.getString("sId"));
            assertEquals(102, third.getInt("counterId"));
        } finally {
            server.stop();
        }
    }

    @Test
    public void anAnswerToTheInitReportBeforeSendReportReturnsDoesNotStallSending() throws Exception {
        ReportMsgBuffer buffer = new ReportMsgBuffer();
        buffer.push(new ReportInitData());
        ReportDataSample sample = new ReportDataSample();
        sample.streamId = "st";
        buffer.push(sample);
        buffer.push(report(ReportOpType.REPORT_OP_EXIT));
        SendReportRunnable sender = new SendReportRunnable(buffer);
        List<String> sent = new CopyOnWriteArrayList<>();
        // A fake socket: isOpen is always true, close does nothing, and send records the text and
        // at once calls setConnected(true), as a server reply that arrives before send returns.
        // The sender must not stall waiting for a reply it has already had.
        Conference.reportWebSocket = new WebSocketClient(URI.create("ws://127.0.0.1:1")) {
            @Override
            public boolean isOpen() {
                return true;
            }

            @Override
            public void send(String text) {
                sent.add(text);
                // the server answers the init report at once
                sender.setConnected(true);
            }

            @Override
            public void close() {
            }

            public void onOpen(ServerHandshake handshake) {}
            public void onMessage(String message) {}
            public void onClose(int code, String reason, boolean remote) {}
            public void onError(Exception ex) {}
        };
        // Connected before the thread starts, so the init report can go out at once.
        sender.setConnected(true);
        sender.start();
        sender.join(5000);
        // This only ends a thread that has not finished within the 5 s join; the isAlive check
        // below then shows the stall.
        sender.setStopped(true);
        // Two sends, the init report and the sample; the exit report is never sent.
        assertEquals(sent.toString(), 2, sent.size());
        assertEquals("st", new JSONObject(sent.get(1)).getString("sId"));
        assertFalse(sender.isAlive());
    }

    @Test
    public void bufferGivesInitFirstThenOldestAndDropsTheOldestWhenFull() throws Exception {
        ReportMsgBuffer buffer = new ReportMsgBuffer();
        ReportBase[] data = new ReportBase[301];
        for (int i = 0; i < data.length; i++) {
            data[i] = report(ReportOpType.REPORT_OP_DATA);
            buffer.push(data[i]);
        }
        // After the drop, 270 reports remain; with the 301st that makes 271, and the init push,
        // which finds fewer than 300 queued, makes 272.
        ReportBase init = report(ReportOpType.REPORT_OP_INIT);
        buffer.push(init);
        // the 301st push found 300 queued and dropped the 30 oldest
        assertEquals(272, buffer.queue.size());
        // The init report comes out first though it was pushed last, then data[30], the oldest
        // report that was not dropped.
        assertSame(init, buffer.pop());
        assertSame(data[30], buffer.pop());
        assertSame(data[31], buffer.pop());
    }

    @Test
    public void popWaitsUntilAPush() throws Exception {
        ReportMsgBuffer buffer = new ReportMsgBuffer();
        ReportBase[] popped = new ReportBase[1];
        // The consumer calls pop on an empty buffer. It is expected to be in WAITING, not
        // TIMED_WAITING, after 200 ms, so pop blocks with no timeout until a push wakes it.
        Thread consumer = new Thread(() -> {
            try {
                popped[0] = buffer.pop();
            } catch (InterruptedException ignored) {
            }
        });
        consumer.start();
        Thread.sleep(200);
        assertEquals(Thread.State.WAITING, consumer.getState());
        ReportBase event = report(ReportOpType.REPORT_OP_EVENT);
        buffer.push(event);
        consumer.join(5000);
        assertSame(event, popped[0]);
    }

    @Test
    public void nothingIsSentWhileNotConnectedAndStoppedEndsTheThread() throws Exception {
        ReportMsgBuffer buffer = new ReportMsgBuffer();
        buffer.push(report(ReportOpType.REPORT_OP_INIT));
        buffer.push(report(ReportOpType.REPORT_OP_DATA));
        SendReportRunnable sender = new SendReportRunnable(buffer);
        // No socket is ever opened here. After 1.5 s both reports are still queued, so nothing is
        // popped while disconnected.
        sender.start();
        Thread.sleep(1500);
        assertEquals(2, buffer.queue.size());
        // The stop flag alone must end the thread within 3 s, and still without popping anything.
        sender.setStopped(true);
        sender.join(3000);
        assertFalse(sender.isAlive());
        assertEquals(2, buffer.queue.size());
    }
}
