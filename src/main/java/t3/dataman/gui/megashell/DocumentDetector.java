/*
 * Finds the _id values of the JSON documents shown in a StyledText that overlap the current
 * selection. It first collects candidate start offsets from lines beginning with "{". For each
 * candidate it then tries each later '}' as the closing brace until the MongoDB JSON parser
 * accepts the text and finds an _id. Ids are gathered in a set that orders and deduplicates them
 * by their string form.
 */
package t3.dataman.gui.megashell;

import com.google.common.base.Stopwatch;
import com.google.common.collect.Ordering;
import com.mongodb.BasicDBObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import org.eclipse.jface.text.TextSelection;
import org.eclipse.swt.custom.StyledText;
import org.pmw.tinylog.Logger;

import t3.utils.json.JsonParseException;
import t3.utils.mongodb.json.parser.JsonParserMongoDB;

public class DocumentDetector {
    private final StyledText text;
    private final JsonParserMongoDB jsonParser = new JsonParserMongoDB();

    public DocumentDetector(StyledText text) {
        this.text = text;
    }

    /**
     * This method analyzes the selected text to decide what MongoDB _id values are
     * part of the selected text.
     *
     * @param textSelection The selected text
     * @return The set of _id values whose MongoDB documents are part of the selected
     * text.
     */
    public Set<Object> getIdsOfDocumentsInRange(TextSelection textSelection) {
        Stopwatch stopwatch = Stopwatch.createStarted();

        Set<Integer> potentialDocStartIdxs = new TreeSet<>();
        // Walks upward from the first selected line to the nearest line starting with "{", so a
        // document that begins above the selection but runs into it is still found; only that one
        // line is taken.
        for (int lineIdx = textSelection.getStartLine(); lineIdx >= 0; lineIdx--) {
            String line = text.getLine(lineIdx);
            if (line.startsWith("{")) {
                potentialDocStartIdxs.add(text.getOffsetAtLine(lineIdx));
                break;
            }
        }

        // Every later line within the selection that starts with "{" is another candidate start.
        for (int lineIdx = textSelection.getStartLine() + 1; lineIdx <= textSelection.getEndLine(); lineIdx++) {
            String line = text.getLine(lineIdx);
            if (line.startsWith("{")) {
                potentialDocStartIdxs.add(text.getOffsetAtLine(lineIdx));
            }
        }

        if (potentialDocStartIdxs.isEmpty()) {
            return Collections.emptySet();
        }

        String str = text.getText();

        // Compares ids by toString, with null as "", so ids of different types that print alike
        // count as one: the integer 5 and the string "5" are duplicates here.
        Set<Object> ids = new TreeSet<>(new Comparator<Object>() {
            @Override
            public int compare(Object o1, Object o2) {
                return Ordering.natural().nullsLast().compare(o1 == null ? "" : o1.toString(),
                    o2 == null ? "" : o2.toString());
            }
        });

        List<Integer> startIdxs = new ArrayList<>(potentialDocStartIdxs);
        Logger.debug("start idxs: " + startIdxs);

        for (int lhsIdx = 0; lhsIdx < startIdxs.size(); lhsIdx++) {
            int rhsIdx = lhsIdx + 1;

            int startIdx = startIdxs.get(lhsIdx);
            // A candidate's text can reach no further than the next candidate's offset, or the end
            // of the whole text for the last candidate.
            int endIdx = rhsIdx >= startIdxs.size() ? str.length() : startIdxs.get(rhsIdx);
            Logger.debug("si: " + startIdx + ", ei: " + endIdx);

            // An inner '}' of a nested object gives an unbalanced substring that fails to parse
            // and is skipped, so scanning goes on to the next '}'. A parse that succeeds without
            // an _id also keeps scanning.
            for (int idx = startIdx + 1; idx < endIdx; idx++) {
                if (str.charAt(idx) == '}') {
                    try {
                        Logger.debug("Trying '" + str.substring(startIdx, idx + 1) + "'.");
                        BasicDBObject obj = jsonParser.parse(str.substring(startIdx, idx + 1));
                        Object id = obj.get("_id");
                        if (id != null) {
                            // A document that closes before the selection's start offset is left
                            // out, but the break still ends the search for this candidate.
                            boolean textOfDocumentCrossesStartOfSelection = idx >= textSelection.getOffset();
                            if (textOfDocumentCrossesStartOfSelection) {
                                ids.add(id);
                                Logger.debug("id obj: " + id + " | " + obj);
                            }
                            break;
                        }
                    } catch (JsonParseException ignore) {
                    }
                }
            }
        }

        Logger.debug("Identified docs in range in " + stopwatch.stop());

        return ids;
    }
}
