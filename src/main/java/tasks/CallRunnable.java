package tasks;

import java.util.concurrent.Callable;

/**
 * Runs the call and sets its result or error on the task.
 */
public class CallRunnable<T> implements Runnable {
    public final PendingTask<T> task;
    public final Callable<T> callable;

    public CallRunnable(PendingTask<T> task, Callable<T> callable) {
        this.task = task;
        this.callable = callable;
    }

    @Override
    public void run() {
        try {
            task.setOutcome(callable.call(), null);
        } catch (Exception e) {
            task.setOutcome(null, e);
        }
        task.notifyListeners();
    }
}
