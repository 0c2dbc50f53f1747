package t3.utils;

import java.util.Locale;

/**
 * Tells which operating system the program runs on, from the <tt>os.name</tt> system property.
 */
public final class OperatingSystem {

    private static final String OS_NAME = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);

    private OperatingSystem() {
    }

    /**
     * Returns true on Windows.
     */
    public static boolean isWindows() {
        return OS_NAME.startsWith("windows");
    }

    /**
     * Returns true on macOS.
     */
    public static boolean isMac() {
        return OS_NAME.startsWith("mac");
    }
}
