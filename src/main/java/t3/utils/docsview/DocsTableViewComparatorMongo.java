/*
 * Orders rows of a documents table first by a type rank from getTypeScore, then by value when both
 * ranks match. compare picks the active SortInfo (the current one, else the default), resolves
 * each row object to the Field under the sorted column, ranks both, and only on a tie in rank
 * compares their values with a rule for that type. Any exception while reading values counts as a
 * tie. Results are built ascending, kept for SWT.DOWN and negated for SWT.UP. String-like types
 * are compared by the display text from the inherited toStringConverter.
 */
package t3.utils.docsview;

import java.util.Date;

import org.bson.types.BSONTimestamp;
import org.bson.types.Binary;
import org.bson.types.ObjectId;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.SWT;

import t3.utils.document.Field;
import t3.utils.document.FieldType;
import t3.utils.mongodb.MongoConverter;

public class DocsTableViewComparatorMongo extends DocsTableViewComparator
{
    public DocsTableViewComparatorMongo()
    {
        super(new MongoConverter());
    }

    /**
     * Returns a negative, zero or positive int like a Comparator, in five steps: choose the sort,
     * resolve the two fields, rank them, compare values on equal rank, then flip for SWT.UP.
     * Example: a row missing the column (rank -1) against a number (rank 2) gives -1, which SWT.UP
     * turns into 1.
     */
    @Override
    public int compare(Viewer viewer, Object obj1, Object obj2)
    {
        int res = 0;

        // A current sort whose direction is 0 (SWT.NONE) falls back to the default sort; if that
        // one has no direction either, every pair ties.
        SortInfo sortInfo = currSortInfo;
        if (currSortInfo.direction == 0)
        {
            sortInfo = defaultSortInfo;
        }
        
        if (sortInfo.direction == SWT.NONE)
        {
            return 0;
        }

        // Array-index columns return a fixed answer without looking at either element: 1 for
        // SWT.DOWN, -1 otherwise. This return comes before the flip at the end, so it is not
        // negated.
        if (sortInfo.columnType == ColumnType.ARRAY_INDEX)
        {
            if (sortInfo.direction == SWT.DOWN)
            {
                return 1;
            }
            return -1;
        }

        Field field1;
        Field field2;

        // For the id column both rows are compared by the id field of the root document that
        // getDocRoot returns, not by the row field itself.
        if (sortInfo.columnType == ColumnType.ID_FIELD)
        {
            // A row that is not a Field ties with everything, here and in the branches below,
            // because each cast is guarded by its own check.
            if (!(obj1 instanceof Field))
            {
                return 0;
            }
            field1 = ((Field) obj1).getDocRoot().getIdField();

            if (!(obj2 instanceof Field))
            {
                return 0;
            }
            field2 = ((Field) obj2).getDocRoot().getIdField();
        }
        else if (sortInfo.columnType == ColumnType.ARRAY_ELEMENT_VALUE)
        {
            if (!(obj1 instanceof Field))
            {
                return 0;
            }
            // For array-element rows the row Field itself is the value being sorted.
            field1 = (Field) obj1;

            if (!(obj2 instanceof Field))
            {
                return 0;
            }
            field2 = (Field) obj2;
        }
        else
        {
            // An empty column name leaves nothing to look up, so all pairs tie.
            if (sortInfo.colName.isEmpty())
            {
                return 0;
            }

            if (!(obj1 instanceof Field))
            {
                return 0;
            }

            // The column value is found in two steps: walk sortInfo.fieldPath from index 0 to
            // reach the sub-document, then take its child named colName. Either step may yield
            // null, which getTypeScore ranks as -1, below every present value.
            field1 = ((Field) obj1).getFieldWithPath(sortInfo.fieldPath, 0);

            if (field1 != null)
            {
                field1 = field1.getField(sortInfo.colName);
            }

            if (!(obj2 instanceof Field))
            {
                return 0;
            }

            field2 = ((Field) obj2).getFieldWithPath(sortInfo.fieldPath, 0);

            if (field2 != null)
            {
                field2 = field2.getField(sortInfo.colName);
            }
        }

        // Ranks decide first: for example a string (3) against a number (2) gives 1, whatever the
        // two values are.
        int typeScore1 = getTypeScore(field1);
        int typeScore2 = getTypeScore(field2);

        if (typeScore1 < typeScore2)
        {
            res = -1;
        }
        else if (typeScore1 > typeScore2)
        {
            res = 1;
        }
        else   // typeScore1 == typeScore2
        {
            // Equal ranks with no ordered value (min key, null, DBRef) tie. Two missing fields
            // (rank -1) also end at 0, because the switch below has no case for -1.
            if (typeScore1 == 0)       // min key
            {
                res = 0;
            }
            else if (typeScore1 == 1)  // null
            {
                res = 0;
            }
            else if (typeScore1 == 12) // DBRef
            {
                res = 0;
            }
            else                       // compare values of the same type
            {
                // Every cast and dereference below can throw, for example when a NUMBER field
                // holds something other than a Double; the catch turns any such failure into a
                // tie.
                try
                {
                    switch (typeScore1)
                    {
                        // The three stored number types compare by value across types using Java
                        // numeric promotion. For example an int 3 against a double 2.5 is promoted
                        // to 3.0 and gives 1. Equal values leave res at 0.
                        case 2: // number type
                        {
                            if (field1.getType() == FieldType.NUMBER)
                            {
                                double d1 = (Double) field1.getValue();

                                if (field2.getType() == FieldType.NUMBER)
                                {
                                    double d2 = (Double) field2.getValue();
                                    // Double.compare places NaN above every other double and -0.0
                                    // below 0.0, while the mixed branches below use < and >, where
                                    // NaN is false both ways and so ties.
                                    res = Double.compare(d1, d2);
                                }
                                else if (field2.getType() == FieldType.NUMBER_LONG)
                                {
                                    long l2 = (Long) field2.getValue();
                                    if (d1 < l2)
                                    {
                                        res = -1;
                                    }
                                    else if (d1 > l2)
                                    {
                                        res = 1;
                                    }
                                }
                                else if (field2.getType() == FieldType.NUMBER_INT)
                                {
                                    int i2 = (Integer) field2.getValue();
                                    if (d1 < i2)
                                    {
                                        res = -1;
                                    }
                                    else if (d1 > i2)
                                    {
                                        res = 1;
                                    }
                                }
                            }
                            else if (field1.getType() == FieldType.NUMBER_LONG)
                            {
                                long l1 = (Long) field1.getValue();
                                if (field2.getType() == FieldType.NUMBER)
                                {
                                    double d2 = (Double) field2.getValue();
                                    if (l1 < d2)
                                    {
                                        res = -1;
                                    }
                                    else if (l1 > d2)
                                    {
                                        res = 1;
                                    }
                                }
                                else if (field2.getType() == FieldType.NUMBER_LONG)
                                {
                                    long l2 = (Long) field2.getValue();
                                    if (l1 < l2)
                                    {
                                        res = -1;
                                    }
                                    else if (l1 > l2)
                                    {
                                        res = 1;
                                    }
                                }
                                else if (field2.getType() == FieldType.NUMBER_INT)
                                {
                                    int i2 = (Integer) field2.getValue();
                                    if (l1 < i2)
                                    {
                                        res = -1;
                                    }
                                    else if (l1 > i2)
                                    {
                                        res = 1;
                                    }
                                }
                            }
                            else if (field1.getType() == FieldType.NUMBER_INT)
                            {
                                int i1 = (Integer) field1.getValue();

                                if (field2.getType() == FieldType.NUMBER)
                                {
                                    double d2 = (Double) field2.getValue();
                                    if (i1 < d2)
                                    {
                                        res = -1;
                                    }
                                    else if (i1 > d2)
                                    {
                                        res = 1;
                                    }
                                }
                                else if (field2.getType() == FieldType.NUMBER_LONG)
                                {
                                    long l2 = (Long) field2.getValue();
                                    if (i1 < l2)
                                    {
                                        res = -1;
                                    }
                                    else if (i1 > l2)
                                    {
                                        res = 1;
                                    }
                                }
                                else if (field2.getType() == FieldType.NUMBER_INT)
                                {
                                    int i2 = (Integer) field2.getValue();
                                    if (i1 < i2)
                                    {
                                        res = -1;
                                    }
                                    else if (i1 > i2)
                                    {
                                        res = 1;
                                    }
                                }
                            }

                            break;
                        }

                        // String, symbol, regex, code and code-with-scope values compare by
                        // display text through String.compareTo, which is case-sensitive and works
                        // on UTF-16 code units.
                        case 3: // string type
                        case 10: // regexp
                        case 11: // code
                        case 12: // dbref
                        {
                            String s1 = toStringConverter.convertToDisplayString(field1);
                            String s2 = toStringConverter.convertToDisplayString(field2);

                            res = s1.compareTo(s2);
                            break;
                        }

                        // Documents and arrays are ordered by child count only, for example 3
                        // children against 5 gives -1; their contents are not compared.
                        case 4: // document
                        case 5: // array
                        {
                            Integer sz1 = new Integer(field1.getNumChildren());
                            Integer sz2 = new Integer(field2.getNumChildren());

                            res = sz1.compareTo(sz2);
                            break;
                        }

                        // Binary data compares byte by byte as signed Java bytes, so 0x80 (-128)
                        // sorts before 0x01.
                        case 6: // binary
                        {
                            Binary bin1 = (Binary) field1.getValue();
                            Binary bin2 = (Binary) field2.getValue();

                            byte[] bytes1 = bin1.getData();
                            byte[] bytes2 = bin2.getData();

                            // Two empty arrays tie. An empty bytes1 against a non-empty bytes2
                            // skips the loop and is settled by the length check below. A non-empty
                            // bytes1 against an empty bytes2 gives 1 at i = 0.
                            if ((bytes1.length == 0) && (bytes2.length == 0))
                            {
                                res = 0;
                            }
                            else
                            {
                                // The loop runs over bytes1 only, and running out of bytes2 first
                                // means bytes1 is longer with an equal prefix, giving 1. Example:
                                // {1,2,3} against {1,2} stops at i = 2 with 1, while {1,2} against
                                // {1,2,3} finishes the loop and takes -1 below.
                                int sz = bytes1.length;
                                for (int i = 0; i < sz; i++)
                                {
                                    if (i >= bytes2.length)
                                    {
                                        res = 1;
                                        break;
                                    }
                                    if (bytes1[i] < bytes2[i])
                                    {
                                        res = -1;
                                        break;
                                    }
                                    else if (bytes1[i] > bytes2[i])
                                    {
                                        res = 1;
                                        break;
                                    }
                                }
                                // a shorter array with an equal prefix sorts first
                                if ((res == 0) && (bytes1.length < bytes2.length))
                                {
                                    res = -1;
                                }
                            }
                            break;
                        }

                        case 7: // object id
                        {
                            ObjectId id1 = (ObjectId) field1.getValue();
                            ObjectId id2 = (ObjectId) field2.getValue();

                            res = id1.compareTo(id2);
                            break;
                        }

                        case 8: // boolean
                        {
                            // Boolean.compareTo places false before true.
                            Boolean b1 = (Boolean) field1.getValue();
                            Boolean b2 = (Boolean) field2.getValue();

                            res = b1.compareTo(b2);
                            break;
                        }

                        // Dates and BSON timestamps share rank 9 and are compared with each other
                        // by whole seconds when their types differ.
                        case 9: // date
                        {
                            Object val1 = field1.getValue();
                            Object val2 = field2.getValue();

                            if (val1 instanceof Date)
                            {
                                Date d1 = (Date) val1;
                                if (val2 instanceof Date)
                                {
                                    Date d2 = (Date) val2;
                                    res = d1.compareTo(d2);
                                }
                                else if (val2 instanceof BSONTimestamp)
                                {
                                    BSONTimestamp ts2 = (BSONTimestamp) val2;

                                    // The Date's milliseconds are cut to whole seconds and cast to
                                    // int to match the timestamp's seconds. Example: a Date at
                                    // 5000 ms gives 5; against a timestamp at time 5 with inc 3
                                    // the result is -3, and at time 7 it is 5 - 7 = -2.
                                    int time1 = (int) (d1.getTime() / 1000);
                                    if (time1 != ts2.getTime())
                                    {
                                        res = time1 - ts2.getTime();
                                    }
                                    else
                                    {
                                        res = 0 - ts2.getInc();
                                    }
                                }
                            }
                            else if (val1 instanceof BSONTimestamp)
                            {
                                BSONTimestamp ts1 = (BSONTimestamp) val1;

                                if (val2 instanceof Date)
                                {
                                    Date d2 = (Date) val2;

                                    // Mirror of the case above with the timestamp first: equal
                                    // seconds give the timestamp's inc, so it sorts after the date
                                    // whenever inc is positive.
                                    int time2 = (int) (d2.getTime() / 1000);
                                    if (ts1.getTime() != time2)
                                    {
                                        res = ts1.getTime() - time2;
                                    }
                                    else
                                    {
                                        res = ts1.getInc();
                                    }
                                }
                                else if (val2 instanceof BSONTimestamp)
                                {
                                    BSONTimestamp ts2 = (BSONTimestamp) val2;
                                    res = ts1.compareTo(ts2);
                                }
                            }
                            break;
                        }

                        // Max keys tie with each other; rank 13 also covers any field type not
                        // listed in getTypeScore.
                        case 13: // max key
                        {
                            res = 0;
                            break;
                        }
                    }   // end switch (typeScore1)
                }   // end try
                catch (Exception ex)
                {
                    // may get class cast exception or null pointer exception.
                    // assume that these objects are unsortable
                    res = 0;
                }
            }
        }

        // Only the value path reaches this flip, so SWT.DOWN keeps ascending order and SWT.UP
        // reverses it. The early returns above bypass it.
        if (sortInfo.direction == SWT.UP)
        {
            res = -res;
        }

        return res;
    }

    /**
     * Maps a value to its rank: -1 for null, 12 for any non-Field object, otherwise by FieldType
     * from 0 (min key) to 13 (max key or any unlisted type). Types that share a rank, such as the
     * three number types or date and timestamp, are compared with each other in compare.
     */
    private int getTypeScore(Object obj)
    {
        if (obj == null)
        {
            return -1;
        }

        if (!(obj instanceof Field))
        {
            return 12;
        }

        Field field = (Field) obj;

        switch (field.getType())
        {
            case MIN_KEY:
            {
                return 0;
            }
            case NULL:
            {
                return 1;
            }
            case NUMBER:
            case NUMBER_LONG:
            case NUMBER_INT:
            {
                return 2;
            }
            case SYMBOL:
            case STRING:
            {
                return 3;
            }
            case OBJECT:
            {
                return 4;
            }
            case ARRAY:
            {
                return 5;
            }
            case BINARY:
            {
                return 6;
            }
            case OBJECT_ID:
            {
                return 7;
            }
            case BOOLEAN:
            {
                return 8;
            }
            case DATE:
            case TIMESTAMP:
            {
                return 9;
            }
            case REGEX:
            {
                return 10;
            }
            case CODE:
            case CODE_WITH_SCOPE:
            {
                return 11;
            }
            case DBREF:
            {
                return 12;
            }
            case MAX_KEY:
            default:
            {
                return 13;
            }
        }
    }

}
