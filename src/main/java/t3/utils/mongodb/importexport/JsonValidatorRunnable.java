/*
 * Runs JSON file validation as a worker that exposes the start, finish, cancel and progress
 * queries of DocsViewControllerWorker. run builds a JsonValidatorFromFile, passes it the finished
 * flag as its interruption flag, and validates. It then reports the outcome through the optional
 * callbacks as completed, aborted or failed, and records in validationFailed whether the run
 * counted as failed.
 */
package t3.utils.mongodb.importexport;

import java.util.concurrent.atomic.AtomicBoolean;

import org.pmw.tinylog.Logger;

import t3.utils.QueryResult;
import t3.utils.docsview.DocsViewControllerWorker;
import t3.utils.mongodb.DocumentRetriever;
import t3.utils.mongodb.QueryResultMongo;

public class JsonValidatorRunnable implements DocsViewControllerWorker, Runnable{
    private boolean started = false;
    /**
     * Atomic because cancel can set it while run is reading it.
     */
    private AtomicBoolean finished = new AtomicBoolean(false);
    private DocumentRetriever.Callbacks callbacks;
    private JsonValidator validator;
    private QueryResult result;
    /**
     * True after an aborted or failed run, and false after a completed one.
     */
    private boolean validationFailed = false;

    private String jsonFile = null;

    public JsonValidatorRunnable(String jsonFile) {
        this.jsonFile = jsonFile;
    }

    public boolean isValidationFailed() {
        return validationFailed;
    }

    public boolean hasStarted() {
        return started;
    }

    public boolean hasFinished() {
        return finished.get();
    }

    public void cancel() {
        finished.set(true);
    }

    /**
     * Reads from the validator created in run, so these are only meaningful once run has built it.
     */
    public long getProgressTarget() {
        return validator.targetCount;
    }

    public long getProgressCount() {
        return validator.progressCount;
    }

    @Override
    public void run() {
        try {

            Logger.debug("Json validation started: " + this);
            // Created with null arguments and used only to carry the total and processed counts to
            // the callbacks.
            result = new QueryResultMongo(null, null, null);

            validator = new JsonValidatorFromFile(jsonFile);

            // The finished flag is shared with the validator, so cancel(), even before run(), also
            // stops the parse loop.
            validator.setInterrupted(finished);
            started = true;
            // The total is the file size in bytes.
            result.setTotalCount(getProgressTarget());

            validator.validate();
            // The count is set before the callbacks, which read it.
            result.setDocsProcessed(validator.getValidatedCount());

            // finished is only true here if cancel() was called before or while validating, so this
            // counts as an aborted run.
            if (finished.get()) {
                if (callbacks != null) {
                    callbacks.queryAborted(result);
                }
                validationFailed = true;
            } else {
                if (callbacks != null) {
                    callbacks.queryCompleted(result);

                }
                validationFailed = false;
            }
        } catch (Exception ex){
            if (callbacks != null) {
                if (validator != null) {
                    // validate sets errorMsg before it rethrows. If the validator was never built,
                    // for example because the file is missing, the exception's own message is used
                    // instead.
                    callbacks.queryFailed(result, validator.getErrorMsg(), false);
                } else {
                    callbacks.queryFailed(result, ex.getMessage(), false);
                }
            } 
            validationFailed = true;
            
        } finally {
            if (validator != null) {
                validator.dispose();
            }
            started = false;
            // Marks the run as finished on every path, so hasFinished is true after a normal
            // completion as well.
            finished.set(true);
            Logger.debug("Json validation terminated with " + !validationFailed + " : " + this);
        }
    }

    public void setCallbacks(DocumentRetriever.Callbacks callbacks) {
        this.callbacks = callbacks;
    }
}
