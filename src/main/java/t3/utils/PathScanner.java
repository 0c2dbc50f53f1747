package t3.utils;

import com.google.common.base.Splitter;
import com.google.common.base.Strings;

import java.io.File;

/**
 * Looks up executables in the directories of the PATH environment variable.
 */
public final class PathScanner {

    private PathScanner() {
    }

    /**
     * Returns the absolute path of the first <tt>mongo</tt> shell executable (<tt>mongo.exe</tt> on
     * Windows) found in the directories of the PATH, in their order, or "" when there is none.
     */
    public static String findShell() {
        String executableName = OperatingSystem.isWindows() ? "mongo.exe" : "mongo";
        String path = Strings.nullToEmpty(System.getenv("PATH"));
        for (String dir : Splitter.on(File.pathSeparatorChar).omitEmptyStrings().split(path)) {
            File candidate = new File(dir, executableName);
            if (candidate.isFile() && candidate.canExecute()) {
                return candidate.getAbsolutePath();
            }
        }
        return "";
    }
}
