/*
 * Lists the alarm sites of a customer and, once a site is picked, that site's alarm zones with
 * arm, disarm and schedule actions. Both lists are fetched through an AlarmZonesWSAsyncTasks
 * object, which reports back through the AlarmZoneListener methods implemented here. Two
 * swipe-refresh panels share the screen with only one visible: showZoomList switches to the zone
 * panel and tells the host through showAlarmZonesStatus, and hideAlarmZonesAndShowSide switches
 * back. While the zone panel is open, a Timer reloads the zones, and the showZoneView flag gates
 * every zone load, so timed reloads stop once the panel is closed.
 */
package com.tellelin.android.home.alarm;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.tellelin.android.R;
import com.tellelin.android.data.AlarmZoneTO;
import com.tellelin.android.data.AlarmZonesSiteTO;
import com.tellelin.android.filters.FilterManager;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.network.rest.asynctasks.AlarmZonesWSAsyncTasks;
import com.tellelin.android.ui.DividerItemDecoration;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class AlarmSitesFragment extends Fragment implements AlarmZoneListener {

    private static final long REFRESH_INTERVAL_MS = 300_000;
    private final String TAG_LOGS = Fragment.class.getSimpleName();
    TextView header;
    /**
     * The site whose zones are shown, set by showZoomList and used for the zone header text.
     */
    private AlarmZonesSiteTO zoneSite;
    private RecyclerView siteRecyclerView;
    private TextView noContentHint;
    private ProgressBar loadIndicator;

    private AlarmSitesAdapter sitesAdapter;
    private AlarmSiteFragmentListener mListener;

    private AlarmZonesWSAsyncTasks alarmZonesWSAsyncTasks;

    private FilterManager filterManager;

    private UserManager userManager;

    private SwipeRefreshLayout siteSwipeRefreshLayout;

    private SwipeRefreshLayout zoneSwipeRefreshLayout;

    private TextView zoneHeader;

    private RecyclerView zoneRecyclerView;

    private TextView zoneNoContentHint;

    private AlarmZonesAdapter zoneAdapter;

    /**
     * At most one timer is kept: showZoomList cancels the previous one before starting another,
     * and onDetach cancels it.
     */
    private Timer zoneRefreshTimer;

    /**
     * True while the zone panel is open; loadZonesData does nothing while it is false.
     */
    private boolean showZoneView = false;

    /**
     * Implemented by the host, which is told when the zone panel is opened.
     */
    public interface AlarmSiteFragmentListener {

        void showAlarmZonesStatus(boolean show);

    }

    /**
     * Does nothing unless alarm zones are enabled for the user. A selected customer id of zero or
     * below means no customer is chosen, so the current user's main organization id is used
     * instead; a selected id of -1 therefore fetches the sites of the user's own organization.
     * This fallback needs a current user to exist.
     */
    private void loadSitesData() {
        long selectedCustomerId = filterManager.getSelectedCustomerId();
        if (userManager.isAlarmZonesEnabled()) {
            if (selectedCustomerId <= 0) {
                selectedCustomerId = UserManager.getInstance(getContext()).getCurrentUser().getMainOrganization().getOrganizationId();
            }
            alarmZonesWSAsyncTasks.getSites(selectedCustomerId, this);
        }
    }

    /**
     * Because of the showZoneView check, timer ticks and refresh gestures stop reaching the web
     * service once the site panel is shown again.
     */
    private void loadZonesData(AlarmZonesSiteTO alarmSite) {
        if (showZoneView) {
            alarmZonesWSAsyncTasks.getZones(alarmSite.getId(), this);
        }
    }

    /**
     * Same setup as onAttach and onCreateView perform; the cast throws ClassCastException if the
     * context does not implement the listener.
     */
    public static AlarmSitesFragment newInstance(Context context) {
        AlarmSitesFragment fragment = new AlarmSitesFragment();
        fragment.userManager = UserManager.getInstance(context.getApplicationContext());
        fragment.mListener = (AlarmSiteFragmentListener) context;
        return fragment;
    }

    @SuppressLint("NotifyDataSetChanged")
    private void setListData(List<AlarmZonesSiteTO> sites) {
        // A single site skips the site list and opens that site's zones directly; an empty list
        // hides the list and shows the short no-zones hint instead.
        if (sites.size() > 0) {
            sitesAdapter.setData(sites);
            sitesAdapter.notifyDataSetChanged();
            siteRecyclerView.setVisibility(View.VISIBLE);
            noContentHint.setVisibility(View.GONE);

            if (sites.size() == 1) {
                showZoomList(sites.get(0));
            }
        } else {
            siteRecyclerView.setVisibility(View.GONE);
            noContentHint.setText(R.string.alarm_zones_no_alarm_zones_short);
            noContentHint.setVisibility(View.VISIBLE);
        }
    }

    @SuppressLint("NotifyDataSetChanged")
    private void setZoneListData(List<AlarmZoneTO> zones) {
        // Same pattern as the site list, but an empty result shows the longer no-zones hint in the
        // zone panel.
        if (zones.size() > 0) {
            zoneAdapter.setData(zones);
            zoneAdapter.notifyDataSetChanged();
            zoneRecyclerView.setVisibility(View.VISIBLE);
            zoneNoContentHint.setVisibility(View.GONE);
        } else {
            zoneRecyclerView.setVisibility(View.GONE);
            zoneNoContentHint.setText(R.string.alarm_zones_no_alarm_zones);
            zoneNoContentHint.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Each call builds a new zone adapter and a new task object; the new task object replaces the
     * one from onViewCreated, so later site loads, actions and cancellations all go through it.
     * The refresh gesture and the timer capture alarmSite, so they always reload the site this
     * call opened.
     */
    private void showZoomList(AlarmZonesSiteTO alarmSite) {
        zoneSite = alarmSite;
        showZoneView = true;
        mListener.showAlarmZonesStatus(true);
        siteSwipeRefreshLayout.setVisibility(View.GONE);
        zoneSwipeRefreshLayout.setVisibility(View.VISIBLE);
        zoneHeader.setText(getString(R.string.alarm_zones_zones_title, zoneSite.getName()));
        zoneSwipeRefreshLayout.setOnRefreshListener(() -> {
            loadZonesData(alarmSite);
        });

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        zoneRecyclerView.setLayoutManager(linearLayoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                zoneRecyclerView.getContext(),
                linearLayoutManager.getOrientation());
        zoneRecyclerView.addItemDecoration(dividerItemDecoration);
        zoneAdapter = new AlarmZonesAdapter(this);
        zoneRecyclerView.setAdapter(zoneAdapter);
        alarmZonesWSAsyncTasks = new AlarmZonesWSAsyncTasks(getContext());
        // Stop refreshing a previously shown site
        if (zoneRefreshTimer != null) {
            zoneRefreshTimer.cancel();
        }
        zoneRefreshTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                zoneRecyclerView.post(() -> loadZonesData(alarmSite));
            }
        };
        // 300_000 ms is five minutes; the first timed run comes one full interval later because
        // the load below happens at once. TimerTask runs on the Timer's own thread, so the load
        // is posted to the main thread.
        zoneRefreshTimer.scheduleAtFixedRate(task, REFRESH_INTERVAL_MS, REFRESH_INTERVAL_MS);

        // The first load runs at once; showZoneView was set to true at the top of this method, so
        // the flag check in loadZonesData lets it through.
        loadZonesData(alarmSite);
    }

    public void cancelAsynkTasks() {
        // The task object exists only after onViewCreated, so this guards calls that come before
        // it.
        if (alarmZonesWSAsyncTasks != null) {
            alarmZonesWSAsyncTasks.cancelTasks();
        }
    }

    @Override
    public void handleGetSites(List<AlarmZonesSiteTO> sites) {
        // The pull-to-refresh spinner is stopped before the list is filled.
        siteSwipeRefreshLayout.setRefreshing(false);
        setListData(sites);
    }

    @Override
    public void handleGetZones(List<AlarmZoneTO> zones) {
        setZoneListData(zones);
        zoneSwipeRefreshLayout.setRefreshing(false);
    }

    /**
     * The argument is stored in showZoneView, so passing false stops further zone loads; the timer
     * keeps running, but its ticks then do nothing. The host is not told through
     * showAlarmZonesStatus here.
     */
    public void hideAlarmZonesAndShowSide(boolean show) {
        showZoneView = show;
        siteSwipeRefreshLayout.setVisibility(View.VISIBLE);
        zoneSwipeRefreshLayout.setVisibility(View.GONE);
    }

    /**
     * Reloads the sites for the current customer filter, updates the header and returns to the
     * site panel; it needs the views and filterManager set in onViewCreated.
     */
    public void initFragment() {
        loadSitesData();
        if(filterManager.isCustomerFilterEnabled()) {
            header.setVisibility(View.VISIBLE);
            header.setText(getString(R.string.alarm_zones_sites_title, filterManager.getSelectedCustomerName()));
        } else {
            header.setVisibility(View.GONE);
        }
        this.hideAlarmZonesAndShowSide(false);
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // This makes sure that the container activity has implemented
        // the callback interface. If not, it throws an exception.
        if (context instanceof AlarmSiteFragmentListener) {
            mListener = (AlarmSiteFragmentListener) context;
        } else {
            throw new RuntimeException(context + " must implement RecordListFragmentListener");
        }
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG_LOGS, "onCreateView");

        super.onCreateView(inflater, container, savedInstanceState);

        setHasOptionsMenu(true);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_alarm_site, container, false);
        userManager = UserManager.getInstance(getActivity().getApplicationContext());
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
        // Pending requests and the timer are stopped so no zone load is posted after the fragment
        // leaves its activity.
        alarmZonesWSAsyncTasks.cancelTasks();
        if (zoneRefreshTimer != null) {
            zoneRefreshTimer.cancel();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The hint text is cleared on pause, so it is rewritten by the next site result.
        noContentHint.setText("");
        cancelAsynkTasks();
    }

    @Override
    public void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
        Log.d(TAG_LOGS, "onViewCreated");

        super.onViewCreated(view, savedInstanceState);

        // filterManager is obtained here, so loadSitesData and initFragment rely on this method
        // having run first.
        filterManager = FilterManager.getInstance(getContext());

        header = view.findViewById(R.id.alarm_zones_header);

        if(filterManager.isCustomerFilterEnabled()) {
            header.setVisibility(View.VISIBLE);
            header.setText(getString(R.string.alarm_zones_sites_title, filterManager.getSelectedCustomerName()));
        } else {
            header.setVisibility(View.GONE);
        }

        siteSwipeRefreshLayout = view.findViewById(R.id.swipe_refresh_layout);
        siteSwipeRefreshLayout.setOnRefreshListener(() -> { loadSitesData(); });

        zoneHeader = view.findViewById(R.id.zone_alarm_zones_header);
        zoneSwipeRefreshLayout = view.findViewById(R.id.zone_swipe_refresh_layout);
        zoneRecyclerView = view.findViewById(R.id.zone_recycler_view);
        zoneNoContentHint = view.findViewById(R.id.zone_no_content_hint);

        noContentHint = view.findViewById(R.id.no_content_hint);
        loadIndicator = view.findViewById(R.id.loadingIndicator);
        siteRecyclerView = view.findViewById(R.id.recycler_view);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        siteRecyclerView.setLayoutManager(linearLayoutManager);
        DividerItemDecoration dividerItemDecoration = new DividerItemDecoration(
                siteRecyclerView.getContext(),
                linearLayoutManager.getOrientation());
        siteRecyclerView.addItemDecoration(dividerItemDecoration);
        sitesAdapter = new AlarmSitesAdapter(this);
        siteRecyclerView.setAdapter(sitesAdapter);
        // Created before loadSitesData below, which sends its request through this object.
        alarmZonesWSAsyncTasks = new AlarmZonesWSAsyncTasks(getContext());

        loadSitesData();
    }

    @Override
    public void showHideProgressBar(boolean show) {
        if (show) {
            loadIndicator.setVisibility(View.VISIBLE);
        } else {
            loadIndicator.setVisibility(View.GONE);
        }
    }

    @Override
    public void handleZoneStateChanged(AlarmZoneTO zone) {
        // Asks the zone adapter to refresh only the changed zone instead of the whole list.
        zoneAdapter.notifyItemChanged(zone);
    }

    @Override
    public void onArmZoneClicked(AlarmZoneTO zone) {
        // Arm, disarm and schedule each send only the zone id, with this fragment as the callback.
        alarmZonesWSAsyncTasks.armZone(zone.getId(), this);
    }

    @Override
    public void onDisarmZoneClicked(AlarmZoneTO zone) {
        alarmZonesWSAsyncTasks.disarmZone(zone.getId(), this);
    }

    @Override
    public void onScheduleZoneClicked(AlarmZoneTO zone) {
        alarmZonesWSAsyncTasks.scheduleZone(zone.getId(), this);
    }

    @Override
    public void onSiteClicked(AlarmZonesSiteTO site) {
        // Tapping a site row opens that site's zone panel.
        showZoomList(site);
    }
}
