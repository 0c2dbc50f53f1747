package t3.utils.gridfs;

import java.util.List;

/**
 * A page of GridFS files.
 */
public class GridFsResult {
    /** The files of the page */
    public List<GridFsFile> files;

    /** The index of the first file of the page */
    public int from;

    /** The page size; zero or less for all files */
    public int limit;

    /** The number of files that match the query */
    public int totalFiles;
}
