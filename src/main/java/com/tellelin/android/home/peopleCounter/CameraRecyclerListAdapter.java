/*
 * Lists cameras with a name, a location and a thumbnail; when built with show set, it also plays a
 * live stream in each row while that row is on screen. Binding fills the row's text and thumbnail
 * and resets its indicator circles. Attaching a row to the window creates a fresh
 * CamerasAsyncTasks and, if the network is up, an ItemPlayerManager for the row's camera;
 * detaching releases that player and cancels the tasks. The adapter is handed to each
 * ItemPlayerManager as its ItemCameraServiceListener, and its methods request the stream, play a
 * returned URL, show the loading circle and, after 4000 ms, the red failure circle. Each holder
 * owns its player and its task set, and the delayed failure handlers check that the holder still
 * owns the same player before acting.
 */
package com.tellelin.android.home.peopleCounter;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.tellelin.android.R;
import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.CameraTO;
import com.tellelin.android.data.ConnectionStatus;
import com.tellelin.android.data.LiveStreamCameraTO;
import com.tellelin.android.data.StreamingParamsDTO;
import com.tellelin.android.data.enums.CameraURLType;
import com.tellelin.android.home.HomeActivity;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.network.NetworkConnectivityManager;
import com.tellelin.android.network.rest.RestClientManager;
import com.tellelin.android.network.rest.asynctasks.CamerasAsyncTasks;
import com.tellelin.android.player.ItemCameraServiceListener;
import com.tellelin.android.player.ZoomableTextureView;
import com.tellelin.android.player.managers.DirectAccessManager;
import com.tellelin.android.player.managers.ItemMediaPlayerManager;
import com.tellelin.android.player.managers.StreamingParamsManagerService;
import com.tellelin.android.player.managers.StreamingParamsManagerServiceImpl;
import com.tellelin.android.player.player.PlayerConfig;

import java.util.Date;
import java.util.List;

public class CameraRecyclerListAdapter extends RecyclerView.Adapter<CameraRecyclerListAdapter.ViewHolder> implements ItemCameraServiceListener {

    private static final String TAG = "CameraRecyclerListAdapter";
    /**
     * Held by reference; item clicks read it again at click time.
     */
    private final List<CameraTO> camera;
    private final LayoutInflater inflater;
    Context context;
    private OnClickListener onClickListener;

    private RestClientManager restClientManager;
    private UserManager userManager;
    private ImageLoader mImageLoader;
    private DirectAccessManager directAccessManager;
    /**
     * Set to true by loadPlayer and back to false by handleLiveStreamWithToken; it is one flag for
     * the whole adapter, not one per row.
     */
    private boolean isLoadingStream;
    /**
     * Passed to DirectAccessManager together with the fallback flag when choosing the
     * communication type.
     */
    private Csts.CommunicationType forceDirectAccessType;
    /**
     * When false, rows show only thumbnails: no player is created on attach, and no player cleanup
     * runs on detach or recycle.
     */
    boolean show;

    /**
     * Read once in the constructor, so every row's player is created with the same preferred
     * parameters.
     */
    StreamingParamsDTO params;
    StreamingParamsManagerService streamingParamsManager;

    public CameraRecyclerListAdapter(Context context, List<CameraTO> cameras, boolean show) {
        camera = cameras;
        this.context = context;
        inflater = LayoutInflater.from(context);
        restClientManager = RestClientManager.getInstance(context);
        userManager = UserManager.getInstance(context);
        mImageLoader = restClientManager.getImageLoaderWithTimeout();
        directAccessManager = DirectAccessManager.getInstance(context.getApplicationContext());

        this.show = show;
        streamingParamsManager = new StreamingParamsManagerServiceImpl(context.getApplicationContext());
        params = streamingParamsManager.getPreferedStreamingParams();

    }

    /**
     * Called on every attach when show is set. A new CamerasAsyncTasks is made each time, so the
     * detach that follows has a task set to cancel. The player manager is created only while
     * online, with the adapter as its listener, and any exception while creating it is logged and
     * swallowed. The camera is then loaded before createPlayer ties the player to the row's
     * texture view and the preferred params.
     */
    private void loadItemPlayerManager(ViewHolder holder){
        holder.cameraWSAsyncTasks = new CamerasAsyncTasks(context);
        try {
            if (isNetworkAvailable()) {
                PlayerConfig playerConfig = new PlayerConfig(true);
                holder.playerManager = new ItemPlayerManager(context, playerConfig, this, holder);
                holder.playerManager.setIsLAN(false);
            }
        } catch (Exception e) {
            Log.d(TAG, e.toString());
        }

        if (holder.playerManager != null) {
            holder.playerManager.loadCamera(holder.cameraId);
        }
        if (holder.playerManager != null) {
            holder.playerManager.createPlayer(holder.smartMediaPlayer, params);
        }
    }

    /**
     * Runs 4000 ms later on the main thread, unless the holder has another player by then (its
     * row scrolled away and came back, or shows another camera). It shows the red circle,
     * releases the player and cancels pending tasks.
     */
    public void getPlayerErrorVisibility(ViewHolder holder){
        Log.d(TAG, "getPlayerErrorVisibility " + holder.cameraId + "  " + holder.cameraName.getText());
        // Captures the current player so the delayed check compares references: if an attach puts
        // a new manager on the holder within the 4000 ms, the old failure is ignored and the new
        // stream is left alone.
        ItemMediaPlayerManager failed = holder.playerManager;
        new Handler(Looper.getMainLooper()).postDelayed(() ->  {
            if (holder.playerManager != failed) {
                return;
            }
            holder.baselineCircle.setVisibility(View.GONE);
            holder.baselineCircleRed.setVisibility(View.VISIBLE);
            if (holder.playerManager != null) holder.playerManager.releasePlayer();
            if (holder.cameraWSAsyncTasks != null) {
                holder.cameraWSAsyncTasks.cancelTasks();
            }
        }, 4000);
    }

    @Override
    public void handleLiveStreamFailure(ViewHolder holder, ItemMediaPlayerManager playerManager) {
        Log.d(TAG, "handleLiveStreamFailure" + holder.cameraId + "  " + holder.cameraName.getText());
        new Handler(Looper.getMainLooper()).postDelayed(() ->  {
            if (holder.playerManager != playerManager) {
                return;
            }
            holder.baselineCircle.setVisibility(View.GONE);
            holder.baselineCircleRed.setVisibility(View.VISIBLE);
            if (holder.playerManager != null) holder.playerManager.releasePlayer();
            if (holder.cameraWSAsyncTasks != null) {
                holder.cameraWSAsyncTasks.cancelTasks();
            }
        }, 4000);
    }

    @Override
    public void handleLiveStreamWithToken(LiveStreamCameraTO liveStreamCameraTO, ItemMediaPlayerManager playerManager) {
        // Cleared first, whether or not a stream arrived; a null result only clears the flag.
        isLoadingStream = false;

        if (liveStreamCameraTO != null) {

            // The LAN flag comes from the returned playback URL and replaces the false set when
            // the manager was created. A LAN stream also gets its timeline time set to now before
            // playing.
            playerManager.setIsLAN(liveStreamCameraTO.getPlayBackUrl().isLan());

            // Any exception while setting the resolution or starting playback is only logged, and
            // the row's views are left as they are.
            try {
                if (playerManager.isLAN()) {
                    playerManager.setTimelineTime(new Date());
                }
                playerManager.setVideoResolution(liveStreamCameraTO.getResolution());
                playerManager.playMediaPlayer(liveStreamCameraTO.getPlayBackUrl().getUrl());
            } catch (Exception e) {
                Log.d(TAG, "Exception" + e);
            }
        }
    }

    /**
     * Does nothing while offline or without a player manager. Otherwise it asks
     * DirectAccessManager for a communication type, based on whether the manager wants its
     * fallback type, and requests an RTSP live stream for the camera, passing that type's string
     * form.
     */
    public void loadPlayer(CameraTO cameraTO, ItemMediaPlayerManager playerManager){

        // The flag is raised before the network check, so it is true even when no request is sent.
        if(!isLoadingStream){
            isLoadingStream = true;
        }

        if (isNetworkAvailable() && playerManager != null) {
            boolean fallbackCommType = playerManager.useFallbackComType();
            Csts.CommunicationType commType = directAccessManager.getCurrentComTypeToUse(fallbackCommType,
                    forceDirectAccessType);

            playerManager.getLiveStreamCamera(cameraTO.getCameraId(),
                    CameraURLType.RTSP, commType.toString());

        }
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        // Holders are reused, so every bind resets the thumbnail to visible and both circles to
        // hidden before the new camera's data goes in. cameraId is stored here for the player that
        // is created on attach.
        CameraTO camera = this.camera.get(position);

        holder.cameraId = camera.getCameraId();
        holder.thumbnailView.setVisibility(View.VISIBLE);
        holder.baselineCircle.setVisibility(View.GONE);
        holder.baselineCircleRed.setVisibility(View.GONE);

        // The row and the player surface report the same click, with the position captured at bind
        // and the camera read from the list at click time.
        holder.itemView.setOnClickListener(v -> {
            if (onClickListener != null) {
                onClickListener.onClick(position, this.camera.get(position));
            }
        });

        holder.smartMediaPlayer.setOnClickListener(v -> {
            if (onClickListener != null) {
                onClickListener.onClick(position, this.camera.get(position));
            }
        });

        // Example: for camera id 42 the URL is the server URL followed by
        // /vms-portal/vms-api/v1/snapshots/thumbnail?cameraId=42.
        String thumbnailURL = restClientManager.getServerURL() + "/vms-portal/vms-api/v1/snapshots/thumbnail?cameraId=" + holder.cameraId;

        holder.cameraName.setText(camera.getName());
        holder.cameraLocation.setText(camera.getLocation());

        // Only connected cameras get the primary text color and a thumbnail request. Any other
        // status grays the name and passes a null URL, and NetworkImageView then shows the default
        // image set in the holder.
        if (ConnectionStatus.CONNECTED.equals(camera.getStatus().getConnectionStatus())) {
            holder.cameraName.setTextColor(context.getResources().getColor(R.color.list_primary_text));
            holder.thumbnailView.setImageUrl(thumbnailURL, mImageLoader);
        } else {
            holder.cameraName.setTextColor(context.getResources().getColor(R.color.gray));
            holder.thumbnailView.setImageUrl(null, mImageLoader);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        View view = inflater.inflate(R.layout.row_list_camera, parent, false);

        ViewHolder holder = new ViewHolder(view);

        return holder;
    }

    @Override
    public void onViewAttachedToWindow(@NonNull ViewHolder holder) {
        // RecyclerView binds a holder before attaching it, so cameraId already names the camera
        // this row shows.
        super.onViewAttachedToWindow(holder);

        if(show){
            loadItemPlayerManager(holder);
        }
    }

    @Override
    public void onViewDetachedFromWindow(@NonNull ViewHolder holder) {
        // Undoes what attach set up when show is on. cameraWSAsyncTasks is non-null here because
        // an attach with show set always assigns it.
        super.onViewDetachedFromWindow(holder);

        if(show){
            // the player manager is only created while the network is available
            if (holder.playerManager != null) {
                holder.playerManager.releasePlayer();
            }
            holder.cameraWSAsyncTasks.cancelTasks();
            holder.baselineCircle.setVisibility(View.GONE);
            holder.baselineCircleRed.setVisibility(View.GONE);

        }
    }

    @Override
    public void onViewRecycled(@NonNull ViewHolder holder) {
        // Hides both circles so a reused holder does not carry the last camera's loading or
        // failure indicator.
        if(show) {
            holder.baselineCircle.setVisibility(View.GONE);
            holder.baselineCircleRed.setVisibility(View.GONE);
        }
        super.onViewRecycled(holder);
    }

    private boolean isNetworkAvailable() {
        return NetworkConnectivityManager.isOnline(context);
    }

    @Override
    public int getItemCount() {
        return camera.size();
    }

    /**
     * Posts to the UI thread through the context, which must be a HomeActivity or the cast throws.
     * True swaps the thumbnail for the player surface and shows the plain circle; false changes
     * nothing.
     */
    public void setLoadingPlayerVisibility(boolean isVisible, ViewHolder holder) {
        ((HomeActivity) context).runOnUiThread(() -> {
            if(isVisible) {
                holder.thumbnailView.setVisibility(View.GONE);
                holder.smartMediaPlayer.setVisibility(View.VISIBLE);
                holder.baselineCircle.setVisibility(View.VISIBLE);
                holder.baselineCircleRed.setVisibility(View.GONE);
            }
        });
    }

    public void setOnClickListener(OnClickListener onClickListener){
        this.onClickListener = onClickListener;
    }

    public interface OnClickListener {
        void onClick(int position, CameraTO cameraTO);
    }

    /**
     * Static, so it holds no reference to the adapter; the adapter reads and sets its fields
     * directly.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        TextView cameraName;
        TextView cameraLocation;
        NetworkImageView thumbnailView;

        ImageView  audioOutputEnabled;
        ImageView audioInputEnabled;
        ImageView outputEnabled;
        ImageView ptzEnabled;
        ImageView heatmapEnabled;
        ImageView peopleCounterEnabled;
        ImageView baselineCircle;
        ImageView baselineCircleRed;

        /**
         * Replaced on each attach when show is set: cameraWSAsyncTasks always, playerManager only
         * while the network is available.
         */
        ItemMediaPlayerManager playerManager;
        CamerasAsyncTasks cameraWSAsyncTasks;

        ZoomableTextureView smartMediaPlayer;
        long cameraId;

        ViewHolder(View view) {
            super(view);

            cameraName = view.findViewById(R.id.name);
            cameraLocation = view.findViewById(R.id.location);
            thumbnailView = view.findViewById(R.id.thumbnail);
            smartMediaPlayer = view.findViewById(R.id.smart_media_player);
            // The default and error images are the same placeholder, so a missing URL and a failed
            // load look alike.
            thumbnailView.setDefaultImageResId(R.drawable.no_thumbnail_image);
            thumbnailView.setErrorImageResId(R.drawable.no_thumbnail_image);
            audioOutputEnabled = view.findViewById(R.id.audio_output_enabled);
            audioInputEnabled = view.findViewById(R.id.audio_input_enabled);
            outputEnabled = view.findViewById(R.id.output_enabled);
            ptzEnabled = view.findViewById(R.id.ptz_enabled);
            heatmapEnabled = view.findViewById(R.id.heatmap_enabled);
            peopleCounterEnabled = view.findViewById(R.id.people_counter_enabled);
            baselineCircle = view.findViewById(R.id.baseline_circle);
            baselineCircleRed = view.findViewById(R.id.baseline_circle_red);

        }

    }
}
