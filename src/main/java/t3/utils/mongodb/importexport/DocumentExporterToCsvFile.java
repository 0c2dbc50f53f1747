package t3.utils.mongodb.importexport;

import com.mongodb.BasicDBObject;
import com.mongodb.DBObject;
import com.mongodb.MongoClient;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.LinkedHashSet;
import java.util.Set;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVPrinter;

import t3.utils.document.Document;
import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.export.CsvOptions;
import t3.utils.mongodb.DocumentRetriever;

/**
 * Class for exporting Documents retrieved from a MongoDB collection into 
 * an CSV file.  
 * 
 * The exporter makes use of abstract class DocumentRetriever which 
 * takes care of the actual retrieval of the documents.
 */

public class DocumentExporterToCsvFile extends DocumentRetriever {
    
    /**
     * The CSV option for formatting the export. 
     */
    protected final CsvOptions csvOptions;

    /**
     * Documents are always exported to the same file. 
     */
    protected final String targetFile;

    /**
     * Writes CSV into exportFile. This will be null if exportFile could not be 
     * opened. 
     * Note: exportWriter can be set in openTargetFile() to other objects
     * than a file writer, e.g. if export to Clipboard is required.
     */
    protected BufferedWriter exportWriter = null;

    /**
     * The CSV file writer for writing the Documents. 
     */
    protected CSVPrinter csvPrinter = null;

    /**
     * The names of the fields (pathnames) that contain embedded Documents.
     * Typically this is the empty set.
     */
    protected Set<String> embeddedDocFields = new LinkedHashSet<>( );


    /**
     * Constructs a DocumentExporterToCsvFile instance. 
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
     *                   into the export file.
     * @param csvFile The file into which the exported CSV will be written
     */
    public DocumentExporterToCsvFile( 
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
            String csvFile ) {
        super( mongoClient,
               serverDescription, 
               dbName,
               collName, 
               query, projection, sort, skip, limit,
               /* countFrom */ 0,
               callbacks );
        
        // Do not generate a result set (not needed):
        //
        isGenerateResultSet = false; 
        
        // The path is opened in openTargetFile, which overwrites any existing file.
        this.targetFile = csvFile;
        this.csvOptions = csvOptions;
    }

    /**
     * Opens target file and initializes infrastructure for writing into the 
     * file. This will overwrite any existing file.
     * This is a separate method so that subclasses can write elsewhere.
     * @param csvFormat The CSV format specification. 
     * @return Returns true if opening target file succeeded. Otherwise the 
     *         failure has been reported via callbacks and false is returned. 
     */
    protected boolean openTargetFile( CSVFormat csvFormat ) {

        try {
            exportWriter = 
                new BufferedWriter( 
                        new OutputStreamWriter( 
                                new FileOutputStream( targetFile ), "UTF-8" ) );
        } catch( IOException ex ) {
            
            String errMsg = 
                "[" + dbName + "." + collName + 
                "@" + serverDescription + "] : \n" +
                "Couldn't open target file '" + 
                targetFile + "'";
            callbacks.queryFailed( result, errMsg, /* connectionError */ false );
            // Marks the run as finished because super.run() is never called on this path.
            hasFinished = true;
            return false;
        }
         
        try {
            csvPrinter = new CSVPrinter( exportWriter, csvFormat );
            return true;
        } catch( IOException ex ) {
            String errMsg = 
                "[" + dbName + "." + collName + 
                "@" + serverDescription + "] : \n" +
                "Couldn't write CSV header into target file '" + 
                targetFile + "'";
            // Try at least to close output stream:
            try {
                // The stream is closed here because dispose is not run when opening fails.
                exportWriter.close();
            } catch( IOException io ) {
                // ignored
            }
            callbacks.queryFailed( result, errMsg, /* connectionError */ false );
            hasFinished = true;
            return false;
        }
    }
    
    /**
     * Creates a CSVFormat object for writing into export file. 
     * @return The CSVFormat object or EXCEL if no CSVFormat could 
     *         be generated.
     */
    protected CSVFormat buildCsvFormat( ) {
        
        CSVFormat csvFormat = CSVFormat.EXCEL;
        try {
            // Each setting is applied in turn; if a later one throws, the earlier settings are
            // kept and the rest ignored.
            csvFormat = csvFormat.withRecordSeparator( '\n' );
            csvFormat = csvFormat.withDelimiter( csvOptions.delimiter );
            csvFormat = csvFormat.withQuote( csvOptions.encapsulator );
            if( csvOptions.isAddColHeaders ) {
                // The header row is written when the CSVPrinter is created, so header order
                // follows selectedFields, the same order as the values.
                csvFormat = csvFormat.withHeader( getHeaders( ) );
            }
        } catch( Exception ex ) {
            // Ignored: the format built so far is used
        }
        
        return csvFormat;
    }

    /**
     * Export Documents into target file. 
     * Will retrieve documents by calling implementation of super. 
     *
     */
    @Override
    public void run( ) {
        
        // Builds CSV format used for export - if any of the CSV
        // constraints cause an exception then the format built so 
        // far is used
        //
        CSVFormat csvFormat = buildCsvFormat( );

        // Open file for export - initialize infrastructure
        // for writing into the export file:
        //
        if( !openTargetFile( csvFormat ) ) return;

        isDetermineCollectionCount = true;
        
        super.run( );
    }

    /**
     * Writes document content into target file.
     * @param document The Document to export into target file.
     * @param rawDbObj The Document's raw MongoDB object.
     * @param refErrMsg A String array reference to store an error message
     *                  in if the such occurred.
     * @return True if successful, otherwise an error message has been stored
     */
    @Override
    protected boolean apply( 
            Document document, DBObject rawDbObj, String[] refErrMsg ) {

        return writeOutDocument( document, refErrMsg );
    }

    /**
     * Helper for generating an array containing all columns names. 
     * To retain ordering the values are taken from csvOptions.selectedFields.
     * @return The array with the header names.
     */
    protected String[] getHeaders( ) {
        String[] headers = new String[ csvOptions.selectedFields.size() ];
        csvOptions.selectedFields.toArray( headers );
        return headers;
    }
    
    /**
     * Writes content of document into exportFile. 
     * @param document The Document to write into the CSV file.
     * @param refErrMsg A String array reference to store an error message
     *                  in if the such occurred.
     * @return Returns true if document written successfully. If not, 
     *         an error message has been stored in refErrMsg.
     */
    protected boolean writeOutDocument( Document document, String[ ] refErrMsg ) {

        try {
            
            // Write selected fields into CSV, apply CSV options where necessary 
            // - nested Documents will be added as they are while noting them 
            // for a warning about embedded documents rather than throwing 
            // an exception:
            //
            Object[] values = new Object[ csvOptions.selectedFields.size() ];
            for( int i = 0; i < csvOptions.selectedFields.size(); i++ ) {
                String fieldName = csvOptions.selectedFields.get( i );
                Field field = document.getFieldWithPathName( fieldName );
                if( field == null ) {
                    // A field missing from the document becomes an empty cell, unlike an explicit
                    // null, which becomes "null" unless isLeaveNullEmpty is set.
                    values[i] = null;
                } else {
                    if( field.getValue() == null ) {
                        if( csvOptions.isLeaveNullEmpty ) {
                            values[i] = null;
                        } else {
                            values[i] = "null";
                        }
                    } else {
                        if( csvOptions.isEscapeControlChars && 
                            ( field.getType() == FieldType.STRING || 
                              field.getType() == FieldType.SYMBOL ) ) {
                            values[i] = mongoConverter.convertToDisplayString( field );
                        } else {
                            values[i] = mongoConverter.copyValue( field );
                        }
                    }
                    // Embedded values are still written; they are only remembered so completed()
                    // can add a warning.
                    if( field.getType() == FieldType.OBJECT ||
                        field.getType() == FieldType.ARRAY  ||
                        field.getType() == FieldType.DOCUMENT ||
                        field.getType() == FieldType.CODE_WITH_SCOPE ) {
                        embeddedDocFields.add( fieldName );
                    }
                }
            }

            csvPrinter.printRecord( values );
            
            return true;
            
        } catch( IOException ex ) {
            refErrMsg[ 0 ] = 
                "[" + dbName + "." + collName + 
                "@" + serverDescription + "] : \n" +
                "Couldn't write to export file " + targetFile;
            return false;
        }
    }

    /**
     * Cleanup after export finished. CsvWriter is closed here.
     * @param refErrMsg Reference to error message if disposal failed.
     * @return True on success, false if disposal failed.
     */
    @Override
    protected boolean dispose( String[] refErrMsg ) {
        
        boolean retVal = true;
        
        try {
            if( csvPrinter != null ) {
                // Closing the printer also closes exportWriter, so the second close below is
                // skipped on success.
                csvPrinter.close(); // closes also underlying outputstream!
                return true;
            }
        } catch( IOException ex ) {
            refErrMsg[0] =
                "[" + dbName + "." + collName + 
                "@" + serverDescription + "] : \n" +
                "Couldn't properly close CSV writer for export file "+targetFile;
            retVal = false;
        }
        
        try {
            // Reached only when there is no printer or closing it failed; the second error message
            // then replaces the first.
            if( exportWriter != null ) { // no printer or closing it failed
                exportWriter.close();
            }
        } catch( IOException ex ) {
            refErrMsg[0] =
                "[" + dbName + "." + collName + 
                "@" + serverDescription + "] : \n" +
                "Couldn't properly close export file "+targetFile;
            retVal = false;
        }
        
        return retVal;
    }

    /**
     * Called after reaching the end of the result set. Adds a warning 
     * to the result if fields with embedded documents were exported.
     */
    @Override
    protected void completed( )  {
        
        // Generate warning if documents with embedded documents found:
        //
        if( embeddedDocFields.size() > 0 ) {
            StringBuilder warning = new StringBuilder( );
            warning.append( "The CSV output contains JSON text because the following fields\n" );
            warning.append( "were found to contain embedded documents:\n\n" );
            // Joins the field names with ", ", e.g. "a, b.c" for two fields, in the order first
            // seen.
            boolean isFirst = true;
            for( String field : embeddedDocFields ) {
                if( !isFirst ) {
                    warning.append( ", " );
                } else {
                    isFirst = false;
                }
                warning.append( field );
            }
            result.setWarning( warning.toString() );
            
        }
        
        // Called last so the warning is already on the result when the base completion runs.
        super.completed( );
     }

} // class DocumentExporterToCsvFile
