package concurrent;

import executor.SerialExecutor;

import java.util.concurrent.Executor;

public interface TaskExecutor {
    /**
     * Runs a task on the serial background executor.
     */
    void executeOnDiskIO(Runnable runnable);

    /**
     * Returns the serial executor that runs background tasks one after another.
     */
    SerialExecutor getSerialExecutor();

    /**
     * Executor whose tasks run on the main thread.
     */
    Executor getMainThreadExecutor();
}
