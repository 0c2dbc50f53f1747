package t3.utils.mongodb.commanddispatcher;

/**
 * An abstract class that needs to be subclassed for being run with the 
 * CommandDispatcher. The task to be run is contained in "run( )".  
 */

public abstract class UpdateCommand implements Runnable {

    /**
     * Number of changed documents for this UpdateCommand.
     */
    protected int numDocsChanged = 0;
    
    /**
     * Returns the number of changed documents resulting from
     * running this UpdateCommand. This method should only be called 
     * after this UpdateCommand has completed the run( ) method.
     * @return The number of changed documents.
     */
    public int getNumDocsChanged( ) {
        // Subclasses increment this during run(); it is not reset here, so a reused instance keeps
        // counting unless the subclass resets it.
        return numDocsChanged;
    }
    

} // class UpdateCommand
