package t3.utils;

import t3.utils.document.Document;
import t3.utils.document.DocumentList;

/**
 * The documents a query, an import or an export produced, with the query that made them, where
 * they come from and the counters of the run.
 */
public abstract class QueryResult {
    /**
     * What kind of result this is.
     */
    public enum Type {
        QUERY_RESULT,
        EXPLAIN_RESULT
    }

    protected Object query;
    protected Object projection;
    protected Object sort;
    protected final Type type;

    private final DocumentList docsContainer = new DocumentList();
    private int documentsProcessed;
    private int documentsSkipped;
    private int from;
    private int limit;
    private long totalCount;
    private String database;
    private String collection;
    private String serverDescription;
    private String queryString;
    private String projectionString;
    private String sortString;
    private String warning;

    public QueryResult(Object query, Object projection, Object sort) {
        this(query, projection, sort, Type.QUERY_RESULT);
    }

    public QueryResult(Object query, Object projection, Object sort, Type type) {
        this.query = query;
        this.projection = projection;
        this.sort = sort;
        this.type = type;
    }

    /**
     * @return true when the query limits the fields that are returned
     */
    public abstract boolean hasProjection();

    public DocumentList getDocsContainer() {
        return docsContainer;
    }

    public void addDocument(Document document) {
        docsContainer.addDocument(document);
    }

    public void documentProcessed() {
        documentsProcessed++;
    }

    public void documentSkipped() {
        documentsSkipped++;
    }

    public int getDocumentsProcessed() {
        return documentsProcessed;
    }

    public void setDocsProcessed(int documentsProcessed) {
        this.documentsProcessed = documentsProcessed;
    }

    public int getDocumentsSkipped() {
        return documentsSkipped;
    }

    /**
     * Sets the processed and skipped counters back to 0.
     */
    public void resetStats() {
        documentsProcessed = 0;
        documentsSkipped = 0;
    }

    public int getFrom() {
        return from;
    }

    public void setFrom(int from) {
        this.from = from;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    public void setTotalCount(long totalCount) {
        this.totalCount = totalCount;
    }

    public String getDatabase() {
        return database;
    }

    public void setDatabase(String database) {
        this.database = database;
    }

    public String getCollection() {
        return collection;
    }

    public void setCollection(String collection) {
        this.collection = collection;
    }

    public String getServerDescription() {
        return serverDescription;
    }

    public void setServerDescription(String serverDescription) {
        this.serverDescription = serverDescription;
    }

    public void setQueryString(String queryString) {
        this.queryString = queryString;
    }

    public void setProjectionString(String projectionString) {
        this.projectionString = projectionString;
    }

    public void setSortString(String sortString) {
        this.sortString = sortString;
    }

    public String getWarning() {
        return warning;
    }

    public void setWarning(String warning) {
        this.warning = warning;
    }
}
