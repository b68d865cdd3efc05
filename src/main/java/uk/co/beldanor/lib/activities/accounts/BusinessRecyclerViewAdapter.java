/*
 * Binds a list of accounts to a RecyclerView. onCreateViewHolder inflates an item_business_account
 * row, and onBindViewHolder puts the name of the account at that position into the row's tvTitle
 * and wires the row's click to the listener. getItemCount sizes the list from the same list.
 */
package uk.co.beldanor.lib.activities.accounts;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.List;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.accounts.fragments.BusinessListFragment;
import uk.co.beldanor.lib.db.account_models.Account;

/**
 * One row per stored business account, showing its name; a tap on a row hands its account to the
 * listener.
 */
public class BusinessRecyclerViewAdapter extends RecyclerView.Adapter<BusinessRecyclerViewAdapter.AccountViewHolder> {

    /**
     * Held by reference and not copied, so the caller's later edits to the list show only once the
     * adapter is notified.
     */
    private final List<Account> mAccounts;
    private final BusinessListFragment.OnListFragmentInteractionListener mListener;

    public BusinessRecyclerViewAdapter(List<Account> accounts,
                                       BusinessListFragment.OnListFragmentInteractionListener listener) {
        mAccounts = accounts;
        mListener = listener;
    }

    @Override
    public AccountViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // The parent is passed so the row gets its layout params, and attachToRoot is false
        // because RecyclerView adds the row itself.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_business_account, parent, false);
        return new AccountViewHolder(view);
    }

    @Override
    public void onBindViewHolder(AccountViewHolder holder, int position) {
        // Declared final so the click handler reports the account bound here; rebinding the holder
        // replaces the handler.
        final Account account = mAccounts.get(position);
        holder.mTvName.setText(account.name);
        holder.itemView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onBusinessListFragmentInteraction(account);
            }
        });
    }

    @Override
    public int getItemCount() {
        return mAccounts.size();
    }

    class AccountViewHolder extends RecyclerView.ViewHolder {

        private final TextView mTvName;

        AccountViewHolder(View v) {
            super(v);
            // Looked up once per holder, so binding does not search the row's views again.
            mTvName = (TextView) v.findViewById(R.id.tvTitle);
        }
    }
}
