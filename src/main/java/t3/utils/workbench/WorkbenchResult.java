/*
 * Holds the outcome of running command text, with one field per kind of value and a set of Part
 * flags naming which fields were filled. Each setter stores its value and adds the matching flag,
 * so callers should check getParts() before trusting a getter. A flag stays set even when the
 * value passed was null.
 */
package t3.utils.workbench;

import java.util.EnumSet;
import java.util.List;
import java.util.Set;

import t3.utils.document.Document;
import t3.utils.workbench.shellobjects.ShellCursorObject;

public class WorkbenchResult {

    /**
     * Names the kinds of value a result can carry; the parts set records which of them a setter
     * has filled.
     */
    public static enum Part {

        PROCESS_TEXT,

        LIVE_COLLECTION,

        STATIC_COLLECTION,

        STATIC_ARRAY,

        OTHER_VALUE,
    }

    /**
     * Each setter adds its part to the set when a value is set.
     */
    private final Set<Part> parts = EnumSet.noneOf(Part.class);

    private String processText;

    private ShellCursorObject liveCollection;

    private List<Document> staticCollection;

    private Object otherValue;


    /**
     * Returns the set itself rather than a copy, so a caller that changes it changes this result's
     * flags.
     */
    public Set<Part> getParts() {
        return parts;
    }

    public String getProcessText() {
        return processText;
    }

    public void setProcessText(String processText) {
        this.processText = processText;

        parts.add(Part.PROCESS_TEXT);
    }

    public ShellCursorObject getLiveCollection() {
        return liveCollection;
    }

    public void setLiveCollection(ShellCursorObject liveCollection) {
        this.liveCollection = liveCollection;

        parts.add(Part.LIVE_COLLECTION);
    }

    public List<Document> getStaticCollection() {
        return staticCollection;
    }

    public void setStaticCollection(List<Document> staticCollection) {
        this.staticCollection = staticCollection;

        parts.add(Part.STATIC_COLLECTION);
    }

    public Object getOtherValue() {
        return otherValue;
    }

    public void setOtherValue(Object otherValue) {
        this.otherValue = otherValue;

        parts.add(Part.OTHER_VALUE);
    }

    @Override
    public String toString() {
        return "WorkbenchResult{" +
                "parts=" + parts +
                ", processText='" + processText + '\'' +
                ", liveCollection=" + liveCollection +
                ", otherValue=" + otherValue +
                '}';
    }
}
