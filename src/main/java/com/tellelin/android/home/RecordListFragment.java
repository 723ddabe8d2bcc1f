/*
 * Shows the records fetched from a web service in a swipe-to-refresh list and reports each outcome
 * to the hosting activity. loadRecordsData starts a fetch through RecordWSAsyncTasks, filtered by
 * the stored group ids when there are any. The isLoading flag keeps a second fetch from starting
 * while one is pending. Results return through handleRecordsList or handleRecordsListError, which
 * refill or leave the list blank, hide the spinners and tell the listener whether the list is
 * empty. The views and the task object exist only after onViewCreated, so every method that
 * touches them needs that call to have run first.
 */
package com.tellelin.android.home;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

import androidx.annotation.StringRes;
import androidx.fragment.app.ListFragment;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tellelin.android.R;
import com.tellelin.android.VPApplication;
import com.tellelin.android.data.RecordTO;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.network.NetworkConnectivityManager;
import com.tellelin.android.network.rest.asynctasks.RecordWSAsyncTasks;
import com.tellelin.android.ui.OkAlert;

import java.util.List;

public class RecordListFragment extends ListFragment implements GetRecordListListener {

	/**
	 * The host implements this: onRecordSelected receives a tapped record, and onListChanged runs
	 * after every fetch with an emptiness flag and the string resource to show, either the
	 * empty-list text or an error text.
	 */
	public interface RecordListFragmentListener {
		void onRecordSelected(RecordTO recordTO);
		void onListChanged(boolean isEmpty, int recordsLabelID);
	}

	private String TAG_LOGS = ListFragment.class.getSimpleName();
	private RecordListFragmentListener mListener;

	private ListView listView;
	private ProgressBar loadIndicator;
	private ArrayAdapter recordListAdapter;
	private SwipeRefreshLayout swipeRefreshLayout;

	private UserManager userManager;

	private RecordWSAsyncTasks recordWSAsyncTasks;

	/**
	 * Set when a fetch starts and cleared by its callback or by cancelLoading; while it is true,
	 * loadRecordsData does nothing, so repeated pull-to-refresh gestures do not stack requests.
	 */
	private boolean isLoading;

	/**
	 * Null or empty means the fetch runs without a group filter.
	 */
	private List<Long> selectedGroupsIds;

	/**
	 * Used on an empty result, an error and cancellation, so the next loadRecordsData call is not
	 * blocked by a request that will never report.
	 */
	private void cancelLoading() {
		isLoading = false;
		showLoadIndicator(false);
	}

	/**
	 * Sets the user manager and listener before attach; the cast throws ClassCastException if the
	 * context does not implement the listener. onAttach and onCreateView set both again, so an
	 * instance the system recreates without this factory still gets them.
	 */
	public static RecordListFragment newInstance(Context context) {
		RecordListFragment fragment = new RecordListFragment();
		fragment.userManager = UserManager.getInstance(context.getApplicationContext());
		fragment.mListener = (RecordListFragmentListener)context;
		return fragment;
	}

	/**
	 * Showing detaches the adapter so old rows vanish behind the spinner; hiding also stops the
	 * pull-to-refresh animation started by the swipe gesture.
	 */
	private void showLoadIndicator(boolean show) {
		if (show) {
			listView.setAdapter(null);
			loadIndicator.setVisibility(View.VISIBLE);
		} else {
			loadIndicator.setVisibility(View.GONE);
			swipeRefreshLayout.setRefreshing(false);
		}
	}

	/**
	 * Also resets the loading flag, so a later load can start even though the cancelled request
	 * never calls back.
	 */
	public void cancelAsynkTasks() {
		recordWSAsyncTasks.cancelTasks();
		cancelLoading();
	}

	/**
	 * implements GetRecordListListener, callback from  RecordWSAsyncTasks
	 */
	@Override
	public void handleRecordsList(final List<RecordTO> recordsList) {
		Log.d(TAG_LOGS, "handleRecordsList");
		// A result arriving after detach is dropped without touching views or the listener.
		if (isDetached()) {
			return;
		}
		isLoading = false;
		// An empty result leaves the list blank, because showLoadIndicator(true) detached the
		// adapter when the fetch started.
		if (recordsList.isEmpty()) {
			Log.v(TAG_LOGS, "RecordsList is empty");
			cancelLoading();
		} else {
			// Created lazily; initFragment sets it to null so a new group selection gets a fresh
			// adapter. clear then addAll replaces the rows rather than appending.
			if (recordListAdapter == null) {
				recordListAdapter = new RecordListAdapter(getActivity());
			}
			recordListAdapter.clear();
			recordListAdapter.addAll(recordsList);
			// Reattached here because the adapter was removed from the list when the spinner was
			// shown.
			listView.setAdapter(recordListAdapter);
			recordListAdapter.notifyDataSetChanged();

			showLoadIndicator(false);
			Log.v(TAG_LOGS, "RecordsList loaded");
		}
		// Runs for both branches; an empty list gives onListChanged(true,
		// R.string.record_list_empty).
		mListener.onListChanged(recordsList.isEmpty(), R.string.record_list_empty);
	}

	@Override
	public void handleRecordsListError(@StringRes int error) {
		cancelLoading();
		Log.w(TAG_LOGS, "RecordsList is null. Maybe no internet connection or server problem?");
		// The error resource goes to the host unchanged, with the list reported as empty.
		mListener.onListChanged(true, error);
	}

	/**
	 * Dropping the adapter makes isListDisplayed false until the next non-empty result arrives.
	 */
	public void initFragment(List<Long> selectedGroupsIds) {
		Log.d(TAG_LOGS, "initFragment");
		this.selectedGroupsIds = selectedGroupsIds;
		recordListAdapter = null;
		if (listView != null) {
			loadRecordsData();
		}
	}

	public void loadRecordsData() {
		// Without a current user an alert is shown and no fetch starts.
		if (userManager.getCurrentUser() == null) { // Should not happen
			Log.e(TAG_LOGS, "loadRecordsData, currentUser is null. Should not happen...");
			new OkAlert(getActivity(), R.string.no_currentuser, false);
			return;
		}
		if (!isLoading) {
			showLoadIndicator(true);
			// With ids the group-filtered request is used; null or an empty list falls through to
			// the unfiltered request.
			if (selectedGroupsIds != null && !selectedGroupsIds.isEmpty()) {
				isLoading = true;
				recordWSAsyncTasks.getRecords(selectedGroupsIds, this);
			} else {
				Log.d(TAG_LOGS, "loadRecordsData, start service: getRecords");
				isLoading = true;
				recordWSAsyncTasks.getRecords(this);
			}
		}
	}

	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception.
		if (context instanceof RecordListFragmentListener) {
			mListener = (RecordListFragmentListener)context;
		} else {
			throw new RuntimeException(context.toString() + " must implement RecordListFragmentListener");
		}

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Log.d(TAG_LOGS, "onCreateView");

		super.onCreateView(inflater, container, savedInstanceState);

		setHasOptionsMenu(true);

		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.fragment_recordlist, container, false);
		userManager = UserManager.getInstance(getActivity().getApplicationContext());
		return view;
	}

	@Override
	public void onDetach() {
		super.onDetach();
		mListener = null;
	}

	@Override
	public void onPause() {
		super.onPause();
		// Cancelling here also clears isLoading, so a resumed fragment can load again.
		cancelAsynkTasks();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		Log.d(TAG_LOGS, "onViewCreated");

		super.onViewCreated(view, savedInstanceState);

		swipeRefreshLayout = view.findViewById(R.id.record_swipe_refresh_layout);
		swipeRefreshLayout.setOnRefreshListener(
				new SwipeRefreshLayout.OnRefreshListener() {
					@Override
					public void onRefresh() {
						loadRecordsData();
					}
				}
		);

		listView = view.findViewById(android.R.id.list);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap only reaches the host while the device is online; otherwise an alert is
				// shown and the selection is dropped.
				if (isNetworkAvailable()) {
					mListener.onRecordSelected((RecordTO)parent.getItemAtPosition(position));
				} else {
					new OkAlert(getActivity(), R.string.no_network_connection, false);
				}
			}
		});
		// Reuses any adapter kept from an earlier view, so rows return when the view is recreated;
		// a null adapter leaves the list empty.
		listView.setAdapter(recordListAdapter);

		loadIndicator = view.findViewById(R.id.loadingIndicator);
		// The task object is created per view, which is why cancelAsynkTasks and loadRecordsData
		// need onViewCreated to have run.
		recordWSAsyncTasks = new RecordWSAsyncTasks(view.getContext());
	}

	private boolean isNetworkAvailable() {
		return NetworkConnectivityManager.isOnline(getActivity());
	}

	/**
	 * True once a non-empty result has built the adapter, until initFragment resets it.
	 */
	public boolean isListDisplayed() {
		return recordListAdapter != null;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The tasks of the view go with it: a failed fetch no longer waits for the network
		((VPApplication) requireContext().getApplicationContext()).getNetworkStateReceiver().removeListener(recordWSAsyncTasks);
	}

	@Override
	public void onResume() {
		super.onResume();
	}
}
