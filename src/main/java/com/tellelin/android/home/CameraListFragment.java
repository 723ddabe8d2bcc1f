/*
 * Loads the user's camera list from a web service and shows it in a pull-to-refresh RecyclerView,
 * reporting emptiness and camera taps to the host activity. A load starts from initFragment, a
 * pull to refresh or a direct loadCamerasData call; isLoading blocks another request until the
 * success callback or cancelLoading clears it. onPause cancels requests and drops the adapter, so
 * the next successful load builds a fresh one. Dependencies come from newInstance or, for an
 * instance the system recreates, from onAttach. When the autologin resource flag is set, a load
 * that contains the configured demo camera opens it in the player.
 */
package com.tellelin.android.home;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tellelin.android.R;
import com.tellelin.android.VPApplication;
import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.CameraTO;
import com.tellelin.android.home.peopleCounter.CameraRecyclerListAdapter;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.network.NetworkConnectivityManager;
import com.tellelin.android.network.rest.asynctasks.BaseWSAsyncTasks;
import com.tellelin.android.network.rest.asynctasks.CameraListWSAsyncTask;
import com.tellelin.android.network.rest.responses.listeners.GetCameraListListener;
import com.tellelin.android.player.PlayerActivity;
import com.tellelin.android.ui.OkAlert;

import java.util.List;

/**
 * Fragment containing the list of Cameras. A selected camera is passed to the
 * {@link CameraListFragmentListener}.
 */
public class CameraListFragment extends Fragment implements GetCameraListListener {

    private String TAG_LOGS = CameraListFragment.class.getSimpleName();
    private RecyclerView listView;
    private SwipeRefreshLayout swipeRefreshLayout;
    private CameraRecyclerListAdapter cameraListAdapter;

    private ProgressBar loadIndicator;

    private CameraListFragmentListener mListener;

    private CameraListWSAsyncTask cameraListWSAsyncTask;
    private UserManager userManager;
    /**
     * Stays set once the demo camera has been opened, so later loads do not open it again.
     */
    private Long autoLoginCameraId;
    /**
     * True from the moment a request is sent until a callback or cancellation clears it.
     */
    private boolean isLoading;
    /**
     * Read only for the thumbnails preference when a new adapter is built.
     */
    SharedPreferences prefs;

    public CameraListFragment() {
        //Empty Constructor
    }

    /**
     * Needs the views from onViewCreated, since showLoadIndicator uses them without checks.
     */
    private void cancelLoading() {
        isLoading = false;
        showLoadIndicator(false);
    }

    /**
     * Dependencies are set here, not through arguments; an instance that the system makes again,
     * by the empty constructor, gets them in onAttach. The context must implement
     * CameraListFragmentListener, or the cast throws.
     */
    public static CameraListFragment newInstance(Context context) {
        CameraListFragment instance = new CameraListFragment();
        instance.userManager = UserManager.getInstance(context.getApplicationContext());
        instance.mListener = (CameraListFragmentListener) context;
        instance.cameraListWSAsyncTask = new CameraListWSAsyncTask(context);
        instance.prefs = PreferenceManager.getDefaultSharedPreferences(context);
        return instance;
    }

    /**
     * Local method to show or hide the loading indicator.
     *
     * @param displayStatus true -> start loading
     *                      false -> end loading
     */
    private void showLoadIndicator(boolean displayStatus) {
        // Starting a load clears the adapter so old rows vanish; ending one also stops the swipe
        // spinner, which a pull to refresh has started.
        if (displayStatus) {
            listView.setAdapter(null);
            loadIndicator.setVisibility(View.VISIBLE);
        } else {
            loadIndicator.setVisibility(View.GONE);
            swipeRefreshLayout.setRefreshing(false);
        }
    }

    /**
     * Does nothing, not even hide the indicator, when no task object exists yet.
     */
    public void cancelAsynkTasks() {
        BaseWSAsyncTasks tasks = cameraListWSAsyncTask;
        if (tasks != null) {
            tasks.cancelTasks();
            cancelLoading();
        }
    }

    /**
     * Before onViewCreated only the adapter is dropped; the load then waits for a later call.
     */
    public void initFragment() {
        Log.d(TAG_LOGS, "initFragment");
        cameraListAdapter = null;
        if (listView != null) {
            showLoadIndicator(true);
            loadCamerasData();
        }
    }

    /**
     * Without a current user an alert replaces the request; while a request is running the call
     * does nothing at all.
     */
    public void loadCamerasData() {
        if (userManager.getCurrentUser() == null) {
            Log.e(TAG_LOGS, "loadCamerasData, currentUser is null. Should not happen...");
            OkAlert okAlert = new OkAlert(getActivity(), R.string.no_currentuser, false);
        } else if (!isLoading) {
            showLoadIndicator(true);
            Log.d(TAG_LOGS, "loadCamerasData, start service: getCamerasList");
            isLoading = true;
            cameraListWSAsyncTask.getCameraList(CameraListFragment.this);
        }

    }

    /**
     * mListener is always replaced with the new context, but the other dependencies are built only
     * when they are missing, as in an instance recreated through the empty constructor.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof CameraListFragmentListener) {
            mListener = (CameraListFragmentListener) context;
            if (userManager == null) {
                userManager = UserManager.getInstance(context.getApplicationContext());
                cameraListWSAsyncTask = new CameraListWSAsyncTask(context);
                prefs = PreferenceManager.getDefaultSharedPreferences(context);
            }
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnListFragmentInteractionListener");
        }
    }

    @Override
    public void onCameraListRetrievedFailure(@StringRes int messageRes) {
        // A failure is shown to the host as an empty list with the given message.
        if (!isDetached() && mListener != null) {
            cancelLoading();
            Log.w(TAG_LOGS, "CamerasList is null. Maybe no internet connection or server problem?");
            mListener.onListChanged(true, messageRes);
        }
    }

    @Override
    public void onCameraListRetrievedSuccessfully(@NonNull List<CameraTO> cameraList) {
        // No activity means the fragment is detached, so the answer is dropped.
        Context context = getActivity();
        if (context == null) {
            return;
        }
        Log.d(TAG_LOGS, "onCameraListRetrievedSuccessfully");

        this.isLoading = false;
        //handle no camera or at least one
        if (cameraList.isEmpty()) {
            Log.v(TAG_LOGS, "Cameralist is empty");
            // Nothing to show: the indicator is hidden and the host below is told the list is
            // empty.
            cancelLoading();
        } else {
            // An existing adapter is kept, and the new cameraList is not passed to it.
            // initFragment, a pull to refresh and onPause clear the adapter to force a rebuild.
            if (cameraListAdapter == null) {
                boolean thumbEnable = prefs.getBoolean(context.getString(R.string.pref_thumbnails_enabled_key), true);
                cameraListAdapter = new CameraRecyclerListAdapter(context, cameraList, thumbEnable);
            }
            // Set on every successful load; network state is checked at tap time, not at load
            // time.
            cameraListAdapter.setOnClickListener((position, camera) -> {
                Log.d(TAG_LOGS, "setOnClickListener");
                if (isNetworkAvailable()) {
                    mListener.onCameraSelected(camera);
                } else {
                    OkAlert okAlert = new OkAlert(getActivity(), R.string.no_network_connection, false);
                }
            });

            listView.setAdapter(this.cameraListAdapter);
            cameraListAdapter.notifyDataSetChanged();

            // The name comes from a string resource; the first load with a camera of that name
            // starts the player, and autoLoginCameraId keeps later loads from doing it again.
            if (getResources().getBoolean(R.bool.autologin_enabled) && autoLoginCameraId == null) {
                for (CameraTO currentCamera : cameraList) {
                    if (getString(R.string.demo_autologin_camera_name).equals(currentCamera.getName())) {
                        autoLoginCameraId = currentCamera.getCameraId();

                        Intent intent = new Intent(context, PlayerActivity.class);
                        intent.putExtra("BUNDLE_TAG_CAMERADTO", currentCamera);
                        intent.putExtra("BUNDLE_TAG_MEDIATYPE", Csts.MediaType.CAMERA);
                        // Brings an existing player activity to the front instead of stacking a
                        // new one.
                        intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                        startActivity(intent);
                    }
                }
            }

        }
        // Always reports, for an empty or full list, with camera_list_empty as the text to use
        // when empty.
        mListener.onListChanged(cameraList.isEmpty(), R.string.camera_list_empty);
        showLoadIndicator(false);
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG_LOGS, "onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_cameralist, container, false);
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The screen is gone: a failed fetch no longer waits for the network
        ((VPApplication) requireContext().getApplicationContext()).getNetworkStateReceiver().removeListener(cameraListWSAsyncTask);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    @Override
    public void onPause() {
        super.onPause();
        // cancelAsynkTasks calls cancelLoading only when a task object exists; the second call
        // covers the case where it does not.
        cancelAsynkTasks();
        cancelLoading();
        // Dropping the adapter makes the next successful load build a new one and makes
        // isListDisplayed report false.
        if (cameraListAdapter != null) {
            cameraListAdapter = null;
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG_LOGS, "onViewCreated");
        super.onViewCreated(view, savedInstanceState);

        swipeRefreshLayout = (SwipeRefreshLayout) view.findViewById(R.id.camera_swipe_refresh_layout);
        // Clears the adapter first so the refreshed list replaces the old one instead of reusing
        // it.
        swipeRefreshLayout.setOnRefreshListener(() -> {
            cameraListAdapter = null;
            loadCamerasData();
        });

        listView = (RecyclerView) view.findViewById(R.id.recycler_view);
        listView.setHasFixedSize(true);


        loadIndicator = (ProgressBar) view.findViewById(R.id.loadingIndicator);

    }

    private boolean isNetworkAvailable() {
        return NetworkConnectivityManager.isOnline(getActivity());
    }

    /**
     * True only after a non-empty successful load and until initFragment, a pull to refresh or
     * onPause clears the adapter.
     */
    public boolean isListDisplayed() {
        return cameraListAdapter != null;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface CameraListFragmentListener {
        /**
         * @param isListEmpty pass if the associated list is empty
         * @param emptyTextId the text Id to display if list is empty
         */
        void onListChanged(boolean isListEmpty, int emptyTextId);

        /**
         * @param selected The selected camera
         */
        void onCameraSelected(CameraTO selected);

    }

}
