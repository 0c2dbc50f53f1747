package t3.utils.docsview;

import java.util.List;

import org.eclipse.jface.viewers.ViewerComparator;
import org.eclipse.swt.SWT;

import t3.utils.DBValueConverter;

/**
 * Sorts the rows of a documents table by the column whose header was clicked.
 */
public abstract class DocsTableViewComparator extends ViewerComparator {
    /**
     * What a column shows.
     */
    public enum ColumnType {
        /** The _id of the row's document. */
        ID_FIELD,
        /** The field of the column's name. */
        NAMED_FIELD,
        /** The index of an array element. */
        ARRAY_INDEX,
        /** The value of an array element. */
        ARRAY_ELEMENT_VALUE
    }

    /**
     * The sort column: its type, its name, the path from a row to the object whose fields are
     * the columns, and the direction ({@code SWT.UP}, {@code SWT.DOWN}, or 0 for none).
     */
    public static class SortInfo {
        /**
         * SWT.NONE is 0, meaning the rows are not sorted.
         */
        public int direction = SWT.NONE;
        public ColumnType columnType = ColumnType.NAMED_FIELD;
        public String colName = "";
        /**
         * Null until it is set; sortTable sets an empty list for top-level columns.
         */
        public List<String> fieldPath;
    }

    protected DBValueConverter toStringConverter;
    protected SortInfo currSortInfo = new SortInfo();
    protected SortInfo defaultSortInfo = new SortInfo();

    public DocsTableViewComparator(DBValueConverter toStringConverter) {
        this.toStringConverter = toStringConverter;
    }

    public SortInfo getSortInfo() {
        return currSortInfo;
    }

    public void setSortInfo(SortInfo sortInfo) {
        // The object is kept, not copied, so later changes to it change the sorting.
        currSortInfo = sortInfo;
    }
}
