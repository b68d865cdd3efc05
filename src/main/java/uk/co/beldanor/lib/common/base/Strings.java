package uk.co.beldanor.lib.common.base;

import android.support.annotation.Nullable;

public final class Strings {
  /**
   * Normal ellipsis (...) represented as one character.
   */
  private static final char[] ELLIPSIS_NORMAL = {'\u2026'};
  /**
   * Normal ellipsis (...) represented as a string.
   */
  private static final String ELLIPSIS_STRING = new String(ELLIPSIS_NORMAL);

  private Strings() {
    throw new AssertionError("Instantiating utility class.");
  }

  @Nullable
  public static String capitalize(@Nullable String str) {
    // Null, empty and whitespace-only strings are returned unchanged.
    if (isBlank(str)) {
      return str;
    }

    final char[] ch = str.toCharArray();
    boolean needsTitle = true;

    // Title-cases the first non-whitespace char after each whitespace run and leaves the others as
    // they are, e.g. "hello wORLD" -> "Hello WORLD".
    for (int i = 0, count = ch.length; i < count; i++) {
      final char c = ch[i];
      if (Character.isWhitespace(c)) {
        needsTitle = true;
      } else if (needsTitle) {
        ch[i] = Character.toTitleCase(c);
        needsTitle = false;
      }
    }

    return new String(ch);
  }

  /**
   * Truncates the given string to the given character count. If the string is truncated, the last
   * character is replaced with a '…' character.
   *
   * @param str      the string to truncate
   * @param maxChars the number of characters to limit the string to, including the ellipsis
   * @return the truncated string
   */
  @Nullable
  public static String ellipsize(@Nullable String str, int maxChars) {
    return ellipsize(str, maxChars, ELLIPSIS_STRING);
  }

  /**
   * Truncates the given string to the given character count. If the string is truncated, its last
   * characters are replaced with given ellipsis.
   *
   * @param str      the string to truncate
   * @param maxChars the number of characters to limit the string to, including the ellipsis
   * @param ellipsis the string to append to the end of the string if it has been truncated
   * @return the truncated string
   */
  @Nullable
  public static String ellipsize(@Nullable String str, int maxChars, String ellipsis) {
    if (str != null && str.length() > maxChars) {
      // Keeps maxChars minus the ellipsis length, so the result is exactly maxChars long, e.g.
      // "abcdef" with 4 -> "abc…". maxChars must be at least the ellipsis length, or substring
      // throws.
      return str.substring(0, maxChars - ellipsis.length()) + ellipsis;
    }

    return str;
  }

  /**
   * Determines if a string is null, empty, or filled with whitespaces.
   *
   * @param value A string to check.
   * @return {@code false} if the string is non-null, and contains
   * at least one non-whitespace character; {@code true} otherwise.
   */
  public static boolean isBlank(@Nullable CharSequence value) {
    // trim() strips every char up to U+0020, so control characters also count as blank here.
    return value == null || value.toString().trim().isEmpty();
  }

  /**
   * Determines if a string is null or empty
   *
   * @param value A string to check.
   * @return {@code true} if the string is null or empty; {@code false} otherwise.
   */
  public static boolean isEmpty(@Nullable CharSequence value) {
    return value == null || value.length() == 0;
  }

  /**
   * Compares two strings character by character.<br/>
   * This method will return true if both strings are equals or they are the same object even if the
   * requirements mentioned in {@link String#equals(Object)} are not met.<br/>
   * Moreover, it does not check strings type as {@link String#equals(Object)} does.
   *
   * @param s1 First string to compare.
   * @param s2 Second string to compare.
   * @return True if the provided strings are equal, false otherwise.
   */
  public static boolean equals(@Nullable CharSequence s1, @Nullable CharSequence s2) {
    // Identical references, including two nulls, are equal.
    if (s1 == s2) {
      return true;
    }
    if (s1 == null || s2 == null) {
      return false;
    }
    final int length = s1.length();
    if (length != s2.length()) {
      return false;
    }
    // Two Strings use String.equals. Other CharSequence pairs are compared char by char, so a
    // String and a StringBuilder with the same content are equal.
    if (s1 instanceof String && s2 instanceof String) {
      return s1.equals(s2);
    }
    for (int i = 0; i < length; i++) {
      if (s1.charAt(i) != s2.charAt(i)) {
        return false;
      }
    }
    return true;
  }

}
