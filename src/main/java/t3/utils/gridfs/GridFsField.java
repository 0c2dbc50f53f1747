package t3.utils.gridfs;

/**
 * The fields of a GridFS file that files are searched and sorted by.
 */
public enum GridFsField {
    /**
     * Order matters: GridFsView lists the labels after "(none)" in this order and maps sort index
     * i to values()[i - 1].
     */
    NAME("filename", "Name"),
    UPLOAD_DATE("uploadDate", "Upload date"),
    SIZE("length", "Size"),
    TYPE("contentType", "Content type"),
    MD5("md5", "MD5");

    private final String fieldName;
    private final String label;

    GridFsField(String fieldName, String label) {
        this.fieldName = fieldName;
        this.label = label;
    }

    /**
     * @return the name shown to the user
     */
    public String getLabel() {
        return label;
    }

    /**
     * @return the name of the field in the files collection
     */
    @Override
    public String toString() {
        return fieldName;
    }
}
