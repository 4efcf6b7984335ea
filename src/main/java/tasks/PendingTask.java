package tasks;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The outcome of a background call: a result or an error, once CallRunnable sets it. Each
 * listener is told once, by the first notifyListeners after both the outcome and the listener are
 * there.
 */
public class PendingTask<T> {

    public interface Listener {
        void onComplete(PendingTask<?> task);
    }

    public final List<Listener> listeners = Collections.synchronizedList(new ArrayList<>());
    public volatile T result;
    public volatile Exception error;
    private volatile boolean complete;

    public void setOutcome(T result, Exception error) {
        this.result = result;
        this.error = error;
        complete = true;
    }

    public void notifyListeners() {
        List<Listener> ready;
        synchronized (listeners) {
            if (!complete) {
                return;
            }
            ready = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (Listener listener : ready) {
            listener.onComplete(this);
        }
    }
}
