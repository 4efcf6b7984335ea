/*
 * Holds one shared MainThreadExecutor for posting work to the main looper.
 */
package tasks;

public final class MainExecutors {
    public static final MainThreadExecutor mainThread = new MainThreadExecutor();
}
