package t3.utils.gridfs;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * What a GridFS view offers its controller. The controller calls these methods on the UI thread,
 * except {@link #updateProgress(int)}, which it calls from its worker threads.
 */
public interface GridFsViewControllerCallbacks {
    /**
     * GridFsView keeps this display, so work can still be posted to it from worker threads after
     * the view is disposed.
     */
    Display getDisplay();

    Shell getShell();

    /**
     * True once the view's widgets are gone; calls that touch widgets only make sense while it is
     * false.
     */
    boolean isDisposed();

    /**
     * Shows the progress of the running operation. Called from a worker thread, so the view must
     * hand it to the UI thread itself.
     *
     * @param percent the progress, 0 to 100
     */
    void updateProgress(int percent);

    /**
     * The running operation has finished, successfully or not.
     */
    void operationDone();

    /**
     * Shows a page of files.
     */
    void showResult(GridFsResult result);

    /**
     * Reads the current page of files again.
     */
    void refreshView();

    /**
     * Drops a removed file from the shown files.
     */
    void removeFile(GridFsFile file);

    /**
     * Shows the shown files again after they were changed.
     */
    void updateView();

    /**
     * Shows the shown files again and selects the given one.
     *
     * @param select the file to select or null
     */
    void updateView(GridFsFile select);

    /**
     * Adds an uploaded file to the shown files.
     *
     * @param replaceExisting true if the shown files with the same name were replaced by it
     */
    void addFile(GridFsFile file, boolean replaceExisting);
}
