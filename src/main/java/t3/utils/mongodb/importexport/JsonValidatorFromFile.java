package t3.utils.mongodb.importexport;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

/**
 * Feeds a file to JsonValidator in 64 KiB chunks decoded as UTF-8.
 */
public class JsonValidatorFromFile extends JsonValidator {
    private String jsonFile;
    private InputStream in = null;
    private byte buffer[] = new byte[65536];

    public JsonValidatorFromFile(String path) throws FileNotFoundException {
        jsonFile = path;
        // The file is opened in the constructor, so a missing file throws FileNotFoundException to
        // whoever builds the object.
        init();

    }

    private void init() throws FileNotFoundException {
        File f = new File(jsonFile);
        targetCount = f.length();
        progressCount = 0;
        in = new FileInputStream(f);
    }

    @Override
    protected String readNextBuffer() {
        try {
            int n = in.read(buffer);
            if (n <= 0) {
                return ""; // done
            }
            String s = new String(buffer, 0, n, StandardCharsets.UTF_8);
            return s;
        } catch (IOException ex) {
            // A read error is treated as end of input, so validation stops early without an error
            // message.
            return "";
        }
    }

    @Override
    public boolean dispose() {
        if (in != null) {
            try {
                in.close();
            } catch (Exception ex) {
                return false;
            }
        }
        return true;
    }
}
