package t3.utils.mongodb.importexport;

import com.mongodb.BasicDBObject;
import com.mongodb.MongoClient;

import java.io.BufferedWriter;
import java.io.IOException;
import java.io.StringWriter;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.dnd.Clipboard;
import org.eclipse.swt.dnd.TextTransfer;
import org.eclipse.swt.dnd.Transfer;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

import t3.utils.export.CsvOptions;
import t3.utils.mongodb.DocumentRetriever;

/**
 * Class for exporting Documents retrieved from a MongoDB collection into the 
 * clipboard.  
 * 
 * It subclasses DocumentExporterToCsvFile because it makes use of the same 
 * infrastructure - the difference is basically that the exporter doesn't 
 * write in the file directly but into an in-memory StringWriter which
 * is then copied to the clipboard. 
 */

public class DocumentExporterToCsvClipboard extends DocumentExporterToCsvFile {

    /**
     * A StringWriter that instead of writing to an file stores its content in
     * memory. 
     */
    protected StringWriter stringWriter;

    /**
     * The current Shell. Needed to access the Display and show error dialogs. 
     */
    protected final Shell shell;

    
    /**
     * Constructs a DocumentExporterToCsvClipboard instance. 
     * Everything like DocumentExporterToCsvFile except the value of targetFile,
     * which is the empty string instead of a file path.
     * @param mongoClient The MongoClient of the collection.
     * @param serverDescription Alias of the server the documents are 
     *                          exported from.
     * @param dbName The name of the database from which the documents 
     *                  will be selected.
     * @param collName The name of the collection from which the documents 
     *                    will be retrieved.
     * @param query  The query to apply for retrieving Documents. Can be 
     *                  null or empty, in which case every Document in the 
     *                  collection will be retrieved.
     * @param projection The projection to apply for retrieving documents. 
     *                   The parameter may be null to not use a projection.
     * @param sort The sort specification to use. Can be null.
     * @param skip The number of Documents to skip initially before 
     *                starting with result set. Nonpositive values result  
     *                in no Documents being skipped.
     * @param limit The maximum number of Documents to selected. 
     *                 Nonpositive values result in all Documents being 
     *                 selected.
     * @param callbacks Callbacks object to use for interacting with the 
     *                  caller and updating the UI.
     * @param csvOptions The CSV options to consider when writing data 
     *                   into the export.
     * @param shell the shell, required during the callback to run inside display.asyncExec( ) 
     */
    public DocumentExporterToCsvClipboard( 
            MongoClient mongoClient, 
            String serverDescription,
            String dbName,
            String collName,
            BasicDBObject query, 
            BasicDBObject projection, 
            BasicDBObject sort,
            int skip, 
            int limit,
            DocumentRetriever.Callbacks callbacks,
            CsvOptions csvOptions,
            Shell shell ) {
        // An empty target file name is passed, since openTargetFile below never touches the file
        // system.
        super( mongoClient,
               serverDescription, 
               dbName,
               collName, 
               query, projection, sort, skip, limit,
               callbacks,
               csvOptions,
               /* csvFile */ "" );
        this.shell = shell;
    }

    /**
     * Initializes infrastructure for writing into an in-memory buffer 
     * instead of a file. 
     * @param csvFormat The CSV format specification. 
     * @return Returns true if initialization succeeded, otherwise false. 
     */
    @Override
    protected boolean openTargetFile( CSVFormat csvFormat ) {
        // The following is done basically to re-use the infrastructure 
        // DocumentExporterToCsvFile - but run it "en memoire" rather
        // than in the file system.
        //
        stringWriter = new StringWriter();
        // The BufferedWriter is flushed in dispose before the buffer is read; without that,
        // buffered text would be missing from the clipboard.
        exportWriter = new BufferedWriter( stringWriter );

        try {
            csvPrinter = new CSVPrinter( exportWriter, csvFormat );
        } catch( IOException ex ) {
            // Unlike the file exporter, this failure is not reported through callbacks and
            // hasFinished is not set.
            return false;
        }

        return true;
    }

    /**
     * Cleanup after export finished. CsvWriter is closed here.
     * @param refErrMsg Reference to error message if disposal failed.
     * @return True on success, false if disposal failed.
     */
    @Override
    protected boolean dispose( String[] refErrMsg ) {
        // Note that this.exportWriter and this.csvPrinter refer to StringWriter and 
        // CSVPrinter respectively, NOT to files. If no exception occurs then the 
        // content that was collected in the String Writer is transferred to the 
        // clipboard.
        //
        try {
            // Flushes the buffer into stringWriter, so txt holds the full CSV.
            exportWriter.flush();
            
            // The text is taken before asyncExec, so the UI thread gets a finished string instead
            // of reading the live writer.
            final String txt = stringWriter.toString();
            final Display display = this.shell.getDisplay();
            // The clipboard must be accessed on the UI thread, and dispose runs on the export
            // thread, so the copy is queued there.
            display.asyncExec( new java.lang.Runnable ( ) {
                @Override
                public void run() {
                    Clipboard cb = null;
                    try {
                        cb = new Clipboard( display );
                        TextTransfer textTransfer = TextTransfer.getInstance(); 
                        cb.setContents( 
                            new Object[ ] { txt }, 
                            new Transfer[ ] { textTransfer } );
                    } catch( Exception ex ) {
                        MessageDialog.openError( 
                            shell, 
                            "Export Documents", 
                            "Couldn't export to clipboard:\n" +
                            ex.getMessage() );
                    } finally {
                        // A Clipboard holds native resources and is disposed once the contents
                        // have been set.
                        if( cb != null ) cb.dispose();
                    }
                }
            });
            
            // Close underlying stream:
            //
            csvPrinter.close();
        } catch( Exception ex ) {
            // Reached when flushing or closing fails; a clipboard failure on the UI thread is
            // reported by dialog instead, after this method has returned true.
            refErrMsg[0] =
                "Couldn't export to clipboard:\n" +
                ex.getMessage();
            return false;
        }
        
        return true;
    }

} // class DocumentExporterToCsvClipboard
