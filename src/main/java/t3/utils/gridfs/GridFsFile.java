/*
 * Holds the fields of one GridFS file for the view. The id is fixed when the object is built, and
 * every other field is set later through its setter, so until then size is zero and the references
 * are null. Metadata that could not be read is kept as a flag and an error text instead of a
 * Document.
 */
package t3.utils.gridfs;

import java.util.Date;

import t3.utils.document.Document;

/**
 * A file in GridFS as the GridFS view shows it.
 */
public class GridFsFile {
    /**
     * Final, so this object keeps naming the same stored file even after setName changes its name.
     */
    private final Object id;
    private String name;
    private long size;
    private Date uploadDate;
    private String md5;
    private String type;
    private Document metaData;
    /**
     * The flag and metadataError are set apart from metaData, and setting one of them does not
     * change the others.
     */
    private boolean hasIllegalMetadata;
    private String metadataError;

    /**
     * Only id and name are needed at first; size stays 0 and the other fields stay null or false
     * until they are set.
     */
    public GridFsFile(Object id, String name) {
        this.id = id;
        this.name = name;
    }

    public Object getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getSize() {
        return size;
    }

    public void setSize(long size) {
        this.size = size;
    }

    public Date getUploadDate() {
        return uploadDate;
    }

    public void setUploadDate(Date uploadDate) {
        this.uploadDate = uploadDate;
    }

    public String getMD5() {
        return md5;
    }

    public void setMD5(String md5) {
        this.md5 = md5;
    }

    /**
     * @return the content type or null
     */
    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * @return the metadata or null if the file has none
     */
    public Document getMetaData() {
        return metaData;
    }

    public void setMetaData(Document metaData) {
        this.metaData = metaData;
    }

    /**
     * @return true if the stored metadata could not be read
     */
    public boolean hasIllegalMetadata() {
        return hasIllegalMetadata;
    }

    public void setHasIllegalMetadata(boolean hasIllegalMetadata) {
        this.hasIllegalMetadata = hasIllegalMetadata;
    }

    public String getMetadataError() {
        return metadataError;
    }

    public void setMetadataError(String metadataError) {
        this.metadataError = metadataError;
    }
}
