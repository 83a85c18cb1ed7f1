// Stand-in for the streaming library's thread helper.
package unnamed;

import java.util.concurrent.Executor;
import java.util.concurrent.RejectedExecutionException;

public final class ThreadUtils {
    private ThreadUtils() {
    }

    public static void executeSafely(Executor executor, Runnable task) {
        try {
            executor.execute(task);
        } catch (RejectedExecutionException e) {
            AppLog.warn("Task rejected: " + e.getMessage());
        }
    }
}
