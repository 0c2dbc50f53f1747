package t3.utils.docsview;

/**
 * Runs code on the UI thread.
 */
public interface AsyncUiExecutor
{
    /**
     * Run the runnable later on the UI thread; returns at once.
     */
    void asyncExecOnUiThread(Runnable runnable);
}
