/*
 * Checks that a stream of text consists of complete JSON documents, without storing or inserting
 * them. Subclasses supply the text in chunks through readNextBuffer and release it in dispose.
 * validate runs a chunked parse loop that counts each parsed document, advances progressCount by
 * the characters consumed, and stops early when the interrupted flag is set. On failure it stores
 * a readable message in errorMsg and rethrows.
 */
package t3.utils.mongodb.importexport;

import com.google.common.base.CharMatcher;
import com.google.common.base.Strings;
import com.mongodb.BasicDBObject;

import java.util.concurrent.atomic.AtomicBoolean;

import org.pmw.tinylog.Logger;

import t3.utils.json.JsonParseException;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;

public abstract class JsonValidator
{
    private final JsonParserMongoDB jsonParser = new JsonParserMongoDB();

    /**
     * Characters consumed so far, updated after each parsed document.
     */
    public long progressCount = 0;
    public int getValidatedCount() {
        return validatedCount;
    }

    /**
     * Total expected size, filled in by subclasses; validate never reads it.
     */
    public long targetCount = 0;
    /**
     * Returns the next chunk, or an empty string when there is no more input.
     */
    protected abstract String readNextBuffer();

    private int validatedCount = 0;
    private String errorMsg = "";

    public boolean isInterrupted() {
        return interrupted.get();
    }

    /**
     * Replacing the flag lets a caller share its own cancellation flag, which validate both reads
     * and sets.
     */
    public void setInterrupted(AtomicBoolean interrupted) {
        this.interrupted = interrupted;
    }

    private AtomicBoolean interrupted = new AtomicBoolean(false);

    public String getErrorMsg() {
        return errorMsg;
    }
    /**
     * Releases whatever readNextBuffer reads from; validate never calls it.
     */
    public abstract boolean dispose();

    public void validate() throws JsonParseException {

        int bufferOffset = 0;
        String buffer = "";
        int prevParseExPos = -1;
        long overallOffset = 0;


        progressCount = 0;

        try {
            buffer = readNextBuffer();
            // Declared outside the outer loop, so it carries over between documents; a successful
            // parse clears it.
            JsonParseException lastParseException = null;

            for (;;) {
                BasicDBObject parsedDoc = null;
                int nextOffset;


                for (; bufferOffset < buffer.length();) {
                    // On cancellation parsedDoc stays null, so the outer loop ends and validate
                    // returns normally unless a failed parse attempt is still recorded.
                    if (Thread.currentThread().isInterrupted() || interrupted.get()) {
                        interrupted.set(true);
                        break;
                    }
                    parsedDoc = new BasicDBObject();
                    try {
                        nextOffset = jsonParser.parseNextDocument(buffer, parsedDoc, bufferOffset, true);
                        prevParseExPos = -1;
                        lastParseException = null;
                    } catch (JsonParseException ex) {
                        // A failure at the same position as the previous failure, after more text
                        // was appended, is final; any other failure is retried with a larger
                        // buffer.
                        if (ex.getErrPos() == prevParseExPos) {
                            throw ex;
                        }
                        else {
                            lastParseException = ex;
                            Logger.debug("let's try parsing one more time with a larger buffer");
                            nextOffset = -1;
                            prevParseExPos = ex.getErrPos();
                        }
                    }

                    if (nextOffset != -1) {
                        // The parsed text is dropped so that the buffer starts at the next
                        // document, while overallOffset keeps the absolute position.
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
                        parsedDoc = null;
                        String nextBuffer = readNextBuffer();
                        if (Strings.isNullOrEmpty(nextBuffer)) {
                            // Text left beyond separators is a document cut off by the end of the
                            // input, an error as well.
                            if (lastParseException == null && !CharMatcher.whitespace().or(CharMatcher.anyOf("[,]")).matchesAllOf(buffer.substring(bufferOffset))) {
                                lastParseException = new JsonParseException("Unexpected end of input", buffer.length(), 0, 0);
                            }
                            break; // done
                        }
                        buffer += nextBuffer;
                    }
                }
                if (parsedDoc == null) {
                    if (lastParseException != null) {
                        throw lastParseException;
                    }
                    break; // done
                }
                // Counted only after a complete document has been parsed.
                validatedCount++;
            }
            return;
        }
        catch (JsonParseException ex)
        {
            // The reported position is overallOffset plus the buffer-relative error position, and
            // the excerpt covers up to 10 characters on each side.
            errorMsg = new StringBuilder()
                    .append("JSON parse error at position ").append(overallOffset + ex.getErrPos()).append(":\n")
                    .append(ex.getMessage()).append(":\n\n")
                    .append(buffer.substring(Math.max(0, ex.getErrPos() - 10), Math.min(buffer.length(), ex.getErrPos() + 10)))
                    .append("\n\n")
                    .append("Only complete JSON documents can be parsed.\n")
                    .append("Did you maybe copy individual fields rather than only documents?")
                    .toString();
            Logger.debug("JsonValidator: validate finished");
            throw ex;
        }
        catch (Exception ex) {
            // Other failures are logged and rethrown with their message in errorMsg, so callers
            // report them as failed.
            errorMsg = "Couldn't import documents:\n" + ex.getMessage();
            Logger.error(ex, errorMsg);
            Logger.debug("JsonValidator: validate finished");
            throw ex;
        }
    }
}
