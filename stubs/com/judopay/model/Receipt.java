// Stand-in for the Judo card-payment service (billing): the receipt of a card registration,
// passed back to the host activity as the "JudoReceipt" extra.
package com.judopay.model;

import android.os.Parcel;
import android.os.Parcelable;

public class Receipt implements Parcelable {

    private final String receiptId;
    private final String result;
    private final String message;
    private final Consumer consumer;
    private final CardToken cardDetails;

    public Receipt(String receiptId, String result, String message, Consumer consumer, CardToken cardDetails) {
        this.receiptId = receiptId;
        this.result = result;
        this.message = message;
        this.consumer = consumer;
        this.cardDetails = cardDetails;
    }

    /**
     * Unlike the service's receipt class, this one has no getter for the receipt id or the result;
     * they are only parceled and printed.
     */
    public String getMessage() {
        return message;
    }

    public Consumer getConsumer() {
        return consumer;
    }

    public CardToken getCardDetails() {
        return cardDetails;
    }

    @Override
    public String toString() {
        return "Receipt{receiptId=" + receiptId + ", result=" + result + ", message=" + message
                + ", consumer=" + consumer + ", cardDetails=" + cardDetails + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(receiptId);
        dest.writeString(result);
        dest.writeString(message);
        dest.writeParcelable(consumer, flags);
        dest.writeParcelable(cardDetails, flags);
    }

    public static final Creator<Receipt> CREATOR = new Creator<Receipt>() {
        @Override
        public Receipt createFromParcel(Parcel in) {
            return new Receipt(in.readString(), in.readString(), in.readString(),
                    in.<Consumer>readParcelable(Consumer.class.getClassLoader()),
                    in.<CardToken>readParcelable(CardToken.class.getClassLoader()));
        }

        @Override
        public Receipt[] newArray(int size) {
            return new Receipt[size];
        }
    };
}
