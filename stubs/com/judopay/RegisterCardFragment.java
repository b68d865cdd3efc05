// Stand-in for the Judo card-payment service (billing): the card registration form. It takes the
// card number, expiry date (MM/YY), security code and, with AVS on, the billing postcode. A
// complete form is answered with the outcome Judo holds (declined unless a test set otherwise)
// and reported to the host activity's onActivityResult under request code 100, with a
// "JudoReceipt" extra for a success or a decline.
package com.judopay;

import android.app.Activity;
import android.app.Fragment;
import android.content.Intent;
import android.os.Bundle;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import com.judopay.model.CardToken;
import com.judopay.model.Consumer;
import com.judopay.model.Receipt;

import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.Calendar;
import java.util.UUID;

public class RegisterCardFragment extends Fragment {

    private static final int REGISTER_CARD_REQUEST = 100;
    private static final String JUDO_OPTIONS = "JudoOptions";
    private static final String JUDO_RECEIPT = "JudoReceipt";

    private static final int TYPE_UNKNOWN = 0;
    private static final int TYPE_VISA = 1;
    private static final int TYPE_MASTERCARD = 2;
    private static final int TYPE_AMEX = 8;
    private static final int TYPE_MAESTRO = 10;

    private EditText cardNumber;
    private EditText expiryDate;
    private EditText securityCode;
    private EditText postcode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        LinearLayout form = new LinearLayout(getActivity());
        form.setOrientation(LinearLayout.VERTICAL);
        cardNumber = addField(form, "Card number", InputType.TYPE_CLASS_NUMBER);
        expiryDate = addField(form, "Expiry date (MM/YY)", InputType.TYPE_CLASS_DATETIME);
        securityCode = addField(form, "Security code", InputType.TYPE_CLASS_NUMBER);
        if (Judo.isAvsEnabled()) {
            postcode = addField(form, "Billing postcode", InputType.TYPE_CLASS_TEXT);
        }
        Button addCard = new Button(getActivity());
        addCard.setText("Add card");
        addCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                register();
            }
        });
        form.addView(addCard);
        return form;
    }

    private EditText addField(LinearLayout form, String hint, int inputType) {
        EditText field = new EditText(getActivity());
        field.setHint(hint);
        field.setInputType(inputType);
        form.addView(field);
        return field;
    }

    private void register() {
        String number = cardNumber.getText().toString().replaceAll("[\\s-]", "");
        String expiry = expiryDate.getText().toString().trim();
        String code = securityCode.getText().toString().trim();
        int type = cardType(number);

        boolean valid = true;
        if (!number.matches("\\d{12,19}") || !passesLuhn(number)) {
            cardNumber.setError("Check the card number");
            valid = false;
        } else if (type == TYPE_AMEX && !Judo.isAmexEnabled()) {
            cardNumber.setError("American Express is not accepted");
            valid = false;
        }
        if (!isFutureExpiry(expiry)) {
            expiryDate.setError("Check the expiry date");
            valid = false;
        }
        if (!code.matches(type == TYPE_AMEX ? "\\d{4}" : "\\d{3}")) {
            securityCode.setError("Check the security code");
            valid = false;
        }
        if (postcode != null && postcode.getText().toString().trim().isEmpty()) {
            postcode.setError("Enter the billing postcode");
            valid = false;
        }
        if (!valid) {
            return;
        }

        JudoOptions options = getArguments() == null ? null : (JudoOptions) getArguments().getParcelable(JUDO_OPTIONS);
        String consumerRef = options == null ? null : options.getConsumerRef();
        // The same consumer reference always maps to the same consumer token.
        String consumerToken = UUID.nameUUIDFromBytes(String.valueOf(consumerRef).getBytes(StandardCharsets.UTF_8)).toString();
        Consumer consumer = new Consumer(consumerToken, consumerRef);
        String receiptId = UUID.randomUUID().toString();

        // Nothing is sent anywhere. The Judo SDK submits the card to Judo's service and reports
        // the service's answer, but this stub takes the result code from the setting held in Judo,
        // so a form that passes validation has not had its card checked.
        int resultCode = Judo.getOutcome();
        Intent data = new Intent();
        if (resultCode == Judo.RESULT_SUCCESS) {
            // The card token and the receipt id are random UUIDs made on the device, where the
            // Judo SDK takes them from the receipt that Judo's service returns. Only the last four
            // digits, the card type and the expiry come from the form.
            CardToken card = new CardToken(UUID.randomUUID().toString(), number.substring(number.length() - 4), type, expiry.replace("/", ""));
            data.putExtra(JUDO_RECEIPT, new Receipt(receiptId, "Success", "Card registered", consumer, card));
        } else if (resultCode == Judo.RESULT_DECLINED) {
            data.putExtra(JUDO_RECEIPT, new Receipt(receiptId, "Declined", "Card declined", consumer, null));
        }
        deliverResult(getActivity(), resultCode, data);
    }

    /** Hands the result to the host activity's onActivityResult, as a finished request 100. */
    private static void deliverResult(Activity activity, int resultCode, Intent data) {
        try {
            Method onActivityResult = Activity.class.getDeclaredMethod("onActivityResult", int.class, int.class, Intent.class);
            onActivityResult.setAccessible(true);
            onActivityResult.invoke(activity, REGISTER_CARD_REQUEST, resultCode, data);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    private static int cardType(String number) {
        if (number.startsWith("4")) {
            return TYPE_VISA;
        }
        if (number.startsWith("34") || number.startsWith("37")) {
            return TYPE_AMEX;
        }
        int two = number.length() >= 2 ? Integer.parseInt(number.substring(0, 2)) : 0;
        int four = number.length() >= 4 ? Integer.parseInt(number.substring(0, 4)) : 0;
        if ((two >= 51 && two <= 55) || (four >= 2221 && four <= 2720)) {
            return TYPE_MASTERCARD;
        }
        if (two == 50 || (two >= 56 && two <= 58) || two == 63 || two == 67) {
            return TYPE_MAESTRO;
        }
        return TYPE_UNKNOWN;
    }

    private static boolean passesLuhn(String number) {
        int sum = 0;
        for (int i = 0; i < number.length(); i++) {
            int digit = number.charAt(number.length() - 1 - i) - '0';
            if (i % 2 == 1) {
                digit *= 2;
                if (digit > 9) {
                    digit -= 9;
                }
            }
            sum += digit;
        }
        return sum % 10 == 0;
    }

    /** MM/YY, not before the current month. */
    private static boolean isFutureExpiry(String expiry) {
        if (!expiry.matches("\\d{2}/\\d{2}")) {
            return false;
        }
        int month = Integer.parseInt(expiry.substring(0, 2));
        int year = 2000 + Integer.parseInt(expiry.substring(3, 5));
        Calendar now = Calendar.getInstance();
        int thisYear = now.get(Calendar.YEAR);
        int thisMonth = now.get(Calendar.MONTH) + 1;
        return month >= 1 && month <= 12 && (year > thisYear || (year == thisYear && month >= thisMonth));
    }
}
