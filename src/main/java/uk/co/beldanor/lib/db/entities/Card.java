/*
 * Holds a stored payment card's display and token data, moves between components as a Parcelable,
 * and builds request parameter maps for saving a card, deleting it and asking for details by card
 * type. Each of those maps begins with the company id and uuid taken from AmberApp settings. The
 * builders only return maps and send nothing. delete removes the local database row by _id.
 */
package uk.co.beldanor.lib.db.entities;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.HashMap;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.app.AmberApp;
import uk.co.beldanor.lib.db.AmberDataHelper;

public class Card implements Parcelable {
    /**
     * Builds cards through the private Parcel constructor, which is the only way a parcel can
     * recreate one.
     */
    public static final Parcelable.Creator<Card> CREATOR = new Parcelable.Creator<Card>() {
        public Card createFromParcel(Parcel in) {
            return new Card(in);
        }

        public Card[] newArray(int size) {
            return new Card[size];
        }
    };
    /**
     * _id is the local database key used by delete, while cardId is the value sent in delete
     * requests. The two are separate identifiers.
     */
    public long _id;
    public String cardLastfour;
    public String endDate;
    public String cardToken;
    public int cardType;
    public String cardName;
    public String cardId;
    public String email;
    public String serviceCharge;
    public String serviceChargeType;

    public Card() {
    }

    /**
     * The fields must be read in the exact order that writeToParcel writes them, or every later
     * field will hold the wrong value.
     */
    private Card(Parcel in) {
        _id = in.readLong();
        cardLastfour = in.readString();
        endDate = in.readString();
        cardToken = in.readString();
        cardType = in.readInt();
        cardName = in.readString();
        cardId = in.readString();
        email = in.readString();
        serviceCharge = in.readString();
        serviceChargeType = in.readString();
    }

    public void delete() {
        AmberDataHelper.deleteCardFromDataBase(_id);
    }

    /**
     * Several codes share an icon: 1, 11 and 13 give the visa drawable, and 2 and 12 give the
     * mastercard drawable. Code 0 and any code not listed give the unknown drawable.
     */
    public int getType() {
        if (cardType == 0) {
            return R.drawable.ic_card_unknown;
        } else if (cardType == 1) {
            return R.drawable.ic_card_visa;
        } else if (cardType == 2) {
            return R.drawable.ic_card_mastercard;
        } else if (cardType == 8) {
            return R.drawable.ic_card_amex;
        } else if (cardType == 11) {
            return R.drawable.ic_card_visa;
        } else if (cardType == 10) {
            return R.drawable.ic_card_maestro;
        } else if (cardType == 12) {
            return R.drawable.ic_card_mastercard;
        } else if (cardType == 13) {
            return R.drawable.ic_card_visa;
        } else {
            return R.drawable.ic_card_unknown;
        }
    }

    /**
     * Returns the same drawable as getType for every code.
     */
    public int getTypeCompletion() {
        if (cardType == 0) {
            return R.drawable.ic_card_unknown;
        } else if (cardType == 1) {
            return R.drawable.ic_card_visa;
        } else if (cardType == 2) {
            return R.drawable.ic_card_mastercard;
        } else if (cardType == 8) {
            return R.drawable.ic_card_amex;
        } else if (cardType == 11) {
            return R.drawable.ic_card_visa;
        } else if (cardType == 10) {
            return R.drawable.ic_card_maestro;
        } else if (cardType == 12) {
            return R.drawable.ic_card_mastercard;
        } else if (cardType == 13) {
            return R.drawable.ic_card_visa;
        } else {
            return R.drawable.ic_card_unknown;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Takes the third and fourth characters of endDate, so for "1234" it returns "34". A null
     * value, or one shorter than 4 characters, throws.
     */
    public String getYear() {
        return endDate.substring(2, 4);
    }

    /**
     * Takes the first two characters of endDate, so for "1234" it returns "12". A null value, or
     * one shorter than 2 characters, throws.
     */
    public String getMonth() {
        return endDate.substring(0, 2);
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(_id);
        dest.writeString(cardLastfour);
        dest.writeString(endDate);
        dest.writeString(cardToken);
        dest.writeInt(cardType);
        dest.writeString(cardName);
        dest.writeString(cardId);
        dest.writeString(email);
        dest.writeString(serviceCharge);
        dest.writeString(serviceChargeType);
    }

    /**
     * consumerToken comes from the caller and is not stored on the card. cardType is sent as its
     * decimal string, and null fields are put into the HashMap as nulls.
     */
    public HashMap<String, String> preparePostParams(String consumerToken) {
        HashMap<String, String> params = new HashMap<>();
        params.put("taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());
        params.put("uuid", AmberApp.getSettings().obtainUuid());
        params.put("cardToken", cardToken);
        params.put("consumerToken", consumerToken);
        params.put("endDate", endDate);
        params.put("provider", "JudoPay");
        params.put("cardLastFour", cardLastfour);
        params.put("cardType", String.valueOf(cardType));
        params.put("nickname", cardName);

        return params;
    }

    /**
     * Sends the cardId, not the local _id.
     */
    public HashMap<String, String> prepareDeleteParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());
        params.put("uuid", AmberApp.getSettings().obtainUuid());
        params.put("cardId", cardId);
        return params;
    }

    /**
     * Identifies the request by cardType only; it sends no token or id.
     */
    public HashMap<String, String> prepareDetailsParams() {
        HashMap<String, String> params = new HashMap<>();
        params.put("taxiCompanyId", AmberApp.getSettings().getTaxiCompanyId());
        params.put("uuid", AmberApp.getSettings().obtainUuid());
        params.put("cardType", String.valueOf(cardType));
        return params;
    }
}
