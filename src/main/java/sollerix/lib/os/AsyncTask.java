/*
 * Runs doInBackground on a new single-thread executor for each execute call. It then posts
 * onPostExecute with the stored result to the main looper. publishProgress posts onProgressUpdate
 * to the main looper as well. cancel tries to cancel the pending future and then calls
 * onCancelled(result), which by default forwards to onCancelled().
 */
package sollerix.lib.os;

import android.os.Looper;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

public abstract class AsyncTask<Params, Progress, Result> {
    private final android.os.Handler progressHandler = new android.os.Handler(Looper.getMainLooper());
    private ExecutorService executor;
    private Future<?> future;
    private Params[] params;
    private Result result;
    private boolean isCanceled;

    protected abstract Result doInBackground(Params[] params);

    protected void onProgressUpdate(Progress[] values) {
    }

    protected void onPostExecute(Result result) {
    }

    protected void onPreExecute() {
    }

    protected void onCancelled() {
    }

    @SuppressWarnings("unused")
    public boolean isCancelled() {
        return isCanceled;
    }

    @SuppressWarnings("unused")
    @SafeVarargs
    public final void execute(Params... params) {
        // Params are kept in a field because run reads them later, on the executor thread.
        this.params = params;
        executor = Executors.newSingleThreadExecutor();
        future = executor.submit(new Runnable() {
            @Override
            public void run() {
                AsyncTask.this.run();
            }
        });
    }

    @SuppressWarnings("unused")
    @SafeVarargs
    protected final void publishProgress(final Progress... values) {
        progressHandler.post(new Runnable() {
            @Override
            public void run() {
                onProgressUpdate(values);
            }
        });
    }

    private void run() {
        result = doInBackground(params);
        // The future is cleared once background work ends, so a later cancel finds no future and
        // returns false.
        future = null;
        executor.shutdown();
        executor = null;
        new android.os.Handler(Looper.getMainLooper())
                .post(new Runnable() {
                    @Override
                    public void run() {
                        onPostExecute(result);
                    }
                });
    }

    protected void onCancelled(Result result) {
        onCancelled();
    }

    @SuppressWarnings("unused")
    public final boolean cancel(boolean mayInterruptIfRunning) {
        // Reset on every call, so it stays false when there is no future or when future.cancel
        // throws.
        isCanceled = false;
        if (future != null)
            try {
                isCanceled = future.cancel(mayInterruptIfRunning);
            } catch (Exception ignored) {
            }
        // Runs on the caller's thread, and result is null if background work has not finished yet.
        onCancelled(result);
        return isCanceled;
    }
}
