package t3.utils.docsview;

import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;

/**
 * A bar that shows the progress of the running background task of a documents view and cancels it.
 */
public class BackgroundOperationController extends Composite {
    /**
     * The progress bar is refreshed five times a second.
     */
    private static final int POLL_MILLIS = 200;

    private final Label lblStatus;
    private final ProgressBar progressBar;
    private final Button btnCancel;
    private DocsViewContainer currentView;
    private DocsViewControllerWorker currentWorker;

    public BackgroundOperationController(Composite parent) {
        super(parent, SWT.NONE);
        setLayout(new GridLayout(3, false));
        lblStatus = new Label(this, SWT.NONE);
        lblStatus.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
        progressBar = new ProgressBar(this, SWT.HORIZONTAL);
        btnCancel = new Button(this, SWT.PUSH);
        btnCancel.setText("Cancel");
        btnCancel.setEnabled(false);
        btnCancel.addListener(SWT.Selection, e -> cancel());
    }

    /**
     * Shows the task's progress until it finishes. Runs on the UI thread.
     */
    public void monitor(DocsViewContainer view, DocsViewControllerWorker worker) {
        // A poll still pending for an earlier task sees these change and stops at its next tick.
        currentView = view;
        currentWorker = worker;
        lblStatus.setText("Running…");
        btnCancel.setEnabled(true);
        poll(view, worker);
    }

    private void poll(DocsViewContainer view, DocsViewControllerWorker worker) {
        // A task that another one replaced stops here, so that it does not end the other's monitoring.
        if (isDisposed() || view != currentView || worker != currentWorker) {
            return;
        }
        if (worker.hasFinished()) {
            // A cancelled task has already disabled the button, so its "Cancelled" status stays.
            if (btnCancel.isEnabled()) {
                lblStatus.setText("");
            }
            btnCancel.setEnabled(false);
            progressBar.setSelection(0);
            // Clearing the view keeps a later cancel() from cancelling a task that has ended.
            currentView = null;
            return;
        }
        // A worker that waits in its executor's queue may not know its progress yet.
        long target = worker.hasStarted() ? worker.getProgressTarget() : 0;
        // The bar's range is 0 to 100; multiplying before dividing keeps small ratios, e.g. 250 of
        // 1000 gives 25.
        progressBar.setSelection(target > 0 ? (int) (100 * worker.getProgressCount() / target) : 0);
        // Polling goes on only while the control lives, the task is still the current one and it
        // has not finished.
        getDisplay().timerExec(POLL_MILLIS, () -> poll(view, worker));
    }

    /**
     * Cancels the task of the monitored view.
     */
    public void cancel() {
        if (currentView != null && !currentView.isDisposed()) {
            currentView.cancelTask();
        }
        btnCancel.setEnabled(false);
        lblStatus.setText("Cancelled");
    }

    public String getStatus() {
        return lblStatus.getText();
    }
}
