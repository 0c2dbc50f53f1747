/*
 * Resolves the shell executable path from the application properties. Depending on a setting, it
 * either asks PathScanner.findShell or reads a configured path, which must be non-blank and exist
 * on disk. Each failure throws ShellExecutableNotFoundException, and the message tells a missing
 * setting apart from a missing file.
 */
package t3.dataman.gui.megashell;

import com.google.common.base.Strings;

import java.io.File;

import t3.utils.PathScanner;
import t3.utils.properties.AppProperties;

public class ShellExecutablePath {
    public static String get() throws ShellExecutableNotFoundException {
        String shellExecutablePath;
        if (AppProperties.INSTANCE.isUseMegaShellExecutableOnPath()) {
            shellExecutablePath = PathScanner.findShell();
            if (shellExecutablePath.isEmpty()) {
                throw new ShellExecutableNotFoundException("The shell executable cannot be found.");
            }
        }

        else {
            // A null setting becomes empty and surrounding whitespace is trimmed before the
            // checks; the trimmed value is what gets returned.
            shellExecutablePath = Strings.nullToEmpty(AppProperties.INSTANCE.getMegaShellExecutablePath()).trim();
            if (shellExecutablePath.isEmpty()) {
                throw new ShellExecutableNotFoundException("The shell executable is not defined.");
            }

            if (!new File(shellExecutablePath).exists()) {
                throw new ShellExecutableNotFoundException("The shell executable cannot be found.");
            }
        }

        return shellExecutablePath;
    }
}
