package t3.utils.mongodb.commanddispatcher;

/**
 * Specialized Runnable class that contains infrastructure for updating 
 * a UI. This Runnable is passed as the uiUpdater argument to 
 * CommandDispatcher.runCommand( ) or CommandDispatcher.prepareCommand( ).
 */

public abstract class UiUpdater implements Runnable {

    /**
     * If not the empty string this is an error message resulting from 
     * running the UpdateCommand. It is set before run( ) is called and 
     * thus can be checked inside run( ) to detect errors.
     */
    protected String errMsg;
    
    /**
     * A value that on completion is updated with the number of changed 
     * documents. Initially set to zero.
     */
    protected int numDocsChanged = 0;

    /**
     * Sets the error message for this UiUpdater.
     * @param errMsg The error message, empty if no error occurred.
     */
    public void setErrMsg( String errMsg ) {
        this.errMsg = errMsg;
    }

    /**
     * Set the number of changed documents for this UiUpdater.
     * @param numDocsChanged The number of changed documents.
     */
    public void setNumDocsChanged( int numDocsChanged ) {
        this.numDocsChanged = numDocsChanged;
    }

} // class UiUpdater
