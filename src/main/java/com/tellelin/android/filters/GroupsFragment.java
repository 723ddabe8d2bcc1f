/*
 * Shows organization groups for the filter screen as a checkable list and hands the chosen groups
 * back to the hosting activity. onCreate reads the column count and optional customer from the
 * arguments and gets the shared managers; onCreateView signals the start of a refresh and, when
 * online, requests either that customer's group tree or the user's own tree, with this fragment as
 * the callback. Each of the two handle callbacks builds the list through displayListGroups and
 * signals the end of the refresh. The save menu action returns the adapter's selection with the
 * customer, or asks the host to close when no list was built.
 */
package com.tellelin.android.filters;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.snackbar.Snackbar;
import com.tellelin.android.R;
import com.tellelin.android.data.OrganizationGroupTreeTO;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.network.NetworkConnectivityManager;
import com.tellelin.android.network.rest.asynctasks.CustomerWSAsyncTasks;
import com.tellelin.android.ui.OkAlert;

import java.util.ArrayList;
import java.util.List;

public class GroupsFragment extends Fragment implements GetGroupsTreeListener {

    private final String TAG_LOGS = GroupsFragment.class.getSimpleName();

    private static final String ARG_COLUMN_COUNT = "column-count";
    private static final String ARG_SELECTED_CUSTOMER = "selectedCustomer";
    /**
     * Stays 1 when no arguments are given; 1 or less gives a vertical list, anything larger a grid
     * with that many columns.
     */
    private int mColumnCount = 1;
    private OnGroupsFragmentInteractionListener mListener;

    /**
     * May be null, in which case the user's own group tree is loaded instead of a customer's.
     */
    private OrganizationGroupTreeTO selectedCustomer;
    private GroupsRecyclerViewAdapter adapter;
    private CustomerWSAsyncTasks customerWSAsyncTasks;
    private FilterManager filterManager;
    /**
     * Read once in onCreate; decides whether stored group selections must match the shown customer
     * before they are reused.
     */
    private boolean isSuperOperator;

    /**
     * Only acts when the root view is a RecyclerView; when the view is already gone getView()
     * returns null, nothing is shown and the previous adapter, if any, stays in place. The host
     * activity must be a FilterActivity for the cast to succeed.
     */
    private void displayListGroups(List<OrganizationGroupTreeTO> groups) {
        List<OrganizationGroupTreeTO> groupsFlat = CustomerHelper.treeViewFlat(groups);

        // Set the adapter
        if (getView() instanceof RecyclerView) {
            Context context = getView().getContext();
            RecyclerView recyclerView = (RecyclerView) getView();
            if (mColumnCount <= 1) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            } else {
                recyclerView.setLayoutManager(new GridLayoutManager(context, mColumnCount));
            }
            if (isSuperOperator) {
                // Stored group ids belong to the stored customer, so they are pre-checked only
                // when that customer is the one shown here; a different customer, or none, starts
                // with nothing checked.
                if(selectedCustomer != null && filterManager.getSelectedCustomerId() == selectedCustomer.getOrganizationId()) {
                    adapter = new GroupsRecyclerViewAdapter(groupsFlat, filterManager.getSelectedGroupIds(), (FilterActivity) getActivity());
                }
                else{
                    adapter = new GroupsRecyclerViewAdapter(groupsFlat, new ArrayList<Long>(), (FilterActivity) getActivity());
                }
            } else {
                // Users without that role pick no customer, so the stored group ids are always
                // used.
                adapter = new GroupsRecyclerViewAdapter(groupsFlat, filterManager.getSelectedGroupIds(), (FilterActivity) getActivity());
            }
            recyclerView.setAdapter(adapter);
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Arguments survive the system recreating the fragment, unlike fields; the customer must be
     * Serializable and may be null.
     */
    @SuppressWarnings("unused")
    public static GroupsFragment newInstance(int columnCount, OrganizationGroupTreeTO customer) {
        GroupsFragment fragment = new GroupsFragment();
        Bundle args = new Bundle();
        args.putInt(ARG_COLUMN_COUNT, columnCount);
        args.putSerializable(ARG_SELECTED_CUSTOMER, customer);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void handleGetGroupsTree(List<OrganizationGroupTreeTO> groups) {
        Log.d(TAG_LOGS,"handle getGroupsTree");
        if (null != groups) {
            displayListGroups(groups);
        }

        if(null != mListener)
            mListener.onListEndingRefresh();
    }

    @Override
    public void handleGetGroupsTreeForCustomer(List<OrganizationGroupTreeTO> groups) {
        Log.d(TAG_LOGS,"handle groupsTreeForCustomer");
        if (null != groups) {
            displayListGroups(groups);
        }
        if(null != mListener)
            mListener.onListEndingRefresh();


        // selectedCustomer is set here, because onCreateView only requests the per-customer tree
        // when it is non-null. A screen left before the answer came has no view to show it on.
        if (getView() != null) {
            // The customer's name is formatted into the filtered_by_customer string resource.
            Snackbar.make(getView(),String.format(getString(R.string.filtered_by_customer), selectedCustomer.getName()), Snackbar.LENGTH_LONG).show();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnGroupsFragmentInteractionListener) {
            mListener = (OnGroupsFragmentInteractionListener) context;
        } else {
            // Failing here, at attach time, keeps later calls on mListener from needing a type
            // check.
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }

        // Sets the activity title as soon as the fragment is attached, before any view exists.
        getActivity().setTitle(R.string.app_groups_name);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This fragment has menu items to contribute
        setHasOptionsMenu(true);

        if (getArguments() != null) {
            mColumnCount = getArguments().getInt(ARG_COLUMN_COUNT);
            selectedCustomer = (OrganizationGroupTreeTO) getArguments().getSerializable(ARG_SELECTED_CUSTOMER);
        }
        // The user manager is only needed here to read the role once.
        final UserManager userManager = UserManager.getInstance(getContext());
        filterManager = FilterManager.getInstance(getContext());

        customerWSAsyncTasks =  new CustomerWSAsyncTasks(getContext());
        isSuperOperator = userManager.isUserInRoleSuperOperator();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu,inflater);
        inflater.inflate(R.menu.filter, menu);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_groups_list, container, false);

        // Called before the network check, so the host sees a refresh start even when no request
        // is made.
        mListener.onListStartingRefresh();
        if(!isNetworkAvailable()){
            // Offline: only an alert is shown and no request is sent, so adapter stays null and
            // saving will call forceClose.
            OkAlert okAlert = new OkAlert(getActivity(), R.string.no_network_connection, true);
        }
        else if(selectedCustomer != null){
            customerWSAsyncTasks.getGroupsTreeForCustomer(selectedCustomer.getOrganizationId(), this);
        }else{
            customerWSAsyncTasks.getGroupsTree(this);
        }

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // adapter is null until a tree answer has arrived, as when offline or while the request is
        // pending.
        if (id == R.id.action_save) {
            if(adapter == null){
                mListener.forceClose();
            }
            else {
                // getSelectedGroups gives null, not an empty list, when nothing is checked, which
                // the listener's @Nullable allows.
                mListener.onGroupsSelected(selectedCustomer, adapter.getSelectedGroups());
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private boolean isNetworkAvailable() {
        return NetworkConnectivityManager.isOnline(getActivity());
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnGroupsFragmentInteractionListener {
        void onListStartingRefresh();
        void onListEndingRefresh();
        void forceClose();
        void onGroupsSelected(@Nullable OrganizationGroupTreeTO selectedCustomer,
                              @Nullable List<OrganizationGroupTreeTO> selectedGroup);
    }
}
