/*
 * Exercises business accounts end to end. An identifier typed into the add-account dialog brings
 * up the looked-up account's sign-in fragment in the activity's fragment container. A user picked
 * from the list, or typed, signs in with a password, and the account is then listed, stored in
 * Realm with its current user and offered as a payment option on the booking screen. Other cases
 * cover recreation during a look-up, answering further-detail questions, refused identifiers and
 * passwords, and deleting an account. Fragments change asynchronously, so the local await waits
 * for the container to hold the wanted class with its view built before anything is touched.
 */
package uk.co.beldanor.lib.activities.accounts;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import io.realm.Realm;
import io.realm.RealmList;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import uk.co.beldanor.lib.AppTest;
import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.accounts.fragments.BusinessAccountAuthFragment;
import uk.co.beldanor.lib.activities.accounts.fragments.BusinessAccountFurtherDetailsFragment;
import uk.co.beldanor.lib.activities.accounts.fragments.BusinessListFragment;
import uk.co.beldanor.lib.activities.booking.BookingActivity;
import uk.co.beldanor.lib.db.LocationDetails;
import uk.co.beldanor.lib.db.account_models.Account;
import uk.co.beldanor.lib.db.account_models.AccountDetail;
import uk.co.beldanor.lib.db.account_models.RealmString;

public class BusinessAccountsActivityTest extends AppTest {

    @Test
    public void addedAccountUserSignsInAndIsOfferedWhenBooking() {
        registeredUser("Ann Smith", "ann@example.org", "+447700900123");
        BusinessAccountsActivity accounts = open(BusinessAccountsActivity.class, new Intent());

        addAccount(accounts, "NWIDGETS");
        BusinessAccountAuthFragment auth = await(accounts, BusinessAccountAuthFragment.class);
        assertEquals("Northern Widgets Ltd", text(auth.getView(), R.id.header_account_name));
        signIn(auth, "Alice Smith", "widgets1");

        BusinessListFragment list = await(accounts, BusinessListFragment.class);
        RecyclerView rows = list.getView().findViewById(R.id.list);
        await(() -> rows.getChildCount() == 1);
        assertEquals("Northern Widgets Ltd", text(rows.getChildAt(0), R.id.tvTitle));
        // The stored account's current user holds the signed-in user's id and is marked
        // authenticated.
        Account stored = Realm.getDefaultInstance().where(Account.class).findFirst();
        assertEquals("5001", stored.currentUser.user_id);
        assertTrue(stored.currentUser.isAuthenticated);

        BookingActivity booking = open(BookingActivity.class, new Intent().putExtra("location_item", leedsStation()));
        // With a signed-in account stored, the booking screen shows the pay-by-account button.
        assertEquals(View.VISIBLE, booking.findViewById(R.id.btn_pay_account).getVisibility());
    }

    @Test
    public void typedUserNameSignsIn() {
        registeredUser("Ann Smith", "ann@example.org", "+447700900123");
        BusinessAccountsActivity accounts = open(BusinessAccountsActivity.class, new Intent());
        addAccount(accounts, "NWIDGETS");
        View auth = await(accounts, BusinessAccountAuthFragment.class).getView();

        ((AutoCompleteTextView) auth.findViewById(R.id.account_spinner)).setText("Bob Jones");
        TextInputLayout password = auth.findViewById(R.id.account_password_wrapper);
        password.getEditText().setText("widgets2");
        auth.findViewById(R.id.account_verify_btn).performClick();

        // No error on the password field means the typed user and password were accepted.
        assertNull(password.getError());
        await(accounts, BusinessListFragment.class);
        assertEquals("5002", Realm.getDefaultInstance().where(Account.class).findFirst().currentUser.user_id);
    }

    @Test
    public void accountLookedUpAcrossARecreationCanBeAddedAgain() {
        registeredUser("Ann Smith", "ann@example.org", "+447700900123");
        ActivityController<BusinessAccountsActivity> controller =
                Robolectric.buildActivity(BusinessAccountsActivity.class, new Intent()).setup();
        addAccount(controller.get(), "NWIDGETS");

        // rotated while the look-up is on its way
        BusinessAccountsActivity accounts = controller.recreate().get();
        // The add button is used again on the recreated instance, and its look-up must still reach
        // the sign-in fragment with the account's name.
        addAccount(accounts, "NWIDGETS");

        BusinessAccountAuthFragment auth = await(accounts, BusinessAccountAuthFragment.class);
        assertEquals("Northern Widgets Ltd", text(auth.getView(), R.id.header_account_name));
    }

    @Test
    public void furtherDetailsAreReadAsTheFieldsTheyWereGiven() {
        registeredUser("Ann Smith", "ann@example.org", "+447700900123");
        Account account = new Account();
        account.id = "399";
        account.name = "Leeds Couriers";
        account.users = new RealmList<>();
        account.account_fields = new RealmList<>();
        // a text detail that lists values, and a select detail that lists none
        account.account_fields.add(detail("7", "text", "Sales", "Finance"));
        account.account_fields.add(detail("8", "select"));
        Realm.getDefaultInstance().executeTransaction(realm -> realm.copyToRealmOrUpdate(account));
        BookingActivity booking = open(BookingActivity.class, new Intent().putExtra("location_item", leedsStation()));
        // Pending transactions run at once so the dialog fragment's view exists when it is looked
        // up by its tag.
        BusinessAccountFurtherDetailsFragment.newInstance(account).show(booking.getSupportFragmentManager(), "DetailsDialog");
        booking.getSupportFragmentManager().executePendingTransactions();
        View details = booking.getSupportFragmentManager().findFragmentByTag("DetailsDialog").getView();
        LinearLayout fields = details.findViewById(R.id.account_further_detail_container);
        ((TextInputLayout) fields.getChildAt(1).findViewById(R.id.account_further_detail_wrapper)).getEditText().setText("4711");

        details.findViewById(R.id.account_further_verify_btn).performClick();

        assertEquals("Sales", account.account_fields.get(0).getAnswer());
        assertEquals("4711", account.account_fields.get(1).getAnswer());
    }

    @Test
    public void unknownAccountAndWrongPasswordAreRefused() {
        registeredUser("Ann Smith", "ann@example.org", "+447700900123");
        BusinessAccountsActivity accounts = open(BusinessAccountsActivity.class, new Intent());

        TextInputLayout identifier = addAccount(accounts, "NOSUCHFIRM");
        // String.valueOf turns a null error into the text null, so the comparison simply fails
        // until account_error appears on the dialog field.
        await(() -> accounts.getString(R.string.account_error).equals(String.valueOf(identifier.getError())));
        // The same dialog is still the latest one, so correcting the text and pressing its
        // positive button again retries the look-up.
        identifier.getEditText().setText("NWIDGETS");
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        BusinessAccountAuthFragment auth = await(accounts, BusinessAccountAuthFragment.class);
        // This password is the wrong one for this user: the sign-in fragment stays visible and no
        // current user is stored.
        signIn(auth, "Alice Smith", "widgets2");
        TextInputLayout password = auth.getView().findViewById(R.id.account_password_wrapper);
        await(() -> accounts.getString(R.string.account_error).equals(String.valueOf(password.getError())));
        assertTrue(auth.isVisible());
        assertEquals(null, Realm.getDefaultInstance().where(Account.class).findFirst().currentUser);
    }

    @Test
    public void deletedAccountLeavesTheList() {
        registeredUser("Ann Smith", "ann@example.org", "+447700900123");
        BusinessAccountsActivity accounts = open(BusinessAccountsActivity.class, new Intent());
        addAccount(accounts, "NWIDGETS");
        signIn(await(accounts, BusinessAccountAuthFragment.class), "Alice Smith", "widgets1");
        RecyclerView rows = await(accounts, BusinessListFragment.class).getView().findViewById(R.id.list);
        await(() -> rows.getChildCount() == 1);

        // Tapping the listed row returns to the sign-in fragment, whose menu offers delete;
        // confirming removes the account from the list and from Realm.
        rows.getChildAt(0).performClick();
        await(accounts, BusinessAccountAuthFragment.class);
        assertTrue(shadowOf(accounts).clickMenuItem(R.id.action_delete));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        RecyclerView emptied = await(accounts, BusinessListFragment.class).getView().findViewById(R.id.list);
        assertEquals(0, emptied.getAdapter().getItemCount());
        assertEquals(null, Realm.getDefaultInstance().where(Account.class).findFirst());
    }

    /** Taps add account and enters the identifier in the dialog; returns the dialog's field. */
    private static TextInputLayout addAccount(BusinessAccountsActivity accounts, String identifier) {
        accounts.findViewById(R.id.btn_add_account).performClick();
        // The latest dialog is the one the add button just opened; its field is returned so
        // callers can read its error or retype it.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        TextInputLayout field = dialog.findViewById(R.id.account_id_wrapper);
        field.getEditText().setText(identifier);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        return field;
    }

    /**
     * Picks the user from the account's user list (as a tap on its drop-down row), types the
     * password and taps verify.
     */
    private static void signIn(BusinessAccountAuthFragment auth, String user, String password) {
        View view = auth.getView();
        AutoCompleteTextView users = view.findViewById(R.id.account_spinner);
        // A detached ListView over the text view's adapter stands in for the drop-down, so the
        // listener gets a real AdapterView; the loop has no upper bound, so the user must be in
        // the list.
        ListView dropDown = new ListView(users.getContext());
        dropDown.setAdapter(users.getAdapter());
        int position = 0;
        while (!user.equals(dropDown.getItemAtPosition(position))) {
            position++;
        }
        // The text is set before the callback as a real selection would, and the position doubles
        // as the item id.
        users.setText(user);
        users.getOnItemClickListener().onItemClick(dropDown, null, position, position);
        ((TextInputLayout) view.findViewById(R.id.account_password_wrapper)).getEditText().setText(password);
        view.findViewById(R.id.account_verify_btn).performClick();
    }

    /** Waits until the fragment of the class is the one shown. */
    private static <T extends Fragment> T await(BusinessAccountsActivity accounts, Class<T> cls) {
        final Fragment[] shown = new Fragment[1];
        // shown[0] is assigned inside the condition so the last fragment seen can be returned; the
        // wait ends only once it is of the class and its view exists.
        await(() -> cls.isInstance(shown[0] = accounts.getSupportFragmentManager().findFragmentById(R.id.fragment_container))
                && shown[0].getView() != null);
        return cls.cast(shown[0]);
    }

    /**
     * Titles and descriptions derive from the id, so id 7 gives Question 7 and Answer 7; values
     * become RealmString entries in the order given.
     */
    private static AccountDetail detail(String id, String type, String... values) {
        AccountDetail detail = new AccountDetail();
        detail.id = id;
        detail.title = "Question " + id;
        detail.description = "Answer " + id;
        detail.type = type;
        detail.values = new RealmList<>();
        for (String value : values) {
            detail.values.add(new RealmString(value));
        }
        return detail;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /**
     * The pickup sent to the booking screen as its location_item extra, with one passenger.
     */
    private static LocationDetails leedsStation() {
        LocationDetails place = new LocationDetails();
        place.description = "Leeds Station, New Station Street, Leeds, LS1 4DY";
        place.latitude = 53.7953;
        place.longitude = -1.5476;
        place.numberOfPassengers = 1;
        return place;
    }
}
