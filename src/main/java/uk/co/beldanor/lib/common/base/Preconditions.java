package uk.co.beldanor.lib.common.base;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

/**
 * Simple static methods to be called at the start of your own methods to verify correct arguments
 * and state.
 */
public final class Preconditions {

  /**
   * Throwing here stops the class from being instantiated, even through reflection.
   */
  private Preconditions() {
    throw new AssertionError("Instantiating utility class.");
  }

  /**
   * Ensures that an object reference passed as a parameter is not null.
   *
   * @param reference an object reference
   * @return the non-null reference that was validated
   * @throws NullPointerException if {@code reference} is null
   */
  public static <T> T checkNotNull(@Nullable T reference, @NonNull String additional) {
    if (reference == null) {
      final NullPointerException exception = new NullPointerException(additional + "must be not null.");
      // Remove this function call from the stack trace
      final StackTraceElement[] stack = exception.getStackTrace();
      // Drops the top frame (this method) so the trace starts at the caller that passed null.
      final StackTraceElement[] modified = new StackTraceElement[stack.length - 1];
      System.arraycopy(stack, 1, modified, 0, modified.length);
      exception.setStackTrace(modified);
      throw exception;
    }
    // Returns the argument so a check and a field assignment can be written in one line.
    return reference;
  }

  /**
   * Ensures the truth of an expression involving one or more parameters to the calling method.
   *
   * @param expression a boolean expression
   * @throws IllegalArgumentException if {@code expression} is false
   */
  public static void checkArgument(boolean expression) {
    if (!expression) {
      final IllegalArgumentException exception = new IllegalArgumentException();
      // Remove this function call from the stack trace
      final StackTraceElement[] stack = exception.getStackTrace();
      // Same frame trimming as in checkNotNull, so the trace points at the failing caller.
      final StackTraceElement[] modified = new StackTraceElement[stack.length - 1];
      System.arraycopy(stack, 1, modified, 0, modified.length);
      exception.setStackTrace(modified);
      throw exception;
    }
  }

  /**
   * Ensures the truth of an expression involving one or more parameters to the calling method.
   *
   * @param expression   a boolean expression
   * @param errorMessage the exception message to use if the check fails; will be converted to a
   *                     string using {@link String#valueOf(Object)}
   * @throws IllegalArgumentException if {@code expression} is false
   */
  public static void checkArgument(boolean expression, @Nullable Object errorMessage) {
    if (!expression) {
      // A null errorMessage becomes the message "null" rather than failing.
      final IllegalArgumentException exception = new IllegalArgumentException(
          String.valueOf(errorMessage));
      // Remove this function call from the stack trace
      final StackTraceElement[] stack = exception.getStackTrace();
      final StackTraceElement[] modified = new StackTraceElement[stack.length - 1];
      System.arraycopy(stack, 1, modified, 0, modified.length);
      exception.setStackTrace(modified);
      throw exception;
    }
  }

  /**
   * Ensures that a string passed as a parameter to the calling method is not null and not blank
   * (Null is not checked here because Strings#isBlank checks for blank string AND null string).
   *
   * @param string the string to test
   * @return the string if it's not blank
   * @throws IllegalArgumentException if the string is null or blank
   */
  public static <T extends CharSequence> T nonBlank(@Nullable T string,
                                                    @NonNull String stringName) {
    // isBlank also treats null as blank, so null input throws IllegalArgumentException, not
    // NullPointerException.
    if (Strings.isBlank(string)) {
      final IllegalArgumentException exception = new IllegalArgumentException(
          stringName + " must not be blank.");
      // Remove this function call from the stack trace
      final StackTraceElement[] stack = exception.getStackTrace();
      final StackTraceElement[] modified = new StackTraceElement[stack.length - 1];
      System.arraycopy(stack, 1, modified, 0, modified.length);
      exception.setStackTrace(modified);
      throw exception;
    }
    // The same instance is returned, typed as the caller's CharSequence subtype.
    return string;
  }
}
