/*
 * Runs work either on the main thread, through a Handler bound to the main Looper, or on a
 * caller-supplied background executor wrapped in a SerialExecutor. The main-thread Executor and
 * postToMainThread share that Handler, and executeOnDiskIO and getSerialExecutor use the same
 * SerialExecutor instance.
 */
package concurrent;

import android.os.Handler;
import android.os.Looper;

import executor.SerialExecutor;

import java.util.concurrent.Executor;

public class DefaultTaskExecutor implements
        TaskExecutor {
    private final Handler mMainHandler = new Handler(Looper.getMainLooper());
    private final SerialExecutor mDiskIOExecutor;
    /**
     * Adapts the Handler to the Executor interface; execute only posts, so the command runs later
     * even when called on the main thread.
     */
    private final Executor mMainThreadExecutor = new Executor() {
        @Override
        public void execute(Runnable command) {
            DefaultTaskExecutor.this.postToMainThread(command);
        }
    };

    /**
     * Creates a new DefaultTaskExecutor with a given backing Executor, which is used as the
     * backing disk IO thread pool.
     */
    public DefaultTaskExecutor(Executor diskIOExecutor) {
        mDiskIOExecutor = new SerialExecutor(diskIOExecutor);
    }

    @Override
    public Executor getMainThreadExecutor() {
        return mMainThreadExecutor;
    }

    @Override
    public void executeOnDiskIO(Runnable runnable) {
        mDiskIOExecutor.execute(runnable);
    }

    @Override
    public SerialExecutor getSerialExecutor() {
        return mDiskIOExecutor;
    }

    public void postToMainThread(Runnable runnable) {
        mMainHandler.post(runnable);
    }
}
