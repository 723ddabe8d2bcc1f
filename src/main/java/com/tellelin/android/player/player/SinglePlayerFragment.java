/*
 * Fragment for a single player view. It inflates its layout, keeps the surface view, overlay image
 * and error views found there, and obtains the shared VideoPlayerManager during creation. The host
 * activity must implement OnPlayerInteractionListener: this is checked on attach, and the
 * reference is dropped on detach.
 */
package com.tellelin.android.player.player;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.tellelin.android.R;
import com.tellelin.android.data.CameraTO;
import com.tellelin.android.player.managers.DirectAccessManager;
import com.tellelin.android.player.managers.MediaPlayerManager;
import com.tellelin.android.player.managers.PlayerToolbarManager;
import com.tellelin.android.player.managers.VideoPlayerManager;
import com.tellelin.android.ptz.PTZManager;

public class SinglePlayerFragment extends Fragment {

    private SurfaceView surfaceView;
    private ImageView overlayImageView;

    private VideoPlayerManager videoPlayerManager;
    private MediaPlayerManager playerManager;
    private DirectAccessManager directAccessManager;
    private PlayerToolbarManager toolbarManager;

    private RelativeLayout errorLayout;
    private TextView errorTextView;
    private Toolbar toolbar;
    private ImageButton recordBtn;
    private ImageButton ptzBtn;
    private ImageButton muteBtn;
    private ImageButton outputBtn;
    private ImageButton comTypeButton;

    private PTZManager ptzManager;

    private CameraTO camera;
    private OnPlayerInteractionListener mListener;

    public SinglePlayerFragment() {
        // Required empty public constructor
    }

    /**
     * Takes no arguments, so no bundle is set on the fragment.
     */
    public static SinglePlayerFragment newInstance() {
        SinglePlayerFragment fragment = new SinglePlayerFragment();

        return fragment;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Fails fast with a RuntimeException when the host does not implement the listener, so the
        // fragment is never used without one.
        if (context instanceof OnPlayerInteractionListener) {
            mListener = (OnPlayerInteractionListener) context;
        } else {
            throw new RuntimeException(context.toString()
                    + " must implement OnFragmentInteractionListener");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // onCreate follows onAttach, so getActivity is set here. The manager receives the
        // application context rather than the activity.
        Context appContext = getActivity().getApplicationContext();
        videoPlayerManager = VideoPlayerManager.getInstance(appContext);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_single_player, container, false);

        surfaceView = (SurfaceView) view.findViewById(R.id.media_surface_view);
        overlayImageView = (ImageView) view.findViewById(R.id.overlay_image_view);

        errorLayout = (RelativeLayout) view.findViewById(R.id.error_layout);
        errorTextView = (TextView) view.findViewById(R.id.error_textview);

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the activity after detaching.
        mListener = null;
    }

    /**
     * Must be implemented by the activity that hosts this fragment.
     */
    public interface OnPlayerInteractionListener {
        void onFragmentInteraction(Uri uri);
    }
}
