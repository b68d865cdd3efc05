package uk.co.beldanor.lib.activities.accounts.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import java.util.List;

import uk.co.beldanor.lib.R;
import uk.co.beldanor.lib.activities.accounts.BusinessAccountsActivity;
import uk.co.beldanor.lib.activities.accounts.BusinessRecyclerViewAdapter;
import uk.co.beldanor.lib.db.account_models.Account;
import uk.co.beldanor.lib.networking.accounts.BusinessAccountsRepository;
import uk.co.beldanor.lib.view.DividerItemDecoration;

/**
 * A fragment representing a list of Items.
 * <p/>
 * Activities containing this fragment MUST implement the {@link OnListFragmentInteractionListener}
 * interface.
 */
public class BusinessListFragment extends Fragment {

    private List<Account> accounts;
    private BusinessAccountsRepository businessAccountsRepository;

    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public BusinessListFragment() {
    }

    /**
     * @return A new instance of fragment BusinessListFragment.
     */
    public static BusinessListFragment newInstance() {
        return new BusinessListFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // The host must be a BusinessAccountsActivity, and its repository must already be set
        // before the view is created.
        this.businessAccountsRepository = ((BusinessAccountsActivity)getActivity()).businessAccountsRepository;
        if(((BusinessAccountsActivity)getActivity()).drawerHelper != null) {
            ((BusinessAccountsActivity) getActivity()).drawerHelper.setTitle("Business Accounts");
        }
        //Query Realm for the business accounts list
        this.accounts = businessAccountsRepository.findAccounts();

        CoordinatorLayout view = (CoordinatorLayout) inflater.inflate(R.layout.fragment_business_account_list,container,false);
        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.list);
        FloatingActionButton btn = (FloatingActionButton) view.findViewById(R.id.fab);
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // mListener is set in onAttach and cleared in onDetach, so a click that arrives
                // after detach would throw.
                mListener.onBusinessListFragmentAdd();
            }
        });

        // Set the adapter
        Context context = view.getContext();
        recyclerView.setLayoutManager(new LinearLayoutManager(context));
        recyclerView.addItemDecoration(
                new DividerItemDecoration(ContextCompat.getDrawable(context, R.drawable.list_divider_mat), true, true));

        // The adapter is given the listener directly, so row taps are reported to the hosting
        // activity through onBusinessListFragmentInteraction.
        recyclerView.setAdapter(new BusinessRecyclerViewAdapter(accounts, mListener));
        return view;
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnListFragmentInteractionListener) {
            mListener = (OnListFragmentInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    private OnListFragmentInteractionListener mListener;
    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnListFragmentInteractionListener {
        void onBusinessListFragmentInteraction(Account item);

        void onBusinessListFragmentAdd();
    }
}
