// Stand-in for the Judo card-payment service (billing): the registered card as the receipt
// describes it. The type uses the service's codes: 1 Visa, 2 Mastercard, 8 Amex, 10 Maestro,
// 0 unknown. The end date is MMYY, such as "0927".
package com.judopay.model;

import android.os.Parcel;
import android.os.Parcelable;

public class CardToken implements Parcelable {

    private final String token;
    private final String lastFour;
    private final int type;
    private final String endDate;

    public CardToken(String token, String lastFour, int type, String endDate) {
        this.token = token;
        this.lastFour = lastFour;
        this.type = type;
        this.endDate = endDate;
    }

    public String getToken() {
        return token;
    }

    public String getLastFour() {
        return lastFour;
    }

    public int getType() {
        return type;
    }

    public String getEndDate() {
        return endDate;
    }

    @Override
    public String toString() {
        return "CardToken{lastFour=" + lastFour + ", type=" + type + ", endDate=" + endDate + "}";
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(token);
        dest.writeString(lastFour);
        dest.writeInt(type);
        dest.writeString(endDate);
    }

    public static final Creator<CardToken> CREATOR = new Creator<CardToken>() {
        @Override
        public CardToken createFromParcel(Parcel in) {
            return new CardToken(in.readString(), in.readString(), in.readInt(), in.readString());
        }

        @Override
        public CardToken[] newArray(int size) {
            return new CardToken[size];
        }
    };
}
