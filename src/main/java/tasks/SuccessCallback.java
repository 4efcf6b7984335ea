package tasks;

import java.util.concurrent.Executor;

/**
 * Runs the handler on the executor with the task's result, when the task succeeded.
 */
public class SuccessCallback<T> implements PendingTask.Listener {

    public interface Handler<T> {
        void onSuccess(T result);
    }

    public final Executor executor;
    public final Handler<T> handler;

    public SuccessCallback(Executor executor, Handler<T> handler) {
        this.executor = executor;
        this.handler = handler;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onComplete(PendingTask<?> task) {
        if (task.error == null) {
            T result = (T) task.result;
            executor.execute(() -> handler.onSuccess(result));
        }
    }
}
