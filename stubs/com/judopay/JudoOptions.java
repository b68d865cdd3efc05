// Stand-in for the Judo card-payment service (billing): the options JudoWrapper builds and
// CardRegistrationActivity hands to RegisterCardFragment as the "JudoOptions" argument.
package com.judopay;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Carries only the Judo id and consumer reference, while the service's options class also carries
 * amount, currency and other settings.
 */
public class JudoOptions implements Parcelable {

    private final String judoId;
    private final String consumerRef;

    private JudoOptions(String judoId, String consumerRef) {
        this.judoId = judoId;
        this.consumerRef = consumerRef;
    }

    String getJudoId() {
        return judoId;
    }

    String getConsumerRef() {
        return consumerRef;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(judoId);
        dest.writeString(consumerRef);
    }

    public static final Creator<JudoOptions> CREATOR = new Creator<JudoOptions>() {
        @Override
        public JudoOptions createFromParcel(Parcel in) {
            return new JudoOptions(in.readString(), in.readString());
        }

        @Override
        public JudoOptions[] newArray(int size) {
            return new JudoOptions[size];
        }
    };

    public static class Builder {

        private String judoId;
        private String consumerRef;

        public Builder setJudoId(String judoId) {
            this.judoId = judoId;
            return this;
        }

        public Builder setConsumerRef(String consumerRef) {
            this.consumerRef = consumerRef;
            return this;
        }

        public JudoOptions build() {
            return new JudoOptions(judoId, consumerRef);
        }
    }
}
