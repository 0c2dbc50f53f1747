/*
 * Opens the file as soon as it is constructed and hands its decoded text to the validator chunk by
 * chunk; dispose closes the reader.
 */
package t3.utils.mongodb.importexport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Feeds a UTF-8 file to JsonValidator in chunks of 64 Ki characters.
 */
public class JsonValidatorFromFile extends JsonValidator {
    private String jsonFile;
    private Reader in = null;
    private char buffer[] = new char[65536];

    /**
     * The file is opened right away, so a missing file makes construction fail with
     * FileNotFoundException.
     */
    public JsonValidatorFromFile(String path) throws FileNotFoundException {
        jsonFile = path;
        init();

    }

    private void init() throws FileNotFoundException {
        File f = new File(jsonFile);
        // The target is the file size in bytes.
        targetCount = f.length();
        progressCount = 0;
        in = new InputStreamReader(new FileInputStream(f), StandardCharsets.UTF_8);
    }

    @Override
    protected String readNextBuffer() {
        try {
            int n = in.read(buffer);
            if (n <= 0) {
                return ""; // done
            }
            return new String(buffer, 0, n);
        } catch (IOException ex) {
            // A read failure ends the input the same way as end of file, so validation sees only
            // the text read up to that point.
            return "";
        }
    }

    @Override
    public boolean dispose() {
        if (in != null) {
            try {
                in.close();
            } catch (Exception ex) {
                // A failure to close is reported by returning false.
                return false;
            }
        }
        return true;
    }
}
