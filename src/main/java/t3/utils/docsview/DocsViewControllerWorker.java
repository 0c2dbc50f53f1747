package t3.utils.docsview;

/**
 * A background task of a documents view, which can be cancelled and reports its progress.
 */
public interface DocsViewControllerWorker {
    boolean hasStarted();

    boolean hasFinished();

    void cancel();

    /**
     * Progress is getProgressCount out of getProgressTarget.
     */
    long getProgressTarget();

    long getProgressCount();
}
