/*
 * Runs queued Runnables one at a time, in FIFO order, on a single background thread. Callers may
 * queue work before or after calling start. The loop ends when the thread is interrupted.
 */
package quavano.android.networklink;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

public class AsyncRunner implements Runnable {
    /**
     * The queue is unbounded, so queue never blocks the caller.
     */
    private final BlockingQueue<Runnable> mNext = new LinkedBlockingQueue<Runnable>();
    private final Thread mThread;

    public AsyncRunner(String name) {
        mThread = new Thread(this, name);
    }

    public AsyncRunner() {
        this("AsyncRunner");
    }

    public void start() {
        if (!mThread.isAlive()) {
            // As a daemon thread, the worker does not keep the process alive.
            mThread.setDaemon(true);
            mThread.start();
        }
    }

    public void interrupt() {
        if (mThread != null) {
            mThread.interrupt();
        }
    }

    public void queue(Runnable next) {
        mNext.add(next);
    }

    protected Runnable dequeue() throws InterruptedException {
        // Waits up to 1000 seconds and returns null on timeout, so the loop wakes periodically to
        // recheck the interrupt flag.
        return mNext.poll(1000, TimeUnit.SECONDS);
    }

    @Override
    public void run() {
        try {
            // Interrupting the thread during a task ends the loop after that task finishes;
            // interrupting it while it waits in poll ends the loop at once through
            // InterruptedException.
            while (!Thread.interrupted()) {
                Runnable r = dequeue();
                if (r != null) {
                    try {
                        r.run();
                    } catch (Exception err) {
                        err.printStackTrace();
                    }
                }
            }
        } catch (InterruptedException e) {
        }
    }
}
