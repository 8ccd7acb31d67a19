/*
 * Checks an AsyncTask and can also stop it.
 */
package tasks;

import android.os.AsyncTask;

public final class TaskUtils {

    private TaskUtils() { }

    /**
     * True when the task exists and is neither finished nor cancelled; with cancel set, such a
     * task is also cancelled (interrupting it).
     */
    public static boolean cancelTask(AsyncTask<?, ?, ?> task, boolean cancel) {
        // Computed before cancelling, so the result tells whether something was still running. A
        // null task gives false.
        boolean running = task != null && task.getStatus() != AsyncTask.Status.FINISHED && !task.isCancelled();
        if (running && cancel) {
            task.cancel(true);
        }
        return running;
    }
}
