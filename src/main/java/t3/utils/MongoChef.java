package t3.utils;

/**
 * Holds the name of the program as shown in messages to the user.
 */
public final class MongoChef {

    private static final String APP_NAME = "MongoDB Desktop Tool";

    private MongoChef() {
    }

    /**
     * Returns the program name, e.g. for "... please use the &lt;name&gt; shell mode instead".
     */
    public static String getAppName() {
        return APP_NAME;
    }
}
