package t3.utils.validation;

import org.eclipse.swt.widgets.Text;

/**
 * Checks the numbers typed into text boxes.
 */
public final class Validator {
    private Validator() {
    }

    /**
     * @return the whole number in the box; when there is none, the fallback, which is written back
     */
    public static int checkIntegerInput(Text text, int fallback) {
        return checkIntegerInput(text, fallback, Integer.MAX_VALUE);
    }

    /**
     * @return the whole number in the box, at most <tt>max</tt>; when there is none, the fallback.
     *         A corrected value is written back into the box.
     */
    public static int checkIntegerInput(Text text, int fallback, int max) {
        int value;
        try {
            value = Math.min(Integer.parseInt(text.getText().trim()), max);
        } catch (NumberFormatException ex) {
            value = fallback;
        }
        if (!text.getText().equals(Integer.toString(value))) {
            text.setText(Integer.toString(value));
        }
        return value;
    }
}
