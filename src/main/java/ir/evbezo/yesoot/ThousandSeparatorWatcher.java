/*
 * TextWatcher that keeps an EditText's numeric text grouped with commas every three digits as the
 * user types, with static helpers to add and remove the commas. afterTextChanged detaches the
 * watcher while it rewrites the text, since its own setText calls would otherwise re-enter it, and
 * reattaches it on both the normal and the exception path.
 */
package ir.evbezo.yesoot;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.EditText;

import java.text.MessageFormat;
import java.util.StringTokenizer;

public class ThousandSeparatorWatcher implements TextWatcher {

    EditText editText;

    public ThousandSeparatorWatcher(EditText editText) {
        this.editText = editText;
    }

    /**
     * Splits at the dot, groups the integer part from the right, then appends the fraction; e.g.
     * 1234567.5 gives 1,234,567.5, and 12. stays one token and keeps its trailing dot. The value
     * must be non-empty because its last character is read unconditionally.
     */
    public static String formatWithCommas(String value) {

        String newValue = "";
        StringTokenizer st = new StringTokenizer(value, ".");

        String rightSide = "";
        String leftSide;

        if (st.countTokens() > 1) {
            leftSide = st.nextToken();
            rightSide = st.nextToken();
        } else {
            leftSide = value;
        }

        int count = 0;

        int idx = leftSide.length() - 1;

        // A trailing dot is kept at the end of the formatted value
        if (leftSide.charAt(leftSide.length() - 1) == '.') {
            newValue = ".";
            idx -= 1;
        }

        while (idx >= 0) {

            char currentChar = leftSide.charAt(idx);

            // A comma goes in before every fourth digit counted from the right: for 1234567 it is
            // inserted before 4 and before 1.
            if (count == 3) {

                newValue = MessageFormat.format(",{0}", newValue);
                count = 0;
            }

            newValue = MessageFormat.format("{0}{1}", currentChar, newValue);

            idx -= 1;

            count += 1;

        }

        if (rightSide.length() > 0) {
            newValue += "." + rightSide;
        }

        return newValue;
    }

    public static String removeCommas(String value) {

        if (value.contains(",")) return value.replace(",", "");
        else return value;

    }

    /**
     * A leading dot becomes 0., and a leading 0 not followed by a dot collapses the whole text to
     * 0, so 05 becomes 0. The text is then re-read, stripped of commas, regrouped, and the cursor
     * is moved to the end.
     */
    @Override
    public void afterTextChanged(Editable s) {
        try {
            editText.removeTextChangedListener(this);
            String value = editText.getText().toString();

            if (value != null && !value.equals("")) {

                if (value.startsWith(".")) {
                    editText.setText("0.");
                }

                if (value.startsWith("0") && !value.startsWith("0.")) {
                    editText.setText("0");
                }

                // Read from the EditText again rather than from value, so the 0 and 0.
                // replacements above are what gets formatted.
                String unformatted = editText.getText().toString().replaceAll(",", "");

                if (!value.equals(""))
                    editText.setText(formatWithCommas(unformatted));

                editText.setSelection(editText.getText().toString().length());
            }
            editText.addTextChangedListener(this);
        } catch (Exception e) {
            e.printStackTrace();
            editText.addTextChangedListener(this);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }
}
