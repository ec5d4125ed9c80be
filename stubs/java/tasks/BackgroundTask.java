// Stand-in for the small background-task helper library the app used (an AsyncTask-style base
// class): the body runs on its own worker thread, the hooks and the published progress run on the
// UI thread through a main-Looper Handler. One instance serves one start.
package tasks;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

public abstract class BackgroundTask {
    private final Handler uiHandler;
    private boolean started = false;
    private volatile boolean stopped = false;
    private Thread worker;

    /**
     * True from execute() until the body has really returned, also after stop().
     */
    public volatile boolean running = false;

    protected BackgroundTask(Activity activity) {
        uiHandler = new Handler(activity != null ? activity.getMainLooper() : Looper.getMainLooper());
    }

    /** The work itself, on the worker thread. */
    protected abstract String runPlayback();

    /** On the UI thread, before the worker starts. */
    protected void beginPlayback() {
    }

    /** On the UI thread, after the body has ended without a stop. */
    protected void restoreButtons() {
    }

    /** Called by stop() on the thread that stops the task. */
    protected void cancelPlayback() {
    }

    /** On the UI thread, once for every publishUpdate, in the order published. */
    protected void handleProgress(Object[] values) {
    }

    /**
     * Starts the task: the before-hook runs here, then the body on a new thread, so an earlier
     * task that is still finishing its step does not hold this one back.
     */
    public void execute() {
        if (started) {
            throw new IllegalStateException("A BackgroundTask can be executed only once");
        }
        started = true;
        running = true;
        beginPlayback();
        worker = new Thread(new Runnable() {
            public void run() {
                try {
                    runPlayback();
                } finally {
                    // The after-hook is queued first, so whoever sees running false finds it queued.
                    uiHandler.post(new Runnable() {
                        public void run() {
                            if (!stopped) {
                                restoreButtons();
                            }
                        }
                    });
                    running = false;
                }
            }
        }, getClass().getSimpleName());
        worker.start();
    }

    /**
     * Asks the task to stop and runs the cancel hook. The body ends when it next checks its own
     * flag; running stays true until then. Returns false when the task was already stopped or had
     * finished.
     */
    public boolean stop(boolean mayInterrupt) {
        if (stopped || (started && !running)) {
            return false;
        }
        stopped = true;
        if (mayInterrupt && worker != null) {
            worker.interrupt();
        }
        cancelPlayback();
        return true;
    }

    /**
     * Hands the array to handleProgress on the UI thread and returns at once.
     */
    protected final void publishUpdate(final String[] values) {
        uiHandler.post(new Runnable() {
            public void run() {
                handleProgress(values);
            }
        });
    }
}
