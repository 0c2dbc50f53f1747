/*
 * Runs a JSON import. A subclass supplies the text in chunks through init and readNextBuffer,
 * documents are parsed one after another with JsonParserMongoDB, and each parsed document is
 * inserted through the inherited apply. A document that fails to parse is retried after the next
 * chunk is appended, so a document cut by a chunk boundary still parses. The outcome goes to the
 * callbacks as completed, aborted after cancellation, or failed with a message, and once the input
 * stage is reached dispose runs on every exit.
 */
package t3.utils.mongodb.importexport;

import com.google.common.base.CharMatcher;
import com.google.common.base.Strings;
import com.mongodb.BasicDBObject;

import org.pmw.tinylog.Logger;

import t3.utils.connman.Connection;
import t3.utils.document.Document;
import t3.utils.export.DocumentInsertionMode;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.DocumentRetriever;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;

public abstract class DocumentImporterJson extends DocumentExporterToCollection
{
    protected final JsonParserMongoDB jsonParser = new JsonParserMongoDB();

    /**
     * When true, each inserted document that apply did not skip is also converted and added to the
     * result set.
     */
    protected boolean isConvertImportedDBObject = true;

    public DocumentImporterJson(
            Connection connection,
            String targetDbName, String targetCollName,
            DocumentInsertionMode documentInsertionMode,
            DocumentRetriever.Callbacks callbacks)
    {
        // run is fully overridden and never reads a source, so the source-side arguments are null,
        // empty or 0 and only the target settings matter.
        super(null, "", "", "", null, null, null, 0, 0,
                connection, targetDbName, targetCollName,
                false,
                documentInsertionMode, callbacks, null);
    }

    /**
     * Runs once before the first readNextBuffer, and the progressTarget it sets is passed to the
     * result right after.
     */
    protected abstract void init()
            throws Exception;
    /**
     * Returns the next chunk of input, or an empty string once the input is exhausted.
     */
    protected abstract String readNextBuffer()
            throws Exception;


    @Override
    public void run()
    {
        boolean interrupted = false;
        String refErrMsg[] = new String[1];
        // Position in the whole input of the first character of buffer, used both for progress and
        // for absolute error positions.
        long overallOffset = 0;
        String buffer = "";

        hasStarted = true;
        hasFinished = false;
        progressCount = 0;

        // When the target can't be reached, nothing is read and dispose is not called, because
        // this return comes before the try.
        if (!connectToTarget()) {
            Logger.debug("DocumentImporterJson: run finished");
            hasFinished = true;
            return;
        }
        Logger.debug("Json import started: " + this);
        try {
            init();

            result.setTotalCount(progressTarget);

            int bufferOffset = 0;
            buffer = readNextBuffer();
            int prevParseExPos = -1;

            // This check comes after init and the first read, so the input is already open when it
            // throws, and the finally block closes it.
            if (Strings.isNullOrEmpty(targetCollName)) {
                throw new IllegalArgumentException("Empty target collection name");
            }

            for (;;) {
                BasicDBObject parsedDoc = null;
                int nextOffset;
                JsonParseException lastException = null;

                // Each pass of this inner loop yields at most one document: it breaks after a
                // successful parse, or leaves parsedDoc null at the end of input or on
                // cancellation.
                for (; bufferOffset < buffer.length();) {
                    if (Thread.currentThread().isInterrupted() || hasFinished) {
                        interrupted = true;
                        break;
                    }
                    parsedDoc = new BasicDBObject();
                    try {
                        nextOffset = jsonParser.parseNextDocument(buffer, parsedDoc, bufferOffset, true);
                        prevParseExPos = -1;
                        lastException = null;
                    } catch (JsonParseException ex) {
                        // A second failure at the same position after more text was appended means
                        // the error is real and not a cut-off document. For example, a document
                        // starting at 65500 in a 65536-character chunk fails near 65536, and once
                        // the next chunk is appended the retry parses it; bad syntax at 120 fails
                        // at 120 again and is thrown.
                        if (ex.getErrPos() == prevParseExPos) {
                            throw ex;
                        }
                        else {
                            Logger.debug("let's try parsing one more time with a larger buffer");
                            nextOffset = -1;
                            prevParseExPos = ex.getErrPos();
                            lastException = ex;
                        }
                    }

                    if (nextOffset != -1) {
                        // A document that ends exactly at the end of the buffer uses up the chunk,
                        // so the next chunk is read. Otherwise the parsed prefix is cut off so the
                        // buffer always starts at unparsed text; nextOffset 300 in a
                        // 1000-character buffer leaves 700 characters and adds 300 to
                        // overallOffset.
                        if (nextOffset >= buffer.length()) {
                            overallOffset += buffer.length();
                            buffer = readNextBuffer();
                        }
                        else {
                            overallOffset += nextOffset;
                            buffer = buffer.substring(nextOffset, buffer.length());
                        }
                        bufferOffset = 0;
                        progressCount = overallOffset;
                        break;
                    }
                    else {
                        // No document has been parsed yet, so the next chunk is appended and the
                        // parse is retried from the same bufferOffset.
                        parsedDoc = null;
                        String nextBuffer = readNextBuffer();
                        if (Strings.isNullOrEmpty(nextBuffer)) {
                            // Text left beyond separators is a document cut off by the end of the
                            // input, an error as well.
                            if (lastException == null && !CharMatcher.whitespace().or(CharMatcher.anyOf("[,]")).matchesAllOf(buffer.substring(bufferOffset))) {
                                lastException = new JsonParseException("Unexpected end of input", buffer.length(), 0, 0);
                            }
                            break; // done
                        }
                        buffer += nextBuffer;
                    }
                }
                // parsedDoc is null only after the end of input or after cancellation, and a
                // recorded parse failure is thrown at this point.
                if (parsedDoc == null) {
                    if (lastException != null) {
                        throw lastException;
                    }
                    break; // done
                }
                // apply may skip a document instead of inserting it, and the change in the skip
                // count shows whether this document was kept for the result set.
                int nSkipped = result.getDocumentsSkipped();
                if (!apply(null, parsedDoc, refErrMsg)) {
                    // A write that the cancel's interrupt cut short ends the import as cancelled.
                    if (hasFinished) {
                        interrupted = true;
                        break;
                    }
                    callbacks.queryFailed(result, refErrMsg[0], false);
                    Logger.debug("DocumentImporterJson run finished: " + this);
                    return;
                }
                if (result.getDocumentsSkipped() == nSkipped && isConvertImportedDBObject)
                {
                    Document document = MongoConverter.convertToDocument(parsedDoc, "");
                    result.addDocument(document);
                }
                result.documentProcessed();
            }
        }
        catch (JsonParseException ex)
        {
            // The position is absolute: with 1200 characters already consumed and an error at 15
            // in the buffer, 1215 is reported. The excerpt spans up to 10 characters on each side
            // of the error, clamped to the buffer.
            String errMsg = new StringBuilder()
                    .append("JSON parse error at position ").append(overallOffset + ex.getErrPos()).append(":\n")
                    .append(ex.getMessage()).append(":\n\n")
                    .append(buffer.substring(Math.max(0, ex.getErrPos() - 10), Math.min(buffer.length(), ex.getErrPos() + 10)))
                    .append("\n\n")
                    .append("Only complete JSON documents can be parsed.\n")
                    .append("Did you maybe copy individual fields rather than only documents?")
                    .toString();
            callbacks.queryFailed(result, errMsg, false);
            Logger.debug("DocumentImporterJson run finished: " + this);
            return;
        }
        catch (Exception ex) {
            String errMsg = "Couldn't import documents:\n" + ex.getMessage();
            callbacks.queryFailed(result, errMsg, false);
            Logger.debug("DocumentImporterJson run finished: " + this);
            return;
        } finally {
            // Runs on every path, including the early return after a failed apply, and closes
            // the input.
            hasFinished = true;
            dispose(refErrMsg);
        }
        // This is checked after the finally block, so an aborted import has already been disposed.
        if (interrupted) {
            callbacks.queryAborted(result);
            Logger.debug("DocumentImporterJson run finished: " + this);
            return;
        }
        callbacks.queryCompleted(result);
        Logger.debug("DocumentImporterJson run finished: " + this);
    }

    @Override
    protected boolean dispose(String[] refErrMsg)
    {
        // By default there is nothing to release; subclasses that hold open input override this.
        return true;
    }
}
