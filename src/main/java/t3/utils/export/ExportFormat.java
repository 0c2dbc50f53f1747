package t3.utils.export;

/**
 * The text formats documents are exported and copied in.
 */
public enum ExportFormat {
    /**
     * Three JSON layouts, then CSV, whose columns and quoting come from CsvOptions.
     */
    JSON_MONGO_SHELL,
    JSON_MONGOEXPORT,
    JSON_SIMPLE_MULTILINE,
    CSV
}
