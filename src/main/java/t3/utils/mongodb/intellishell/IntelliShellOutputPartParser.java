/*
 * Turns the text of one shell reply into an ordered list of result parts. Each line starting with
 * "{" or "[" is tried as the start of a JSON document or array. The block grows to each later line
 * whose trimmed end closes it, until a parse succeeds. Lines that never parse are kept as text.
 * Runs of adjacent documents become one document collection, each array becomes its own part, and
 * runs of text lines become one text part, all flagged as possibly having changed the connection.
 */
package t3.utils.mongodb.intellishell;

import com.google.common.base.Joiner;
import com.google.common.base.Splitter;
import com.google.common.collect.Lists;
import com.mongodb.DBObject;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import t3.dataman.gui.megashell.ShellOutput;
import t3.utils.StringHelpers;
import t3.utils.document.ArrayField;
import t3.utils.document.Document;
import t3.utils.json.JsonParseException;
import t3.utils.mongodb.MongoConverter;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;

public class IntelliShellOutputPartParser {
    /**
     * Example, if each block parses: the lines {"a": 1}, {, "b": 2, }, hello, [1, 2] give a
     * two-document collection (the one-line document, then lines two to four joined), a text part
     * "hello", then one array part. A block opener must sit in column one; an indented brace is
     * read as text.
     */
    public static List<IntelliShellOutputPart> parse(ShellOutput responseShellOutput, IntelliShellCommand requestCommand) {
        // Lines may have spaces and tabs at the end
        // However I'm pretty strict: a {} block must start and end at specific places if you want to get any separate
        // parts back from these. (No leading spaces/tabs.)

        if (responseShellOutput.getText() == null) {
            // Null text is not split; the caller gets a single text part that holds null.
            return Lists.newArrayList(new IntelliShellProcessText(responseShellOutput.getText(), requestCommand, responseShellOutput));
        }
        JsonParserMongoDB jsonParser = new JsonParserMongoDB();

        Joiner joiner = Joiner.on('\n');


        List<IntelliShellOutputPart> result = new ArrayList<>();
        // After each pass, only the collection matching the current line's kind can be non-empty,
        // because a change of kind flushes the previous one; this keeps parts in line order.
        List<Document> currDocumentCollection = new ArrayList<>();
        List<ArrayField> currArrayCollection = new ArrayList<>();
        List<String> currTextCollection = new ArrayList<>();

        // Kinds of the previous line; all start false, so the first line flushes nothing.
        boolean prevMatchedDoc = false;
        boolean prevMatchedArray = false;
        boolean prevMatchedText = false;

        // Lines keep their trailing spaces and tabs; only the closing check trims them, the
        // opening check does not.
        List<String> lines = Splitter.onPattern("\r?\n").splitToList(responseShellOutput.getText());
        for (int startLineIdx = 0; startLineIdx < lines.size(); startLineIdx++) {
            String startLine = lines.get(startLineIdx);
            boolean matchedDoc = false;
            boolean matchedArray = false;

            // detect document
            if (startLine.startsWith("{")) {
                // maybe we're starting to read a document here..
                for (int endLineIdx = startLineIdx; endLineIdx < lines.size(); endLineIdx++) {
                    String endLine = lines.get(endLineIdx);
                    String trimmedEndLine = StringHelpers.trimRight(endLine);
                    // Candidate ends are tried from the start line on and the first span that
                    // parses wins. A span that fails to parse just moves on to the next closing
                    // line, so an inner closing line does not cut a larger document short.
                    if (trimmedEndLine.endsWith("}")) {
                        String docText = joiner.join(lines.subList(startLineIdx, endLineIdx + 1));
                        DBObject doc = null;
                        try {
                            doc = jsonParser.parse(docText);
                        } catch (JsonParseException ignored) {
                            // ignore
                        }
                        if (doc != null) {
                            // we *did* manage to make a JSON out of it
                            Document d = MongoConverter.convertToDocument(doc, "");
                            currDocumentCollection.add(d);
                            matchedDoc = true;
                            // Jump to the block's last line; the loop's increment then resumes
                            // after it.
                            startLineIdx = endLineIdx;
                            break;
                        }
                    }
                }
            } else if (startLine.startsWith("[")) {
                // we are now starting to read.. an array!
                for (int endLineIdx = startLineIdx; endLineIdx < lines.size(); endLineIdx++) {
                    String endLine = lines.get(endLineIdx);
                    String trimmedEndLine = StringHelpers.trimRight(endLine);
                    if (trimmedEndLine.endsWith("]")) {
                        String arrayText = joiner.join(lines.subList(startLineIdx, endLineIdx + 1));
                        // The array is wrapped under a "result" key because the parser returns a
                        // document: for [1, 2] it parses {result:[1, 2]}, and the field is then
                        // taken back out of the converted document.
                        String docText = "{result:" + arrayText + "}";
                        DBObject doc = null;
                        try {
                            doc = jsonParser.parse(docText);
                        } catch (JsonParseException ignored) {
                            // ignore
                        }
                        if (doc != null) {
                            // we *did* manage to make a JSON out of it
                            Document d = MongoConverter.convertToDocument(doc, "");
                            ArrayField resultField = (ArrayField) d.getField("result");
                            // correct the name which is currently "result" but must become ""
                            resultField.setName("");
                            currArrayCollection.add(resultField);
                            matchedArray = true;
                            startLineIdx = endLineIdx;
                            break;
                        }
                    }
                }
            }

            // A line that opens a block that never parses falls through as text, and the lines
            // after it are then examined one by one, so a later line may still start a document.
            boolean matchedText = !(matchedDoc || matchedArray);
            if (matchedText) {
                currTextCollection.add(startLine);
            }

            if (prevMatchedDoc && !matchedDoc) {
                // document collection is complete
                if (!currDocumentCollection.isEmpty()) {
                    // Documents share one part only when their lines are adjacent; a fresh list is
                    // started so the emitted part keeps its own.
                    result.add(new IntelliShellStaticDocumentCollection(currDocumentCollection, requestCommand, true, responseShellOutput));
                    currDocumentCollection = new ArrayList<>();
                }
            }

            if (prevMatchedArray && !matchedArray) {
                // array collection is complete
                if (!currArrayCollection.isEmpty()) {
                    // Unlike documents, each array becomes a separate part, in the order the
                    // arrays appeared.
                    result.addAll(currArrayCollection.stream().map(arrayField ->
                            new IntelliShellStaticArrayField(arrayField, requestCommand, true, responseShellOutput)
                    ).collect(Collectors.toList()));
                    currArrayCollection = new ArrayList<>();
                }
            }

            if (prevMatchedText && !matchedText) {
                if (!currTextCollection.isEmpty()) {
                    result.add(new IntelliShellProcessText(StringHelpers.toText(currTextCollection), requestCommand, responseShellOutput));
                    currTextCollection = new ArrayList<>();
                }
            }

            prevMatchedDoc = matchedDoc;
            prevMatchedArray = matchedArray;
            prevMatchedText = matchedText;
        }

        // At most one of these three collections is non-empty here, so the fixed flush order
        // cannot reorder parts.
        if (!currDocumentCollection.isEmpty()) {
            result.add(new IntelliShellStaticDocumentCollection(currDocumentCollection, requestCommand, true, responseShellOutput));
        }
        if (!currArrayCollection.isEmpty()) {
            result.addAll(currArrayCollection.stream().map(arrayField ->
                    new IntelliShellStaticArrayField(arrayField, requestCommand, true, responseShellOutput)
            ).collect(Collectors.toList()));
        }
        if (!currTextCollection.isEmpty()) {
            result.add(new IntelliShellProcessText(StringHelpers.toText(currTextCollection), requestCommand, responseShellOutput));
        }

        return result;
    }
}
