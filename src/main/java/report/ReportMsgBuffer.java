/*
 * Holds pending reports in a lock-guarded LinkedList that producers fill with push and a consumer
 * drains with pop, which blocks on notEmpty until an entry exists. Ordinary reports enter at the
 * head and leave from the tail, oldest first; init reports enter at the tail, so the next pop
 * returns them ahead of everything queued. When the list reaches maxSize, push trims the tail
 * instead of waiting.
 */
package report;

import java.util.LinkedList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import report.ReportSerializer.LogLevel;

public class ReportMsgBuffer {

    public static final String TAG = "ReportMsgBuffer";

    public final int maxSize = 300;
    public final int dropCount = 30;
    public LinkedList<ReportBase> queue = new LinkedList<ReportBase>();
    public final Lock lock = new ReentrantLock();
    public final Condition notEmpty = lock.newCondition();
    public final Condition notFull = lock.newCondition();

    /**
     * These counters only throttle logging: each logs on its 15th hit and resets to 0.
     */
    public int dataPushCount = 0;
    public int dataPopCount = 0;
    public int emptyWaitCount = 0;
    /**
     * Waits while the list is empty, then removes and returns the tail entry and signals notFull;
     * the while loop rechecks size after each wakeup because await can return spuriously.
     */
    public ReportBase pop() throws InterruptedException {
        ReportBase mData = null;
        lock.lock();

        try{
            while (queue.size() == 0){
                emptyWaitCount++;
                if (emptyWaitCount == 15){
                    ReportSerializer.logger.log(LogLevel.LS_INFO.ordinal(), TAG, " 【Pop ReportBase 队列为空】 list size:" + queue.size());
                    emptyWaitCount = 0;
                }
                notEmpty.await();
            }

            mData = queue.pollLast();
            dataPopCount++;
            if (dataPopCount == 15){
                ReportSerializer.logger.log(LogLevel.LS_INFO.ordinal(), TAG, " 【Pop ReportData】" + "  type:" + mData.opType.name() + "  list size:" + queue.size());
                dataPopCount = 0;
            }
            notFull.signal();
        }finally {
            lock.unlock();
        }

        return mData;
    }

    /**
     * Never blocks for space; after each add, notEmpty.signal wakes one waiting pop.
     */
    public void push(ReportBase data) throws InterruptedException {
        lock.lock();
        try{
            //队列满时丢弃队尾最旧的dropCount条
            if (queue.size() == maxSize){
                ReportSerializer.logger.log(LogLevel.LS_ERROR.ordinal(), TAG, "【Push ReportBase 队列已满】" + "list size:" + queue.size());
                // Removing from the tail discards the oldest ordinary reports and any init entries
                // waiting there; example: 300 entries become 270, then the new one makes 271.
                for (int i = 0; i < dropCount; i++) {
                    queue.pollLast();
                }
            }
            // Every opType but INIT, EXIT included, goes to the head and waits behind older
            // entries, so a stop request is taken only after earlier reports.
            if(data.opType != ReportOpType.REPORT_OP_INIT) {
                queue.addFirst(data);
                if (data.opType == ReportOpType.REPORT_OP_DATA){
                    dataPushCount++;
                    if (dataPushCount == 15){
                        ReportSerializer.logger.log(LogLevel.LS_INFO.ordinal(), TAG, "【Push ReportData Data】" + " type:" + data.opType.name() + "  list size:" + queue.size());
                        dataPushCount = 0;
                    }
                }else{
                    ReportSerializer.logger.log(LogLevel.LS_INFO.ordinal(), TAG, "【Push ReportEvent Data】" + "  type:" + data.opType.name() + "  list size:" + queue.size());
                }
            } else {
                //初始化数据放到队尾，优先取出
                queue.addLast(data);
                ReportSerializer.logger.log(LogLevel.LS_INFO.ordinal(), TAG, "【Push ReportInit】 " + "type:" + data.opType.name() + "    list size:" + queue.size());
            }
            notEmpty.signal();
        }finally{
            lock.unlock();
        }

    }
}
