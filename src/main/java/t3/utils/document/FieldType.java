package t3.utils.document;

/**
 * The kind of value a {@link Field} holds. The text of each constant is the name shown to the user.
 */
public enum FieldType {
    UNKNOWN("Unknown"),
    NULL("Null"),
    STRING("String"),
    OBJECT("Object"),
    ARRAY("Array"),
    /**
     * Shown as "Double". Display names differ from constant names, so toString output cannot be
     * passed to valueOf.
     */
    NUMBER("Double"),
    NUMBER_INT("Int32"),
    NUMBER_LONG("Int64"),
    OBJECT_ID("ObjectId"),
    BOOLEAN("Boolean"),
    DATE("Date"),
    TIMESTAMP("Timestamp"),
    BINARY("Binary"),
    CODE("Code"),
    CODE_WITH_SCOPE("Code with scope"),
    REGEX("Regular Expression"),
    MIN_KEY("MinKey"),
    MAX_KEY("MaxKey"),
    SYMBOL("Symbol"),
    DBREF("DBRef"),
    DOCUMENT("Document");

    private final String displayName;

    FieldType(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
