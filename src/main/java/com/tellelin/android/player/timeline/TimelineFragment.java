package com.tellelin.android.player.timeline;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.tellelin.android.R;
import com.tellelin.android.player.managers.TimerManager;
import com.tellelin.android.player.managers.VPAudioManager;

import java.util.Date;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link TimelineFragment.OnTimelineInteractionListener} interface
 * to handle interaction events.
 * Use the {@link TimelineFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class TimelineFragment extends Fragment implements SeekBar.OnSeekBarChangeListener {
    /**
     * Arguments key; the bundle is kept by the framework when it recreates the fragment.
     */
    private static final String START_LIVE_PARAM = "startLive";

    private boolean mStartLiveParam;

    private OnTimelineInteractionListener mListener;

    private SeekBar seekBar;

    private RelativeLayout timelineDynamicContentLayout;
    private RelativeLayout timelineStaticContentLayout;
    private TextView crtTimeTextView;
    private FloatingActionButton playPausBtn;
    private ToggleButton goLiveBtn;

    private TimerManager timerManager;
    private VPAudioManager audioManager;

    public TimelineFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param startLive whether the timeline starts live.
     * @return A new instance of fragment TimelineFragment.
     */
    public static TimelineFragment newInstance(boolean startLive) {
        // Passes the flag through arguments rather than a field so it survives recreation.
        TimelineFragment fragment = new TimelineFragment();
        Bundle args = new Bundle();
        args.putBoolean(START_LIVE_PARAM, startLive);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity is the only listener; attaching to any other host fails immediately.
        if (context instanceof OnTimelineInteractionListener) {
            mListener = (OnTimelineInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments, mStartLiveParam stays false.
        if (getArguments() != null) {
            mStartLiveParam = getArguments().getBoolean(START_LIVE_PARAM);
        }

        // The fragment is attached here, so getActivity() is non-null; the application context
        // outlives the activity.
        audioManager = VPAudioManager.getInstance(getActivity().getApplicationContext());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_timeline2, container, false);

        // init timeline layout
        seekBar = rootView.findViewById(R.id.seek_bar);
        // This fragment receives all three seek bar callbacks below.
        seekBar.setOnSeekBarChangeListener(this);

        timelineStaticContentLayout = rootView.findViewById(R.id.timeline_static_overlay);
        // Static overlay and scrolling content are separate layouts, so content views can move
        // without the overlay.
        timelineDynamicContentLayout = rootView.findViewById(R.id.timeline_content_layout);

        // init upper timeline layout
        crtTimeTextView = rootView.findViewById(R.id.timeline_crt_time_text_view);

        // init lower timeline layout
        playPausBtn = rootView.findViewById(R.id.play_pause_btn);
        playPausBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });

        goLiveBtn = rootView.findViewById(R.id.go_live_BT);
        goLiveBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Drops the reference to the host activity so it is not kept after detaching.
        mListener = null;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {

    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {

    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnTimelineInteractionListener {
        /**
         * Callbacks from the timeline to its host, carrying the timeline time involved.
         */
        void seekToLive();

        void seekTo(Date date);

        void onStartPressed(Date date);

        void onPausePressed(Date date);

    }
}
