/*
 * Runs submitted tasks one at a time, in submission order, on the backing executor. Each task is
 * wrapped so that finishing it hands the next queued task over. mActive is null only when no task
 * is handed over or running.
 */
package executor;

import java.util.ArrayDeque;
import java.util.concurrent.Executor;

/**
 * Runs the tasks given to it one after another, in order, on a backing Executor.
 */
public class SerialExecutor implements Executor {
    private final ArrayDeque<Runnable> mTasks = new ArrayDeque<>();
    private final Executor mExecutor;
    private Runnable mActive;

    public SerialExecutor(Executor executor) {
        mExecutor = executor;
    }

    @Override
    public synchronized void execute(final Runnable command) {
        mTasks.offer(new Runnable() {
            @Override
            public void run() {
                try {
                    command.run();
                } finally {
                    // This sits in finally, so a task that throws still lets the queue move on.
                    scheduleNext();
                }
            }
        });
        if (mActive == null) {
            scheduleNext();
        }
    }

    private synchronized void scheduleNext() {
        if ((mActive = mTasks.poll()) != null) {
            mExecutor.execute(mActive);
        }
    }
}
