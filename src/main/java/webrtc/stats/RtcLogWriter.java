/*
 * Appends comma-separated event lines to one log file at a time, shared through a single static
 * instance. setup supplies the directory and session name, openFile builds a timestamped file
 * under that directory, logEvent formats and appends lines, and closeFile detaches the file so
 * that later lines are dropped with a warning. Writing, opening and closing are synchronized on
 * the instance, and listener callbacks are queued on the StatsReporter executor instead of running
 * on the calling thread.
 */
package webrtc.stats;

import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 记录日志
 */

public class RtcLogWriter {

  public static final String TAG = "rtclog";

  public interface FileListener{
    void onFileOpened(String filePath);
    void onFileClosed();
  }

  public static final int MAX_FILE_SIZE_MB = 10;

  public String dir, sessionName;
  public File logFile;
  public FileListener listener;
  public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd-HHmmss");
  public static RtcLogWriter INSTANCE = new RtcLogWriter();
  public String extension = ".log";

  public static RtcLogWriter getInstance() {
    return INSTANCE;
  }

  /**
   * Without a directory the current logFile stays as it was, which is null after closeFile.
   */
  private synchronized void setLogFile(String name) {
    if(dir != null){
      logFile = new File(dir, name);
    }
  }

  /**
   * Each call opens the file in append mode and closes it again. The size is checked before
   * writing, so once the file holds 10 * 1024 * 1024 = 10485760 bytes every later line is dropped.
   * The line that crosses the limit is still written in full.
   */
  private void appendLine(String content) {
    if (logFile == null) {
      Log.w(TAG, "log file is null");
      return;
    }

    FileOutputStream fos = null;
    try{
      if (!logFile.exists()) {
        logFile.getParentFile().mkdirs();
        logFile.createNewFile();
      }

      fos = new FileOutputStream(logFile, true);
      if (fos.getChannel().size() >= MAX_FILE_SIZE_MB * 1024 * 1024) {
        fos.close();
        Log.w(TAG, "The file size has reached 10M");
        return;
      }

      fos.write(content.getBytes());
      fos.flush();
    } catch (IOException e) {
      e.printStackTrace();
    } finally {
      if (fos != null) {
        try {
          fos.close();
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Example: logEvent(1000, "12", "c7", "1", "0") appends "1000,12,c7,1,0\r\n".
   */
  public synchronized void logEvent(long time, String ... args) {
    StringBuilder sb = new StringBuilder();
    sb.append(time);
    for(String arg: args) {
      sb.append(",").append(arg);
    }
    sb.append("\r\n");
    appendLine(sb.toString());
  }

  public void setup(String sessionName, String dir) {
    this.sessionName = sessionName;
    this.dir = dir;
  }

  public void setListener(FileListener listener) {
    this.listener = listener;
  }

  public synchronized void closeFile() {
    logFile = null;

    StatsReporter.getInstance().runAsync(()->{
      if(listener != null) {
        listener.onFileClosed();
      }
    });
  }

  public void setExtension(String extension) {
    this.extension = extension;
  }

  public synchronized void openFile(String preferredId) {
    // The name is the current time as yyyyMMdd-HHmmss, then the session name, the id and the
    // extension. With session "s1", id "c7" and the default extension, it ends in "-s1-c7.log".
    final String name = dateFormat.format(new Date()) + "-" + sessionName
            + "-" + preferredId + extension;
    setLogFile(name);
    // The listener hears the file's path, and only when a directory was set for it.
    final File file = dir != null ? logFile : null;

    StatsReporter.getInstance().runAsync(()->{
      if(listener != null && file != null) {
        listener.onFileOpened(file.getPath());
      }
    });
  }
}
