/*
 * A static helper that unsubscribes an Rx subscription only when there is one. The class cannot be
 * instantiated.
 */
package uk.co.beldanor.lib.common.subscriptions;

import android.support.annotation.Nullable;

import rx.Subscription;

public final class SubscriptionUtils {

  private SubscriptionUtils() {
    // Throws even when the constructor is reached through reflection.
    throw new AssertionError("Instantiating utility class.");
  }

  /**
   * Unsubscribes the subscription; null (never assigned) is ignored.
   */
  public static void unsubscribe(@Nullable Subscription subscription) {
    if (subscription != null) {
      subscription.unsubscribe();
    }
  }
}
