package t3.utils.properties;

/**
 * The settings of the program. They are kept in memory only and start with plain defaults; the
 * program start changes what its arguments give.
 */
public final class AppProperties {

    /**
     * The single instance every part of the program reads.
     */
    public static final AppProperties INSTANCE = new AppProperties();

    /**
     * The ways a collection's documents can be shown.
     */
    public enum CollectionView {
        TREE,
        TABLE
    }

    /**
     * The fields are volatile so a value set on one thread is seen by reads on another. Each field
     * changes on its own; no two change together atomically.
     */
    private volatile int initNumDocsInDocsView = 50;
    private volatile String dateDisplayTimeZone = "UTC";
    private volatile DateDisplayFormat dateDisplayFormat = DateDisplayFormat.ISO;
    private volatile boolean useMegaShellExecutableOnPath = true;
    /**
     * The empty default only matters when the PATH is not searched.
     */
    private volatile String megaShellExecutablePath = "";
    private volatile boolean megaShellLoadResourceFile = false;

    /**
     * The constructor is private, so INSTANCE is the only instance.
     */
    private AppProperties() {
    }

    /**
     * Returns the page size: how many documents a query shows when it sets no limit of its own.
     * The default is 50.
     */
    public int getInitNumDocsInDocsView() {
        return initNumDocsInDocsView;
    }

    public void setInitNumDocsInDocsView(int initNumDocsInDocsView) {
        // No range check is made. Zero or a negative value is stored as given.
        this.initNumDocsInDocsView = initNumDocsInDocsView;
    }

    /**
     * Returns the id of the time zone dates are shown in. The default is "UTC", which also selects
     * the "Z" form of ISO dates.
     */
    public String getDateDisplayTimeZone() {
        return dateDisplayTimeZone;
    }

    /**
     * Sets the time zone id, e.g. "Europe/Berlin". Formatters made before the change keep the old
     * zone (see <tt>MongoConverter.resetTimezone</tt>).
     */
    public void setDateDisplayTimeZone(String dateDisplayTimeZone) {
        // The id is stored without checking that it names a known zone.
        this.dateDisplayTimeZone = dateDisplayTimeZone;
    }

    /**
     * Returns how dates are shown. The default is ISO.
     */
    public DateDisplayFormat getDateDisplayFormat() {
        return dateDisplayFormat;
    }

    public void setDateDisplayFormat(DateDisplayFormat dateDisplayFormat) {
        this.dateDisplayFormat = dateDisplayFormat;
    }

    /**
     * Returns true when the mongo shell executable is looked up on the PATH, false when
     * {@link #getMegaShellExecutablePath()} names it. The default is true.
     */
    public boolean isUseMegaShellExecutableOnPath() {
        return useMegaShellExecutableOnPath;
    }

    public void setUseMegaShellExecutableOnPath(boolean useMegaShellExecutableOnPath) {
        this.useMegaShellExecutableOnPath = useMegaShellExecutableOnPath;
    }

    /**
     * Returns the configured path of the mongo shell executable, used when the PATH is not
     * searched. The default is empty.
     */
    public String getMegaShellExecutablePath() {
        return megaShellExecutablePath;
    }

    public void setMegaShellExecutablePath(String megaShellExecutablePath) {
        this.megaShellExecutablePath = megaShellExecutablePath;
    }

    /**
     * Returns true when the mongo shell may load its rc file; when false it is started with
     * "--norc". The default is false.
     */
    public boolean getMegaShellLoadResourceFile() {
        return megaShellLoadResourceFile;
    }

    public void setMegaShellLoadResourceFile(boolean megaShellLoadResourceFile) {
        this.megaShellLoadResourceFile = megaShellLoadResourceFile;
    }
}
