/*
 * Base for work run by MTimer; its package-private fields are the timer's scheduling state,
 * guarded by lock. timeout, 4000 ms by default, is how far ahead of the due time the timer will
 * wait rather than run the task at once.
 */
package at.obvenor.timer;

public abstract class MTimerTask implements Runnable{
    final Object lock=new Object();
    long nextTime;
    boolean cancelled;
    long period;
    boolean fixedRate;
    private long lastRunTime;

    /**超时时间*/
    long timeout=4*1000;

    protected MTimerTask() {
    }
    void setLastRunTime(long lastRunTime){
        synchronized (lock){
            this.lastRunTime=lastRunTime;
        }
    }
    boolean isScheduled() {
        synchronized (lock) {
            return nextTime > 0 || lastRunTime>0;
        }
    }
    public boolean cancel() {
        synchronized (lock) {
            boolean willRun = !cancelled && nextTime > 0;
            cancelled = true;
            return willRun;
        }
    }

    public MTimerTask setTimeout(long timeout) {
        this.timeout = timeout;
        return this;
    }

    @Override
    public abstract void run();
}
