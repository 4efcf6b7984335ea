package tasks;

import java.util.concurrent.Executor;

/**
 * Runs the handler on the executor with the task's error, when the task failed.
 */
public class FailureCallback implements PendingTask.Listener {

    public interface Handler {
        void onFailure(Exception error);
    }

    public final Executor executor;
    public final Handler handler;

    public FailureCallback(Executor executor, Handler handler) {
        this.executor = executor;
        this.handler = handler;
    }

    @Override
    public void onComplete(PendingTask<?> task) {
        Exception error = task.error;
        if (error != null) {
            executor.execute(() -> handler.onFailure(error));
        }
    }
}
