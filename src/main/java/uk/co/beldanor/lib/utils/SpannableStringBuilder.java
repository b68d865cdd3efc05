package uk.co.beldanor.lib.utils;

import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.StyleSpan;

/**
 * SpannableStringBuilder that can append a piece of text carrying several spans at once.
 */
public class SpannableStringBuilder extends android.text.SpannableStringBuilder {

    /**
     * Bold style; a span object holds no text, so one instance serves every builder.
     */
    public static final Object BOLD_STYLE_SPAN = new StyleSpan(Typeface.BOLD);

    public SpannableStringBuilder(CharSequence text) {
        super(text);
    }

    /**
     * Appends the text with each span covering exactly the appended part.
     */
    public SpannableStringBuilder appendWithSpans(CharSequence text, Object... spans) {
        int start = length();
        append(text);
        for (Object span : spans) {
            setSpan(span, start, length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return this;
    }
}
