// Stand-in for Play services' credential picker settings: whether the picker shows a cancel button.
package com.google.android.gms.auth.api.credentials;

public class CredentialPickerConfig {

    final boolean showCancelButton;

    private CredentialPickerConfig(boolean showCancelButton) {
        this.showCancelButton = showCancelButton;
    }

    public static class Builder {

        private boolean showCancelButton;

        public Builder setShowCancelButton(boolean showCancelButton) {
            this.showCancelButton = showCancelButton;
            return this;
        }

        public CredentialPickerConfig build() {
            return new CredentialPickerConfig(showCancelButton);
        }
    }
}
