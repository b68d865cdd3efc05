// Stand-in for the Answers analytics service: a purchase event.
package com.crashlytics.android.answers;

import java.math.BigDecimal;

public class PurchaseEvent {

    private BigDecimal itemPrice;
    private String itemName;
    private String itemType;
    private String itemId;
    private boolean success;

    /**
     * Kept as given, whereas Answers converts the price to a whole number of micros before sending
     * it.
     */
    public PurchaseEvent putItemPrice(BigDecimal itemPrice) {
        this.itemPrice = itemPrice;
        return this;
    }

    public PurchaseEvent putItemName(String itemName) {
        this.itemName = itemName;
        return this;
    }

    public PurchaseEvent putItemType(String itemType) {
        this.itemType = itemType;
        return this;
    }

    public PurchaseEvent putItemId(String itemId) {
        this.itemId = itemId;
        return this;
    }

    public PurchaseEvent putSuccess(boolean success) {
        this.success = success;
        return this;
    }

    @Override
    public String toString() {
        return "{itemPrice=" + itemPrice + ", itemName=" + itemName + ", itemType=" + itemType
                + ", itemId=" + itemId + ", success=" + success + "}";
    }
}
