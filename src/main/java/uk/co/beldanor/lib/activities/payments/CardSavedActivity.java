/*
 * Confirms a newly saved card, showing its last four digits, expiry month and year, and name from
 * the Card in the "card" extra. The "fromBooking" extra changes the screen in two ways. It hides
 * the add-another button, and it makes Done simply close instead of opening ListCardsActivity with
 * the card and a displayPopup flag. Both exits finish this screen, so it does not stay on the back
 * stack.
 */
package uk.co.beldanor.lib.activities.payments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.ListCardsActivity;
import uk.co.beldanor.lib.activities.patterns.AmberActivity;
import uk.co.beldanor.lib.activities.patterns.DangerousPermissionGroup;
import uk.co.beldanor.lib.db.entities.Card;
import uk.co.beldanor.lib.utils.UiUtils;

/**
 * Activity for the screen that confirms the card addition.
 */
public class CardSavedActivity extends AmberActivity {

    private TextView lastFour;
    private TextView monthCard;
    private TextView yearCard;
    private TextView nameCard;
    private Card card;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.actv_card_saved);

        // init toolbar
        Toolbar toolbar = findViewById(R.id.actionBar);
        setSupportActionBar(toolbar);

        lastFour = findViewById(R.id.lastFourCard);
        monthCard = findViewById(R.id.monthCard);
        yearCard = findViewById(R.id.yearCard);
        nameCard = findViewById(R.id.nameCard);
        // This extra supplies every value shown below; month and year come from the Card's
        // accessors, not from raw fields.
        card = getIntent().getParcelableExtra("card");

        lastFour.setText(card.cardLastfour);
        monthCard.setText(card.getMonth());
        yearCard.setText(card.getYear());
        nameCard.setText(card.cardName);

        Button addCard = findViewById(R.id.addOtherCard);
        if(getIntent().getBooleanExtra("fromBooking", false)) {
            // INVISIBLE keeps the button's space in the layout, unlike GONE, so the rest of the
            // screen stays in place.
            addCard.setVisibility(View.INVISIBLE);
        } else {
            addCard.setBackground(UiUtils.getTintedDrawable(this, getResources(), R.drawable.ic_add_another_card, R.color.orange));
        }
    }

    /**
     * Opens the card list with the payment flag set, then finishes so that back does not return to
     * this confirmation.
     */
    public void onClickAnother(View view) {
        Intent intent = new Intent(this, ListCardsActivity.class);
        intent.putExtra("payment", true);
        startActivity(intent);
        finish();
    }

    public void onClickDone(View view) {
        // In the booking flow, Done only closes this screen; otherwise it opens the card list,
        // passing the saved card so the list can show its popup.
        if(getIntent().getBooleanExtra("fromBooking", false)) {
            finish();
        } else {
            Intent intent = new Intent(this, ListCardsActivity.class);
            intent.putExtra("displayPopup", true);
            intent.putExtra("card", card);
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void checkPermissions() {
        _checkAllPermissions(this, null, DangerousPermissionGroup.ALL);
    }

    @Override
    public void onPermissionDenied(String permission) {
    }
}
