package t3.utils.mongodb.commanddispatcher;

import com.mongodb.MongoException;
import com.mongodb.MongoInterruptedException;
import com.mongodb.MongoSocketException;

import org.eclipse.swt.widgets.Display;
import org.pmw.tinylog.Logger;

import t3.utils.docsview.AsyncUiExecutor;

/**
 * A class that can dispatch an UpdateCommand which attempts command execution 
 * in a separate thread. Thus avoiding blocking the UI thread.
 * 
 * Even if the receiving UI object becomes defunct at some point in
 * time (because the user closes the respective window) uiUpdater.run() 
 * will still be executed.
 */

public class CommandDispatcher {

    /**
     * Runs the UpdateCommand in a separate thread. 
     * @param command The UpdateCommand to run.
     * @param asyncUiExecutor Optional AsyncUiExecutor. If null, a default
     *                        AsyncUiExecutor will be created that executes
     *                        Runnable in the UI thread which was active 
     *                        when calling this function.
     * @param uiUpdater Optional object for updating UI elements based on the
     *                  state of the UpdateCommand.
     * @return The launched thread. Mostly useful for running it in a 
     *         "sleep" loop, e.g. inside a modal dialog.
     */
    public static Thread runCommand( 
                            UpdateCommand command, 
                            AsyncUiExecutor asyncUiExecutor,
                            UiUpdater uiUpdater ) {
        // prepareCommand must run on the calling thread, not the new one: with a null executor it
        // captures Display.getCurrent() of the caller, which would be null on a fresh worker
        // thread.
        Runnable worker = prepareCommand( command, asyncUiExecutor, uiUpdater );
        Thread task = new Thread( worker );
        task.start( );
        return task;
    }

    /**
     * Creates a fully prepared Runnable worker that executes the UpdateCommand. 
     * Primarily intended for callers needing more fine-grained control 
     * over the thread the worker is run in. 
     * @param command The UpdateCommand to run.
     * @param asyncUiExecutor Optional AsyncUiExecutor. If null, a default
     *                        AsyncUiExecutor will be created that executes
     *                        Runnable in the UI thread which was active 
     *                        when calling this function.
     * @param uiUpdater Optional object for updating UI elements based on the
     *                  state of the UpdateCommand.
     * @return A Runnable worker.
     */
    public static Runnable prepareCommand( 
                            UpdateCommand command, 
                            AsyncUiExecutor asyncUiExecutor,
                            UiUpdater uiUpdater ) {
        
        AsyncUiExecutor fAsyncUiExecutor;
        if( asyncUiExecutor != null ) {
            fAsyncUiExecutor = asyncUiExecutor;
        } else {
            // Display.getCurrent() returns null off a UI thread, so a caller that passes no
            // executor must be on the UI thread, or the later asyncExec call throws a
            // NullPointerException inside the worker.
            Display display = Display.getCurrent( ); 
            Logger.debug( "Using default async executor" );
            // The Display is captured here, at preparation time, so results are posted back to the
            // thread that prepared the command, even though the worker runs elsewhere.
            fAsyncUiExecutor = new AsyncUiExecutor() {
                public void asyncExecOnUiThread( final Runnable runnable ) {
                    display.asyncExec( runnable );
                }
            };
        }
        
        Runnable worker = new Runnable( ) {
            @Override
            public void run( ) {
                // Stays empty when command.run() completes normally; UiUpdater treats an empty
                // errMsg as success.
                String errMsg = "";
                try {
                    command.run( );
                } catch( MongoSocketException ex ) {
                    errMsg = "Connection error:\n\n" + ( ex.getMessage( ) == null ? "" : ex.getMessage( ) );
                    Logger.error( errMsg );
                    Logger.error( ex.getMessage( ) );
                } catch( MongoInterruptedException ex ) {
                    errMsg = "Operation interrupted:\n\n" + ( ex.getMessage( ) == null ? "" : ex.getMessage( ) );
                    // An interruption is logged at info level rather than error, since it is
                    // reported as an interruption instead of a failure.
                    Logger.info( errMsg );
                    Logger.info( ex.getMessage( ) );
                } catch( MongoException ex ) {
                    errMsg = "Database error:\n\n" + ( ex.getMessage( ) == null ? "" : ex.getMessage( ) );
                    Logger.error( errMsg );
                } catch( IllegalStateException ex ) {
                    errMsg = "An unexpected error occurred:\n\n" + ( ex.getMessage( ) == null ? "" : ex.getMessage( ) );
                    Logger.error( errMsg );
                    Logger.error( ex );
                } catch( IllegalArgumentException ex ) {
                    errMsg = ( ex.getMessage( ) == null ? "" : 
                               ex.getMessage( ) == null ? "" : ex.getMessage( ) );
                    Logger.error( errMsg );
                } catch( Exception ex ) {
                    errMsg = "An error occurred:\n\n" + 
                             ( ex.getMessage( ) == null ? "" : ex.getMessage( ) );
                    Logger.error( errMsg );
                    Logger.error( ex );
                }
                
                // Update UI if an updater was provided:
                //
                if( uiUpdater != null ) {
                    uiUpdater.setErrMsg( errMsg );
                    // The count is read after run() returned or threw, so a partially completed
                    // command reports the documents it changed before failing.
                    uiUpdater.setNumDocsChanged( command.getNumDocsChanged() );
                    fAsyncUiExecutor.asyncExecOnUiThread( uiUpdater );
                }
            }
        };

        return worker;
    }

} // class CommandDispatcher
