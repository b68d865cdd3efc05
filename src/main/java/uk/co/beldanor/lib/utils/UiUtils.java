/*
 * Static helpers for screens: form validation, dp and pixel conversion, date and time text, and
 * small view and keyboard tasks. The validators read an EditText by id through getValidValue and
 * share one contract: valid text is returned, an optional field that is empty or malformed gives
 * "-1" (or "" for an empty optional email in the five-argument getValidEmail), and a mandatory
 * failure focuses the field, sets its error and throws ValidationException. formatBookingTime and
 * formatMessageTime both build a format string in formatTime that joins an absolute date with a
 * truncated relative distance. Text and colour setters skip views they cannot find.
 */
package uk.co.beldanor.lib.utils;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.support.annotation.ColorRes;
import android.support.annotation.DrawableRes;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.Toolbar;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.util.Log;
import android.util.TypedValue;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import timber.log.Timber;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.app.AmberApp;

public class UiUtils {
    /**
     * Every specifier reads argument 1, the Calendar from formatTime: two-digit day, short month
     * name and a literal dot, four-digit year, then 24-hour hour and minute.
     */
    public static final String DATE_DISPLAY_PATTERN = "%1$td %1$tb. %1$tY, %1$tH:%1$tM";

    public static int dipToPixels(int dipValue, Context context) {
        Resources r = context.getResources();
        // Adding 0.5 before the int cast rounds positive results to nearest: at density 1.5, 3 dp
        // is 4.5 px and becomes 5.
        int px = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, r.getDisplayMetrics()) + 0.5f);
        return px;
    }

    /**
     * Convert dip value to pixels. 0.5f is added to the result.
     */
    public static float dipToPixels(float dipValue, Context context) {
        Resources r = context.getResources();
        // The 0.5 stays in the float result, so at density 1.5, 2 dp returns 3.5.
        float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dipValue, r.getDisplayMetrics()) + 0.5f;
        return px;
    }

    public static int pixelsToDip(int pixels, Context context) {
        Resources r = context.getResources();
        // Reverses the int dipToPixels by removing the 0.5, dividing by density and truncating: 5
        // px at density 1.5 gives 4.5 / 1.5 = 3 dp.
        return (int) ((pixels - 0.5f) / r.getDisplayMetrics().density);
    }

    public static Drawable getTintedDrawable(Context context, Resources resources, @DrawableRes int drawableResId, @ColorRes int toColorResId) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableResId);
        // SRC_IN keeps the drawable's shape and alpha and replaces its visible colour with the
        // given one.
        drawable.setColorFilter(resources.getColor(toColorResId), PorterDuff.Mode.SRC_IN);
        return drawable;
    }

    public static String getValidMobileNumber(View view, int resId, String falseMsg, boolean optional) throws ValidationException {
        // An empty optional field already comes back as "-1", which fails the phone pattern and so
        // leaves through the optional branch as "-1".
        String value = UiUtils.getValidValue(view, resId, falseMsg, optional);
        if (!optional && !isMobileNumber(value)) {
            // mobile number is mandatory
            EditText editText = (EditText) view.findViewById(resId);
            editText.requestFocus();
            editText.setError(falseMsg);
            throw new ValidationException(falseMsg);
        } else if (optional && !isMobileNumber(value)) {
            // mobile number is optional
            return "-1";
        } else {
            // A +44 prefix becomes 0, so "+447700900123" returns "07700900123"; any other leading
            // plus is dropped, so "+12345678901" returns "12345678901".
            return value.replace("+44", "0").replace("+", "");
        }
    }

    public static String getValidName(View view, int resId, String falseMsg, boolean optional) throws ValidationException {
        // The empty-field error uses the please-enter-value resource; falseMsg is used only for
        // text that fails the name pattern.
        String value = getValidValue(view, resId, AmberApp.getInstance().getString(R.string.msg_please_enter_value), optional);
        if (!optional && !validateName(value)) {
            // name is mandatory
            EditText editText = (EditText) view.findViewById(resId);
            editText.requestFocus();
            editText.setError(falseMsg);
            throw new ValidationException(falseMsg);
        } else if (optional && !validateName(value)) {
            // name is optional
            return "-1";
        } else {
            // A leading space already fails the pattern, so trim removes only trailing whitespace
            // here: "Abc " becomes "Abc".
            return value.trim();
        }
    }

    public static String getValidEmail(View view, int resId, String falseMsg, boolean optional, boolean optionalFormat) throws ValidationException {
        // Reads the text directly, not through getValidValue, so an empty optional field returns
        // "" here rather than "-1".
        String value = ((EditText) view.findViewById(resId)).getText().toString();
        if (TextUtils.isEmpty(value) && optional) {
            // email is optional
            return "";
        } else if (!optional) {
            // email is mandatory
            return UiUtils.getValidEmail(view, resId, falseMsg, false);
        } else if (!optionalFormat && !validEmailAddres(value)) {
            // check value with optional format
            EditText editText = (EditText) view.findViewById(resId);
            // Reached only for optional, non-empty text: with optionalFormat false a malformed
            // address is rejected, while the next branch turns it into "-1" when optionalFormat is
            // true.
            editText.requestFocus();
            editText.setError(falseMsg);
            throw new ValidationException(falseMsg);
        } else if (optionalFormat && !validEmailAddres(value)) {
            // check with optional format
            return "-1";
        } else {
            return value;
        }
    }

    public static String getValidEmail(View view, int resId, String falseMsg, boolean optional) throws ValidationException {
        // For an empty optional field this is "-1", which fails the email pattern and comes back
        // as "-1" through the optional branch.
        String value = UiUtils.getValidValue(view, resId, falseMsg, optional);

        if (!optional && !validEmailAddres(value)) {
            // email is mandatory
            EditText editText = (EditText) view.findViewById(resId);
            editText.requestFocus();
            editText.setError(falseMsg);
            throw new ValidationException(falseMsg);
        } else if (optional && !validEmailAddres(value)) {
            // email is optional
            return "-1";
        } else {
            return value;
        }
    }

    public static String getValidValue(View view, int resId, int falseMsgId, boolean optional) throws ValidationException {
        String falseMsg = AmberApp.getInstance().getString(falseMsgId);
        return UiUtils.getValidValue(view, resId, falseMsg, optional);
    }

    public static boolean strIsEmpty(String str) {
        // Whitespace-only text counts as empty, so a field holding "   " is treated as missing.
        return str == null || str.trim().length() == 0;
    }

    /**
     * @param falseMsg error string will be used if field is empty (if set on purpose)
     * @param optional value which determines if the field is optional or not
     * @return string that contains text entered in the view, or "-1" if it is empty and optional
     * @throws ValidationException if the field is empty and mandatory
     */
    public static String getValidValue(View view, int resId, String falseMsg, boolean optional) throws ValidationException {
        // The id must name an EditText inside view; returned text is not trimmed.
        EditText editText = (EditText) view.findViewById(resId);
        String textString = editText.getText().toString();
        if (strIsEmpty(textString)) {
            // text is empty
            if (!optional) {
                // text is mandatory
                editText.requestFocus();
                // An empty message is not set as the field error, yet the exception is still
                // thrown with it.
                if (!TextUtils.isEmpty(falseMsg)) {
                    editText.setError(falseMsg);
                }
                throw new ValidationException(falseMsg);
            } else {
                // text is optional
                return "-1";
            }
        } else {
            return textString;
        }
    }

    /**
     * Validation mobile number.
     *
     * @param mobile string (Ex valid mobile number: [+447700900123], [+123 56 789 0123])
     * @return true if the mobile format is good
     */
    public static boolean isMobileNumber(String mobile) {
        Pattern pattern;
        // One optional leading plus, then 10 to 15 digits and nothing else, since matches() tests
        // the whole string: "+447700900123" matches, a number with spaces does not.
        final String MOBILE_PATTERN = "\\+?[0-9]{10,15}";
        pattern = Pattern.compile(MOBILE_PATTERN);
        Matcher matcher = pattern.matcher(mobile);
        return matcher.matches();
    }

    /**
     * The first character must come from the letter class; later ones may also be whitespace, so
     * inner and trailing spaces pass but a leading one fails.
     */
    private static final String NAME_PATTERN = "[a-zA-z][a-zA-z\\s]*";

    /**
     * Validation name.
     *
     * @param name string (minimum one letter)
     * @return true if name field is valid
     */
    private static boolean validateName(String name) {
        if (name.length() < 1) {
            return false;
        }
        Pattern pattern = Pattern.compile(NAME_PATTERN);
        Matcher matcher = pattern.matcher(name);
        return matcher.matches();
    }

    private static final String EMAIL_PATTERN = "[A-Z0-9a-z._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,4}";

    /**
     * Validation E-mail address.
     *
     * @param email in format xxx@xxx.xx (xxx@xxx.xxxx)
     * @return true if the email format is good
     */
    public static boolean validEmailAddres(String email) {
        Pattern pattern = Pattern.compile(EMAIL_PATTERN);
        Matcher matcher = pattern.matcher(email);
        return matcher.matches();
    }

    public static class ValidationException extends Exception {
        private static final long serialVersionUID = -6996044615422030120L;

        public ValidationException(String err) {
            super(err);
        }

    }

    /**
     * Return flag if the specified timemillis is in the future.
     */
    public static boolean isFeatureTime(long date) {
        // True only when strictly after the current moment; a time equal to now counts as past.
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        Calendar now = Calendar.getInstance();
        return calendar.after(now);
    }

    /**
     * Converts time for a booking in the future, returns absolute date first and then relative time.
     */
    public static String formatBookingTime(long date) {
        // A date 3 days ahead reads "Booked for dd Mon. yyyy, HH:MM (3 days from now)".
        return formatTime(date, "Booked for ", Order.ABSOLUTE_FIRST);
    }

    /**
     * Converts time for a message, returns relative time first and then absolute date.
     */
    public static String formatMessageTime(long date) {
        // With no prefix and the relative part first, this reads for example "2 hours ago (dd Mon.
        // yyyy, HH:MM)".
        return formatTime(date, null, Order.RELATIVE_FIRST);
    }

    /**
     * Converts milliseconds to a formatted String. The String can contain an absolute date AND 'x days ago'.
     *
     * @param prefix optional prefix
     * @param order  specifies how the two elements (absolute date, relative days before) are ordered in the output
     */
    private static String formatTime(long date, String prefix, UiUtils.Order order) {
        StringBuilder format = new StringBuilder();
        // The direction word comes from isFeatureTime, while the amount below uses an absolute
        // difference, so one count serves both words.
        String relString = (UiUtils.isFeatureTime(date)) ? "%2$d %3$s from now" : "%2$d %3$s ago";
        if (prefix != null) {
            format.append(prefix);
        }
        switch (order) {
            case RELATIVE_FIRST:
                // Positional specifiers let both orders share one argument list: %1$ is the
                // Calendar, %2$ the count, %3$ the unit.
                format.append(relString).append(" (").append(DATE_DISPLAY_PATTERN).append(")");
                break;
            case ABSOLUTE_FIRST:
                format.append(DATE_DISPLAY_PATTERN).append(" (").append(relString).append(")");
                break;
        }

        // Takes the largest unit that fits, each by truncation: 90 minutes gives 1 "hour"; 47
        // hours gives 1 "day".
        long diff = Math.abs(System.currentTimeMillis() - date);
        String type = "minute";
        long value = TimeUnit.MILLISECONDS.toMinutes(diff);
        if (value >= 60) {
            type = "hour";
            value = TimeUnit.MILLISECONDS.toHours(diff);
            if (value >= 24) {
                type = "day";
                value = TimeUnit.MILLISECONDS.toDays(diff);
            }
        }
        // Only counts above 1 get the plural, so 0 reads "0 minute".
        if (value > 1)
            type += "s";

        // Calendar.getInstance uses the device's default zone, so the absolute date is shown in
        // local time.
        Calendar c = Calendar.getInstance();
        c.setTimeInMillis(date);
        return String.format(format.toString(), c, value, type);
    }

    public static String getText(View view, int resId) {
        // A missing view gives "" rather than null.
        TextView textView = (TextView) view.findViewById(resId);
        if (textView != null) {
            return textView.getText().toString();
        } else {
            return "";
        }
    }

    public static void setText(View view, int resId, Spanned string) {
        TextView textView = (TextView) view.findViewById(resId);
        if (textView != null) {
            textView.setText(string);
        }
    }

    public static void setText(View view, int resId, String string) {
        TextView textView = (TextView) view.findViewById(resId);
        // Unlike the other overloads, a null string leaves the current text unchanged.
        if (textView != null && string != null) {
            textView.setText(string);
        }
    }

    public static void setText(View view, int resId, int stringId) {
        TextView textView = (TextView) view.findViewById(resId);
        if (textView != null) {
            textView.setText(stringId);
        }
    }

    public static void setViewEnabled(FrameLayout view, int resid, boolean enabled) {
        View v = view.findViewById(resid);
        if (v != null) {
            v.setEnabled(enabled);
        }
    }

    public static String convertDate(long secs, Context context) {
        Calendar currentDate = Calendar.getInstance(Locale.ENGLISH);
        Calendar smsTime = Calendar.getInstance(Locale.ENGLISH);
        // The value is taken as epoch milliseconds.
        smsTime.setTimeInMillis(secs);

        // The time comes first, then "Today" or a date, e.g. "09:30 Today" or "09:30 dd/MM/yyyy".
        String datetime = DateFormat.format("kk:mm", smsTime).toString() + " ";
        // Matching day of year and year already mean the same calendar day; the month test can
        // only agree.
        if (currentDate.get(Calendar.DAY_OF_YEAR) == smsTime.get(Calendar.DAY_OF_YEAR)
                && currentDate.get(Calendar.YEAR) == smsTime.get(Calendar.YEAR)
                && currentDate.get(Calendar.MONTH) == smsTime.get(Calendar.MONTH)) {
            datetime += "Today";
        } else {
            // Month-first order is used only when the resource is exactly "us"; any other value
            // gives day-first.
            if (context.getString(R.string.date_format).equals("us")) {
                datetime += DateFormat.format("MM/dd/yyyy", smsTime).toString();
            } else {
                datetime += DateFormat.format("dd/MM/yyyy", smsTime).toString();
            }
        }
        return datetime;
    }

    public static String capitalize(final String str) {
        return capitalize(str, null);
    }

    public static String capitalize(final String str, final char... delimiters) {
        // Null or empty text, or an empty delimiter array, returns the input unchanged; a null
        // array makes whitespace the delimiter.
        final int delimLen = delimiters == null ? -1 : delimiters.length;
        if (TextUtils.isEmpty(str) || delimLen == 0) {
            return str;
        }
        final char[] buffer = str.toCharArray();
        boolean capitalizeNext = true;
        // Only the first character and each one after a delimiter are title-cased and others keep
        // their case, so "hELLO wORLD" becomes "HELLO WORLD", and with '-' as sole delimiter "big
        // day-trip" becomes "Big day-Trip".
        for (int i = 0; i < buffer.length; i++) {
            final char ch = buffer[i];
            if (isDelimiter(ch, delimiters)) {
                capitalizeNext = true;
            } else if (capitalizeNext) {
                buffer[i] = Character.toTitleCase(ch);
                capitalizeNext = false;
            }
        }
        return new String(buffer);
    }

    private static boolean isDelimiter(final char ch, final char[] delimiters) {
        if (delimiters == null) {
            return Character.isWhitespace(ch);
        }
        for (final char delimiter : delimiters) {
            if (ch == delimiter) {
                return true;
            }
        }
        return false;
    }

    private static final String TAG = "UiUtils";


    @SuppressLint("SimpleDateFormat")
    public static String convertTimeToLondonTime(Calendar cal) {
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // Only the instant is taken from the Calendar, so the result is London wall-clock time
        // whatever zone the Calendar carries.
        dateFormat.setTimeZone(TimeZone.getTimeZone("Europe/London"));
        Log.d(TAG, "London time: " + dateFormat.format(cal.getTime()));
        return dateFormat.format(cal.getTime());
    }

    @SuppressLint("SimpleDateFormat")

    public static String convertTimeToString(Calendar cal) {
        // Uses the device's default zone, so one Calendar can give a different string here than in
        // convertTimeToLondonTime.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Log.d(TAG, "Local time: " + dateFormat.format(cal.getTime()));
        return dateFormat.format(cal.getTime());
    }

    @SuppressLint("SimpleDateFormat")
    public static String convertTimeMilisToString(long times) {
        Date date = new Date(times);
        SimpleDateFormat df2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        return df2.format(date);
    }

    public static void hideSoftKeyboard(EditText editText) {
        // Uses the application's input method service, so no activity is needed; the field's
        // window token picks the window.
        InputMethodManager inputMethodManager = (InputMethodManager) AmberApp.getInstance().getSystemService(Activity.INPUT_METHOD_SERVICE);
        inputMethodManager.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    public static void showSoftKeyboard(EditText editText) {
        InputMethodManager imm = (InputMethodManager)
                AmberApp.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(editText, 0);
    }

    public static boolean isIntentFromHistory(Intent intent) {
        // Tests the single flag bit, so other flags on the intent do not change the result.
        return (intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) == Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY;
    }

    public static void setTextColor(View parent, int viewId, int color) {
        View v = parent.findViewById(viewId);
        // A missing id gives null, which also fails instanceof, so both cases are skipped
        // silently.
        if (!(v instanceof TextView)) {
            return;
        }
        TextView tv = (TextView) v;
        tv.setTextColor(color);
    }

    public static String formatAmount(Double amount) {
        try {
            // At least one integer digit and exactly two decimals after the currency symbol: 3.5
            // gives "3.50", 0.456 gives "0.46".
            DecimalFormat decimalFormat = new DecimalFormat("#0.00");
            return AmberApp.getInstance().getString(R.string.currency_symbol).concat(decimalFormat.format(amount));
        } catch (Exception e) {
            // Any failure, such as a null amount, is logged and the method returns "".
            Timber.e(e);
        }
        return "";
    }

    public static String getDateWithDayOfWeek(Date date) {
        if (date == null) {
            return "";
        }
        SimpleDateFormat dateFormat = new SimpleDateFormat("EEEE, dd MMMM yyyy"); //EEEE - Wednesday
        return dateFormat.format(date);
    }

    enum Order {
        /**
         * Only formatTime uses this, to choose which part comes first.
         */
        ABSOLUTE_FIRST, RELATIVE_FIRST
    }

    public static void setBackArrowId(Toolbar mToolbar) {
        // Visits only the toolbar's current children, so call it after the navigation icon is set;
        // every ImageButton child gets the same id, and a lookup by that id returns the first.
        for (int i = 0; i < mToolbar.getChildCount(); i++) {
            View view = mToolbar.getChildAt(i);
            if (!(view instanceof ImageButton)) {
                continue;
            }
            view.setId(R.id.ib_back_arrow);
        }
    }
}
