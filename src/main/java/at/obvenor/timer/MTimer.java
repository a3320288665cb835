/*
 * Runs MTimerTask objects on one background thread per MTimer, ordered in an array-based min-heap
 * by nextTime. Scheduling locks the TimerThread, sets task fields under task.lock, then enqueues
 * and notifies. The run loop waits for the head, dequeues it, re-enqueues repeating tasks and runs
 * it outside the lock. Whenever both locks are held, the thread's comes first. A task that throws
 * cancels the timer, and CancelHook's finalization lets the thread exit once its queue is empty.
 */
package at.obvenor.timer;

import android.util.Log;

public class MTimer {
    /**
     * Synchronized so timers built at once on different threads still get distinct default names:
     * MTimer-0, MTimer-1 and so on.
     */
    private static synchronized long nextTimerId() { return sequence++; }
    private static long sequence;

    private static final class TimerThread extends Thread {

        /**
         * Every shown access to the queue happens while holding this thread's monitor.
         */
        private TaskQueue queue = new TaskQueue();
        private boolean cancelled;
        private boolean notified;

        TimerThread(String name, boolean isDaemon) {
            setName(name);
            setDaemon(isDaemon);
            start();
        }

        @Override
        public void run() {
            while (true) {
                MTimerTask task;
                synchronized (this) {
                    if (cancelled) {
                        return;
                    }
                    if (queue.isEmpty()) {
                        if (notified) {
                            return;
                        }
                        try {
                            this.wait();
                        } catch (InterruptedException ignored) {
                        }
                        continue;
                    }
                    long now = System.currentTimeMillis();
                    task = queue.peek();
                    long timeToSleep;
                    synchronized (task.lock) {
                        if (task.cancelled) {
                            // A cancelled head is dropped, and the next head is examined.
                            queue.removeAt(0);
                            continue;
                        }
                        timeToSleep = task.nextTime - now;
                    }
                    // Sleeps only while the head is due within task.timeout, and a new task's
                    // notify wakes it early to recheck. A task due further off runs now: with the
                    // default 4000 ms, one due in 10000 ms runs at once.
                    if (timeToSleep > 0 && timeToSleep<=task.timeout) {
                        try {
                            this.wait(timeToSleep);
                        } catch (InterruptedException e) {
                            Log.e(this.getClass().toString(),"睡眠异常："+e);
                            e.printStackTrace();
                        }
                        continue;
                    }
                    int pos=0;
                    synchronized (task.lock) {
                        if (queue.peek().nextTime != task.nextTime) {
                            pos = queue.indexOf(task);
                        }
                        if (task.cancelled) {
                            queue.removeAt(queue.indexOf(task));
                            continue;
                        }
                        // lastRunTime takes the scheduled time before the run, so isScheduled
                        // stays true and the task can't be scheduled again.
                        task.setLastRunTime(task.nextTime);
                        queue.removeAt(pos);
                        // Both shown scheduling methods pass fixedRate false, so repeating tasks
                        // take the else branch. A task dequeued at 5000 with period 1000 is next
                        // due at 6000, counted from dequeue rather than from the end of run.
                        if (task.period >= 0) {
                            if (task.fixedRate) {
                                task.nextTime = task.nextTime + task.period;
                            } else {
                                task.nextTime = System.currentTimeMillis() + task.period;
                            }
                            enqueue(task);
                        } else {
                            // Zeroing nextTime makes cancel() on a finished one-shot task return
                            // false.
                            task.nextTime=0;
                        }
                    }
                }
                try {
                    // Runs outside the monitor so other threads can schedule or cancel meanwhile.
                    // A throwable cancels the timer, is rethrown and ends this thread, and later
                    // scheduling throws IllegalStateException.
                    task.run();
                } catch (Throwable e) {
                    synchronized (this) {
                        cancelled = true;
                    }
                    throw e;
                }
            }
        }
        /**
         * Callers must hold this thread's monitor, because notify() throws
         * IllegalMonitorStateException otherwise.
         */
        private void enqueue(MTimerTask task) {
            queue.add(task);
            this.notify();
        }
        /**
         * Empties the queue without marking the tasks cancelled; a task running now still
         * finishes.
         */
        public synchronized void cancel() {
            cancelled = true;
            queue.clear();
            this.notify();
        }
        /**
         * Purges cancelled tasks from the heap first, so the count excludes them; the caller holds
         * the monitor.
         */
        public int getPendingCount() {
            if (queue.isEmpty()){
                return 0;
            }
            queue.canceledCount = 0;
            queue.purgeCanceled();
            return queue.size;
        }
        /**
         * Binary min-heap on nextTime: slot i has children 2i+1 and 2i+2, with the earliest task
         * at 0. It starts with 256 slots and doubles when full, for example from 256 to 512.
         */
        private static final class TaskQueue {
            private MTimerTask[] tasks;
            private int capacity = 256;
            private int size;
            private int canceledCount;

            {
                tasks = new MTimerTask[capacity];
                size = 0;
                canceledCount = 0;
            }
            public MTimerTask peek() {
                return tasks[0];
            }
            public boolean isEmpty() {
                return size == 0;
            }
            public void add(MTimerTask task) {
                if (tasks.length == size) {
                    MTimerTask[] newTasks = new MTimerTask[size * 2];
                    System.arraycopy(tasks, 0, newTasks, 0, size);
                    tasks = newTasks;
                }
                tasks[size++] = task;
                siftUp();
            }
            public void removeAt(int pos) {
                if(pos<0||pos>=size){
                    return;
                }
                // The last task fills the hole, then sifts down, or up if it is smaller than its
                // new parent, since a middle slot can need either.
                tasks[pos] = tasks[--size];
                tasks[size] = null;
                siftDown(pos);
                while (pos > 0 && pos < size && tasks[pos].nextTime < tasks[(pos - 1) / 2].nextTime) {
                    MTimerTask task = tasks[pos];
                    tasks[pos] = tasks[(pos - 1) / 2];
                    tasks[(pos - 1) / 2] = task;
                    pos = (pos - 1) / 2;
                }
            }
            private void siftUp() {
                int child = size - 1;
                // At the root, Java's division gives (0 - 1) / 2 = 0, so the task compares with
                // itself and the loop stops.
                int parent = (child - 1) / 2;
                while (tasks[child].nextTime < tasks[parent].nextTime) {
                    MTimerTask task = tasks[child];
                    tasks[child] = tasks[parent];
                    tasks[parent] = task;
                    child = parent;
                    parent = (child - 1) / 2;
                }
            }
            private void siftDown(int parent) {
                int child = parent * 2 + 1;
                while (child < size && size > 0) {
                    if (child + 1 < size && tasks[child + 1].nextTime < tasks[child].nextTime) {
                        child++;
                    }
                    if (tasks[parent].nextTime < tasks[child].nextTime) {
                        break;
                    }
                    MTimerTask task = tasks[parent];
                    tasks[parent] = tasks[child];
                    tasks[child] = task;
                    parent = child;
                    child = parent * 2 + 1;
                }
            }
            public void clear() {
                tasks = new MTimerTask[capacity];
                size = 0;
            }
            public void purgeCanceled() {
                for (int i =0; i < size; i++) {
                    if (tasks[i].cancelled) {
                        canceledCount++;
                        removeAt(i);
                        // i-- re-examines slot i, which now holds the task moved in by removeAt.
                        i--;
                    }
                }
            }
            private int indexOf(MTimerTask task){
                // Searches by identity over the whole array, empty slots included; returns -1 when
                // absent, which removeAt ignores.
                for(int i = 0; i<tasks.length; i++){
                    if(tasks[i]==task){
                        return i;
                    }
                }
                return -1;
            }
        }
    }
    /**
     * Only MTimer refers to this object. If the runtime finalizes it after the MTimer becomes
     * unreachable, the thread is told to exit once its queue drains.
     */
    private static final class CancelHook {
        private final TimerThread thread;

        CancelHook(TimerThread thread) {
            this.thread = thread;
        }

        @Override
        protected void finalize() throws Throwable {
            try {
                synchronized (thread) {
                    thread.notified=true;
                    thread.notify();
                }
            } finally {
                super.finalize();
            }
        }
    }

    private final TimerThread thread;
    private final CancelHook cancelHook;

    public MTimer(String timerName, boolean isDaemon) {
        if (timerName == null) {
            throw new NullPointerException("name == null");
        }
        this.thread = new TimerThread(timerName, isDaemon);
        this.cancelHook = new CancelHook(thread);
    }
    public MTimer(boolean isDaemon) { this("MTimer-" + nextTimerId(), isDaemon); }
    public MTimer() { this(false); }
    public void cancel() {
        thread.cancel();
    }
    public int getTaskCount() {
        synchronized (thread) {
            return thread.getPendingCount();
        }
    }
    public void schedule(MTimerTask task, long delay) {
        if (delay < 0) {
            throw new IllegalArgumentException("delay < 0: " + delay);
        }
        scheduleInternal(task, delay, -1, false);
    }
    public void scheduleRepeating(MTimerTask task, long delay, long period) {
        if (delay < 0 || period <= 0) {
            throw new IllegalArgumentException();
        }
        scheduleInternal(task, delay, period, false);
    }
    private void scheduleInternal(MTimerTask task, long delay, long period, boolean fixedRate) {
        synchronized (thread) {
            if (thread.cancelled) {
                throw new IllegalStateException("MTimer was canceled");
            }
            long nextTime = delay + System.currentTimeMillis();
            // A delay that overflows the millisecond sum goes negative and is rejected, for
            // example Long.MAX_VALUE.
            if (nextTime < 0) {                 throw new IllegalArgumentException("Illegal delay to start the MTimerTask: " + nextTime);
            }
            synchronized (task.lock) {
                // A task that has been scheduled, has run once or was cancelled is refused; a new
                // instance is needed to schedule again.
                if (task.isScheduled()) {
                    throw new IllegalStateException("MTimerTask is scheduled already");
                }
                if (task.cancelled) {
                    throw new IllegalStateException("MTimerTask is canceled");
                }
                task.nextTime = nextTime;
                task.period = period;
                task.fixedRate = fixedRate;
            }
            thread.enqueue(task);
        }
    }
}
