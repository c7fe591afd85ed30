package rtc;

/**
 * One WebRTC stats report: its id, type ("ssrc" for a stream), timestamp and key/value entries.
 */
public class StatsReport {
    public static class StatsEntry {
        public final String key;
        public final String value;

        public StatsEntry(String key, String value) {
            this.key = key;
            this.value = value;
        }
    }

    public final String id;
    public final String type;
    public final double timestamp;
    public final StatsEntry[] values;

    public StatsReport(String id, String type, double timestamp, StatsEntry[] values) {
        this.id = id;
        this.type = type;
        this.timestamp = timestamp;
        this.values = values;
    }
}
