/*
 * Plays a camera's live stream or its recorded video and draws a draggable, pinch-zoomable
 * timeline of records and event markers beneath it. The mediaType field (CAMERA, RECORD or EVENT)
 * is set by one of the initializePlayer overloads and decides how the timeline window is built and
 * what a seek does. loadPlayer and prepareTimelineRequest ask the web services for a live stream,
 * a timeline or a chunk list, and the listener callbacks pick a chunk and hand its URL to the
 * MediaPlayerManager. Playback progress comes back through playerPositionChanged and
 * updateTimeLinePlayerTime, which shift the timeline strip so currentTimelineTime sits at the
 * horizontal centre. One Handler runs the periodic timeline reload, the delayed seek after a drag
 * and the one-second tick used while no stream plays; onStop and onDetach cancel them.
 */
package com.tellelin.android.player;

import android.Manifest;
import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.HttpAuthHandler;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.StringRes;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.tellelin.android.R;
import com.tellelin.android.csts.Csts;
import com.tellelin.android.data.AttendanceInfo;
import com.tellelin.android.data.CameraMarkerTO;
import com.tellelin.android.data.CameraTO;
import com.tellelin.android.data.CameraTimelineTO;
import com.tellelin.android.data.LiveStreamCameraTO;
import com.tellelin.android.data.OccupancyAttendanceInfo;
import com.tellelin.android.data.OverlayTO;
import com.tellelin.android.data.PlayBackChunkTO;
import com.tellelin.android.data.RecordChunksTO;
import com.tellelin.android.data.RecordTO;
import com.tellelin.android.data.RecordUrlTO;
import com.tellelin.android.data.StreamingParamsDTO;
import com.tellelin.android.data.UserDTO;
import com.tellelin.android.data.enums.CameraURLType;
import com.tellelin.android.data.enums.OutputType;
import com.tellelin.android.exceptions.StreamingParamsNotFoundException;
import com.tellelin.android.login.UserManager;
import com.tellelin.android.network.NetworkConnectivityManager;
import com.tellelin.android.network.rest.asynctasks.CameraWSAsyncTasks;
import com.tellelin.android.network.rest.asynctasks.RecordWSAsyncTasks;
import com.tellelin.android.network.rest.responses.listeners.GetPermanentRecordListener;
import com.tellelin.android.network.rest.responses.listeners.GetRecordChunksListener;
import com.tellelin.android.network.rest.responses.listeners.GetTimelineListener;
import com.tellelin.android.player.helpers.SVGHelper;
import com.tellelin.android.player.managers.DirectAccessManager;
import com.tellelin.android.player.managers.HeatmapManager;
import com.tellelin.android.player.managers.MediaPlayerManager;
import com.tellelin.android.player.managers.PlayerToolbarManager;
import com.tellelin.android.player.managers.StreamingParamsManagerService;
import com.tellelin.android.player.managers.StreamingParamsManagerServiceImpl;
import com.tellelin.android.player.managers.TimerManager;
import com.tellelin.android.player.managers.VPAudioManager;
import com.tellelin.android.player.managers.VideoPlayerManager;
import com.tellelin.android.player.peopleCounter.PeopleCounterManager;
import com.tellelin.android.player.pushtotalk.PushToTalkManager;
import com.tellelin.android.player.timeline.TimeTickView;
import com.tellelin.android.player.timeline.TimelineEventMarkerView;
import com.tellelin.android.player.timeline.TimelineRecordView;
import com.tellelin.android.ptz.PTZManager;
import com.tellelin.android.settings.PreferencesManager;
import com.tellelin.android.util.CameraHelper;
import com.tellelin.android.util.DateHelper;

import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

import net.openid.appauth.AuthState;
import net.openid.appauth.AuthorizationException;

/**
 * Fragment hosting the player surface, its toolbar buttons and the timeline strip. It is its own
 * listener for the camera and record web-service callbacks, for taps on timeline markers and
 * buttons, for the seek bar and for touches on the timeline. Timeline geometry is shared state:
 * timelineBeginDate, displayWidth and msToPixelFactor turn times into left margins and back, so
 * any change to one of them must be followed by setupTimeline.
 */
public class PlayerFragment extends Fragment implements CameraServiceListener, GetPermanentRecordListener, GetRecordChunksListener,
        View.OnClickListener, SeekBar.OnSeekBarChangeListener, View.OnTouchListener, GetTimelineListener {

    /**
     * createTimeTickViews builds exactly this many tick labels each time the timeline is rebuilt;
     * recycleTimeTickViews then reuses them and needs at least two.
     */
    public static final int DEFAULT_NUMBER_OF_TIMETICKS = 20; //Always even

    private static final long DEFAULT_TIMELINE_TOTAL_WIDTH_IN_MILLIS = 43200000;

    /**
     * Visible span of the timeline used when no zoom has been applied yet (two hours across the
     * screen width), and the span goLive resets to when leaving record or event mode.
     */
    private static final long DEFAULT_TIMELINE_VISIBLE_WIDTH_IN_MILLIS = 7200000;

    public static final long FIFTEEN_SECONDS_IN_MILLIS = 15000;

    public static final long FIVE_MINUTES_IN_MILLIS = 300000;

    public static final long FOUR_HOURS_IN_MILLIS = 14400000;

    public static final long ONE_HOUR_IN_MILLIS = 3600000;

    public static final long ONE_MINUTE_IN_MILLIS = 60000;

    /**
     * Request code passed with the microphone permission request.
     */
    private static final int REQUEST_CODE_RECORD_AUDIO = 1;

    public static final long SIX_HOURS_IN_MILLIS = 21600000;

    public static final long THIRTY_MINUTES_IN_MILLIS = 1800000;

    public static final long THIRTY_SECONDS_IN_MILLIS = 30000;

    /**
     * Wait after a drag ends before the seek runs, so a new touch within this time can cancel it
     * through timelineDelayRunnable.
     */
    private static final long TIMELINE_LOAD_DELAY_TIME = 500;

    /**
     * Delay between ticks of the no-stream clock; the next constant is how far the timeline time
     * advances per tick, so the clock moves one second per second.
     */
    private static final long TIMELINE_MOVE_TIME = 1000;

    private static final long TIMELINE_MOVE_TIME_VALUE = 1000;

    /**
     * Delay used for the periodic timeline reload and for rescheduling it after play and pause.
     */
    private static final long TIMELINE_UPDATE_TIME = 5000;

    public static final long TWELVE_HOURS_IN_MILLIS = 43200000;

    public static final long TWENTYFOUR_HOURS_IN_MILLIS = 86400000;

    public static final long TWO_HOURS_IN_MILLIS = 7200000;

    /**
     * Touch states kept in touch_mode: no gesture, a one-finger drag of the strip, or a two-finger
     * pinch that rescales it.
     */
    private static final int ZOOM_MODE_DRAG = 1;

    private static final int ZOOM_MODE_NONE = 0;

    private static final int ZOOM_MODE_PINCH = 2;

    /**
     * Pinch zoom is clamped between these bounds: at most 24 hours and at least 2 minutes across
     * the screen.
     */
    private static final long MAXIMUM_TIMELINE_WIDTH_IN_MILLIS = 86400000;

    private static final long MINIMUM_TIMELINE_WIDTH_IN_MILLIS = 120000;

    /**
     * Screen width copied by setDisplayMetrics and used by setupTimeline as the base strip width.
     * It is static, so every instance of this fragment shares it.
     */
    private static float futureWidth;

    /**
     * Host activity, cast in onAttach and cleared in onDetach; several callbacks skip their UI
     * work while it is null.
     */
    private PlayerFragmentListener activityCallback;

    private VPAudioManager audioManager;

    private RelativeLayout backgroundView;

    private View blackScreen;

    private CameraTO camera;

    private CameraWSAsyncTasks cameraWSAsyncTasks;

    /**
     * Chunk list of the record now being played; findRecordAtPosition and playSeekedTime only seek
     * inside it, and releasePlayer clears it.
     */
    private RecordChunksTO chunks;

    private ImageButton closeBtn;

    private ImageButton comTypeButton;

    /**
     * Chunk whose stream is loaded or playing. The time on screen is worked out as its begin date
     * plus the player's position.
     */
    private PlayBackChunkTO currentChunk;

    /**
     * Time shown at the centre of the timeline. It is null after goLive and after releasePlayer,
     * which the play/pause and stop handling read as the live position.
     */
    private Date currentTimelineTime;

    /**
     * URL answer for the current chunk; when it has a begin date, updateTimeLinePlayerTime uses it
     * with its offset instead of the chunk begin date.
     */
    private RecordUrlTO currentUrl;

    private DirectAccessManager directAccessManager;

    private Csts.CommunicationType forceDirectAccessType;

    private int fragmentHeight;

    private int fragmentWidth;

    private ImageButton heatmapBtn;

    private NetworkImageView heatmapImageView;

    private HeatmapManager heatmapManager;

    /**
     * Set when a marker is tapped or an event is loaded; it makes the next findRecordAtPosition in
     * camera mode look up to five seconds before the position, and a hit clears it.
     */
    private boolean isEventRecord;

    /**
     * Guard that stops loadPlayer from starting a second load while one is running; stream
     * callbacks, showNoNetworkAlert and onStop clear it.
     */
    private boolean isLoadingStream;

    /**
     * Set when the player is opened for an event date; the timeline response then jumps to that
     * date, and the event branch of findRecordAtPosition uses the five-second lookback until a
     * record is found or the user touches the timeline.
     */
    private boolean isNotificationRecord;

    /**
     * True while one timeline reload request is pending; both reload methods do nothing while it
     * is set, and onTimelineRetrievedSuccessfully clears it.
     */
    private boolean isReloadingTimeline;

    /**
     * True while the timeline clock is advancing with no stream because no record covers the
     * position; the play/pause button then starts and stops that clock instead of the player.
     */
    private boolean isTimelineMovingWithoutStream;

    private ProgressBar loadingIndicator;

    private int mVideoHeight;

    private int mVideoWidth;

    private Csts.MediaType mediaType;

    private ImageButton muteBtn;

    private RelativeLayout noStreamAvailableScreen;

    private TextView noStreamAvailableTextView;

    /**
     * Pinch distances in pixels: oldDist is the finger spacing when the pinch started, oldMoveDist
     * the spacing at the last applied rescale.
     */
    private float oldDist;

    private float oldMoveDist;

    private ImageView overlayImageView;

    private TextView pcInTextView;

    private TextView pcOccupancyTextView;

    private TextView pcOutTextView;

    private ImageButton peopleCounterBtn;

    private PeopleCounterManager peopleCounterManager;

    private LinearLayout peopleCounterOverlay;

    private WebView peopleCounterWebView;

    private String peopleCounterWebViewHost;

    private LinearLayout peopleCounterWebviewContainer;

    /**
     * When true, the next play(String) call releases the player and builds a new one with other
     * streaming parameters, then resets the flag.
     */
    private boolean playWithOtherParams;

    private MediaPlayerManager playerManager;

    /**
     * Makes the one-time UI reset in playerPositionChanged run only for the first position update
     * after a stream starts; setViewPause and setViewPlay set it back to false.
     */
    private boolean playerPositionAlreadyChanged;

    private PlayerToolbarManager playerToolbarManager;

    private PreferencesManager preferencesManager;

    private ImageView pttImageView;

    private ImageButton pttTriggerOutputBtn;

    private ImageButton ptzBtn;

    private PTZManager ptzManager;

    private PushToTalkManager pushToTalkManager;

    private ImageButton pushToTalkBtn;

    private RelativeLayout pushToTalkContainer;

    private RecordTO recordTO;

    private RecordWSAsyncTasks recordWSAsyncTasks;

    /**
     * Timeline time stored by onPause for recorded playback, so onResume can seek back to it.
     */
    private Date savedCurrentTimelineTime;

    private SeekBar seekBar;

    private TextView seekTimeDateTV;

    private TextView seekTimeTimeTV;

    private RelativeLayout seekTimeWindowRL;

    private FloatingActionButton startMicroBtn;

    private StreamingParamsManagerService streamingParamsManager;

    private ZoomableTextureView textureView;

    private Date timelineBeginDate;

    private RelativeLayout timelineContainer;

    /**
     * Pending delayed seek posted after a drag; a new touch down or onStop removes it.
     */
    private Runnable timelineDelayRunnable;

    private Date timelineEndDate;

    private ToggleButton timelineGoLiveBT;

    private Handler timelineHandler;

    /**
     * Pending tick of the clock that moves the timeline while no stream plays; it re-posts itself
     * through findRecordAtPosition and updateTimeLineWithoutStream.
     */
    private Runnable timelineMoveWithoutStreamRunnable;

    private RelativeLayout timelineOverlayRL;

    private PlayPauseBtn timelinePlayPauseBT;

    private TextView timelinePlayTimeTV;

    private RelativeLayout timelineRL;

    private CameraTimelineTO timelineTO;

    /**
     * Periodic timeline reload; each reload response replaces it, and it only exists while the
     * window ends close to the present.
     */
    private Runnable timelineUpdateRunnable;

    private TimerManager timerManager;

    private Toolbar toolbar;

    private ImageButton triggerOutputBtn;

    private UserManager userManager;

    private VideoPlayerManager videoPlayerManager;

    private String TAG_LOGS = PlayerFragment.class.getSimpleName();

    /**
     * Date of the event the player was opened for, in epoch milliseconds; -1 means none.
     */
    private long eventDateMillis = -1;

    /**
     * Width of the fragment view in pixels, read in setDisplayMetrics; it starts at 1 so the pixel
     * factor can be worked out before layout.
     */
    private float displayWidth = 1f;

    /**
     * Time span in milliseconds shown across the screen width. Zero means not yet chosen, in which
     * case setDisplayMetrics fills in the default for the media type.
     */
    private float scaledTimelineVisibleWidthInMillis = 0;

    /**
     * Pixels per millisecond, displayWidth divided by the visible span. For example 1080 px over
     * two hours gives 1080 / 7,200,000 = 0.00015.
     */
    private double msToPixelFactor = 1;

    private SimpleDateFormat timeFormat = new SimpleDateFormat("HH:mm:ss");

    private SimpleDateFormat dateFormat = new SimpleDateFormat("dd.MM.yyyy");

    private SimpleDateFormat playTimeFormat = new SimpleDateFormat("HH:mm:ss dd.MM.yyyy");

    /**
     * Current touch gesture; onPlayerStopped only continues to the next position while this is
     * ZOOM_MODE_NONE.
     */
    private int touch_mode = ZOOM_MODE_NONE;

    private LinkedList<TimeTickView> timeTickViewList = new LinkedList<>();

    private boolean isTimelineInitialized = false;

    private boolean isPushToTalkActivated = false;

    private boolean isHeatmapActivated = false;

    private boolean isPeopleCounterActivated = false;

    private boolean isLivePeopleCounterActivated = false;

    private Animation fadeOut = new AlphaAnimation(1f, 0f);

    private Animation fadeIn = new AlphaAnimation(0f, 1f);

    private Animation recordingAnim = new AlphaAnimation(0f, 1f);

    /**
     * Touch-down X in the strip's own coordinates (used for drag distance) and in screen
     * coordinates (used to tell a tap from a drag, since the strip itself moves under the finger).
     */
    private float xDownStart;

    private float xDownStartRaw;

    /**
     * Stream protocols sent with every timeline and chunk request.
     */
    private final List<CameraURLType> protocols = Arrays.asList(CameraURLType.RTSP, CameraURLType.HTTP);

    /**
     * Visible span when the current pinch began; each rescale divides this by the finger-spacing
     * ratio, so scaling is relative to the pinch start and not cumulative.
     */
    private float zoomStartWidth;

    /**
     * Taps on the video or its background toggle the timeline and toolbar; pinch zoom on the video
     * is turned back on here. Push-to-talk and PTZ call removeTextureViewClickListener to take
     * both away while they are in use.
     */
    private void addTextureViewClickListener() {
        final View.OnClickListener textureViewOnClickListener = new View.OnClickListener() {
            public void onClick(View view) {
                toggleShowTimeline();
            }
        };
        textureView.setOnClickListener(textureViewOnClickListener);
        textureView.enableZoom();
        backgroundView.setOnClickListener(textureViewOnClickListener);
    }

    /**
     * Live-only toolbar buttons: PTZ when the camera supports it and trigger output for pulse
     * output types. Leaving live first clicks an active PTZ button so its toolbar handler can turn
     * PTZ off before the button is hidden.
     */
    private void applyLiveConditionToButtons(boolean isLive) {
        if (isLive) {
            if (camera != null) {
                ptzBtn.setVisibility(camera.isPtzCompatible() ? View.VISIBLE : View.GONE);
            }

            if (camera.getCameraAdvanced() != null && (OutputType.PULSE_CLOSED.equals(camera.getCameraAdvanced().getOutputType()) ||
                    OutputType.PULSE_OPEN.equals(camera.getCameraAdvanced().getOutputType()))) {
                triggerOutputBtn.setVisibility(View.VISIBLE);
            }
        } else {
            if (ptzBtn.isActivated()) {
                ptzBtn.performClick();
            }
            ptzBtn.setVisibility(View.GONE);
            triggerOutputBtn.setVisibility(View.GONE);
        }
    }

    /**
     * Sets the visible span from a pinch ratio and rebuilds the timeline. For example a start span
     * of two hours and fingers twice as far apart gives 7,200,000 / 2 = one hour; the result is
     * then clamped to the 2-minute and 24-hour limits.
     */
    private void applyScaleFactor(float scaleFactor) {
        scaledTimelineVisibleWidthInMillis = zoomStartWidth / scaleFactor;

        if (scaledTimelineVisibleWidthInMillis > MAXIMUM_TIMELINE_WIDTH_IN_MILLIS) {
            scaledTimelineVisibleWidthInMillis = MAXIMUM_TIMELINE_WIDTH_IN_MILLIS;
        }

        if (scaledTimelineVisibleWidthInMillis < MINIMUM_TIMELINE_WIDTH_IN_MILLIS) {
            scaledTimelineVisibleWidthInMillis = MINIMUM_TIMELINE_WIDTH_IN_MILLIS;
        }

        Log.d(TAG_LOGS, "calculateScaleFactor scaledTimelineVisibleWidthInMinutes: " + scaledTimelineVisibleWidthInMillis / 1000f / 60f);

        // setDisplayMetrics keeps a non-zero span, so the rebuild uses the new zoom and recentres
        // on currentTimelineTime.
        setupTimeline();
    }

    /**
     * Left margin for the strip that puts the given date under the screen centre. With 1080 px and
     * 0.00015 px/ms, a date one hour after the begin date lies 540 px into the strip, giving -(540
     * - 540) = 0; three hours gives 1620 px and a margin of -1080.
     */
    private int calculateLeftMarginFromDate(Date date) {
        long timeShift = (date.getTime() - timelineBeginDate.getTime());
        double timeShiftMS = timeShift * msToPixelFactor;

        return (int) Math.round(-(timeShiftMS - displayWidth / 2));
    }

    /**
     * Asks for the camera's RTSP live stream with the current communication type; the answer
     * arrives in handleLiveStreamWithToken. Without network only the alert is shown.
     */
    private void callGetLiveStreamRESTWS() {
        if (isNetworkAvailable()) {
            playerManager.getLiveStreamCamera(camera.getCameraId(), CameraURLType.RTSP, getPreferedCommunicationTypeString());
        } else {
            showNoNetworkAlert();
        }
    }

    /**
     * Requests the chunk list of a numbered record; the answer arrives in
     * onRecordChunksRetrievedSuccessfully. The request is also skipped once the fragment is
     * detached.
     */
    private void callGetRecordChunksWS(RecordTO record) {
        if (!isDetached() && isNetworkAvailable()) {
            recordWSAsyncTasks.getPlayBackRecordChunks(record.getRecordId(), protocols, getPreferedCommunicationType(), this);
        } else {
            showNoNetworkAlert();
        }
    }

    /**
     * The dates passed here come back unchanged in onTimelineRetrievedSuccessfully, which takes
     * them as the new timeline window.
     */
    private void callGetTimelineWS(Date beginDate, Date endDate) {
        Log.d(TAG_LOGS, "prepareTimelineRequest Date start: " + DateHelper.dateToDateWSString(beginDate));
        Log.d(TAG_LOGS, "prepareTimelineRequest Date end: " + DateHelper.dateToDateWSString(endDate));

        cameraWSAsyncTasks.getTimeline(camera, beginDate, endDate, protocols, this);
    }

    /**
     * Only acts while a switch to other streaming parameters is pending. releasePlayer also clears
     * the chunk list, current chunk and timeline time. Returns whether a player manager exists
     * after the rebuild; without a pending switch it returns true.
     */
    private boolean createPlayerIfNeeded() throws StreamingParamsNotFoundException {
        if (playWithOtherParams) {
            releasePlayer();
            if (playerManager == null || playWithOtherParams) {
                createPlayerManager();
            }
            // The player made with the other params plays on; later plays keep it
            playWithOtherParams = false;
            return playerManager != null;
        }
        return true;
    }

    /**
     * Builds the player manager, starting from the preferred streaming parameters, or from other
     * ones when a switch is pending. Without network nothing is built and playerManager keeps its
     * old value, which may be null.
     */
    private void createPlayerManager() throws StreamingParamsNotFoundException {
        Log.d(TAG_LOGS, "createPlayerManager");
        StreamingParamsDTO streamingParams = streamingParamsManager.getPreferedStreamingParams();
        if (isNetworkAvailable()) {
            if (playWithOtherParams) {
                try {
                    // If no other parameters exist, the preferred ones are kept and the switch
                    // stays pending; the exception is passed on only when the current player runs
                    // over LAN.
                    streamingParams = streamingParamsManager.getAnotherStreamingParams();
                } catch (StreamingParamsNotFoundException ex) {
                    Log.e(TAG_LOGS, "Unable to retrieve another streaming params -> used the prefered ones", ex);
                    playWithOtherParams = true;
                    streamingParamsManager.getPreferedStreamingParams();
                    if (playerManager.isLAN()) {
                        throw ex;
                    }
                }
            }

            // Records and events use createPlayer with false; camera mode, or no mode yet, uses
            // true and keeps the LAN flag of the player being replaced.
            if (mediaType != null && getMediaType() != Csts.MediaType.CAMERA) {
                playerManager = videoPlayerManager.createPlayer(this, textureView, streamingParams, false);
            } else {
                boolean wasLan = false;
                if (playerManager != null) {
                    wasLan = playerManager.isLAN();
                }
                playerManager = videoPlayerManager.createPlayer(this, textureView, streamingParams, true);
                playerManager.setIsLAN(wasLan);
            }
        }
    }

    /**
     * Replaces all tick labels with DEFAULT_NUMBER_OF_TIMETICKS new ones spaced tickInterval apart
     * from startTime. The removal also takes away record and marker views, which is why
     * populateTimeline draws ticks before records.
     */
    private void createTimeTickViews(Calendar startTime, long tickInterval) {
        timeTickViewList.clear();
        removeTimeTicksFromTimeline();

        for (int i = 0; i < DEFAULT_NUMBER_OF_TIMETICKS; i++) {
            TimeTickView timeTickView = new TimeTickView(getActivity());

            long startTimeInMillis = startTime.getTimeInMillis();
            long timeTickViewTimeMillis = startTimeInMillis + i * tickInterval;
            timeTickView.setTime(timeTickViewTimeMillis);

            // Each label is shifted left by half its width so its centre sits at its time. With
            // 30-minute ticks the 20 labels cover nine and a half hours from the start time.
            float halfWidth = getResources().getDimension(R.dimen.timeline_timetick_textview_half_width);
            double timeShiftVisible = (timeTickViewTimeMillis - timelineBeginDate.getTime()) * msToPixelFactor;
            timeTickView.setPosition((int) Math.round(timeShiftVisible - halfWidth));

            timeTickViewList.add(timeTickView);

            timelineRL.addView(timeTickView);
        }
    }

    /**
     * Turns a timeline position into playback. In camera and event mode it either goes live, finds
     * the record under the position and asks for its chunks, or starts the no-stream clock. In
     * record mode it only seeks within the chunk list already loaded. Record and chunk matches
     * need the position strictly inside the interval, so a position exactly on a boundary matches
     * neither side.
     */
    private void findRecordAtPosition(Date position) {
        if (null == position) {
            return;
        }
        boolean followingRecordFound = false;

        if (getMediaType() == Csts.MediaType.CAMERA) {
            // Within 30 seconds of the present counts as live, so a seek near the right end of the
            // timeline returns to the live stream.
            if (Math.abs(new Date().getTime() - position.getTime()) < THIRTY_SECONDS_IN_MILLIS) {
                goLive();
                return;
            } else if (null == timelineTO) {
                updateTimeLineWithoutStream(position);
                return;
            } else {
                if (!isEventRecord) {
                    for (RecordTO record : timelineTO.getRecords()) {
                        // Records still being recorded have no end date and are skipped, so the
                        // newest part of the timeline never matches here.
                        if (new Date(record.getBeginDate()).before(position) && record.getEndDate() != null && new Date(record.getEndDate()).after(position)) {
                            Log.d(TAG_LOGS, "found record for seekTime with recordId: " + record.getRecordId());
                            followingRecordFound = true;
                            setNoStreamAvailableScreen(false);
                            currentTimelineTime = position;
                            setLoadingIndicatorVisibility(true);
                            // Record id 0 is asked for through the camera's permanent-record
                            // service; any other id through the record chunk service.
                            if (0 == record.getRecordId()) {
                                callGetPlayBackPermanentRecordChunksWS(record);
                            } else {
                                callGetRecordChunksWS(record);
                            }
                            break;
                        }
                    }
                } else {
                    // After a marker tap the search steps back up to five seconds from the marker
                    // time; see searchFirstRecord5SecondsBefore.
                    followingRecordFound = searchFirstRecord5SecondsBefore(position);
                }
            }

            if (!followingRecordFound) {
                updateTimeLineWithoutStream(position);
            } else {
                isEventRecord = false;
            }
        }


        if (getMediaType() == Csts.MediaType.EVENT) {
            // In event mode a position within five seconds of the window end counts as live;
            // goLive then also switches the mode to camera.
            if (Math.abs(timelineEndDate.getTime() - position.getTime()) < 5000) {
                goLive();
                return;
            } else if (null == timelineTO) {
                updateTimeLineWithoutStream(position);
                return;
            } else {
                if (!isNotificationRecord) {
                    for (RecordTO record : timelineTO.getRecords()) {
                        if (new Date(record.getBeginDate()).before(position) && record.getEndDate() != null && new Date(record.getEndDate()).after(position)) {
                            Log.d(TAG_LOGS, "found record for seekTime with recordId: " + record.getRecordId());
                            followingRecordFound = true;
                            currentTimelineTime = position;
                            setLoadingIndicatorVisibility(true);
                            if (0 == record.getRecordId()) {
                                callGetPlayBackPermanentRecordChunksWS(record);
                            } else {
                                callGetRecordChunksWS(record);
                            }
                            break;
                        }
                    }
                } else {
                    followingRecordFound = searchFirstRecord5SecondsBefore(position);
                }
            }

            if (!followingRecordFound) {
                updateTimeLineWithoutStream(position);
            } else {
                isNotificationRecord = false;
            }
        }

        if (getMediaType() == Csts.MediaType.RECORD) {
            if (chunks != null && chunks.getPlayBackChunks() != null && !chunks.getPlayBackChunks().isEmpty()) {
                // Seek inside the chunk already loaded: play, then set the offset into the chunk.
                // For example chunk begin 10:00:00 and position 10:02:30 give 150,000 ms; an
                // offset of 0 is sent as 1.
                if (currentChunk != null && position.after(currentChunk.getBeginDate()) && position.before(currentChunk.getEndDate())) {
                    play();
                    long chunkTime = position.getTime() - currentChunk.getBeginDate().getTime();
                    if (chunkTime == 0) {
                        chunkTime = 1;
                    }
                    playerManager.setPlayerTime(chunkTime);
                    Log.v(TAG_LOGS, "found seekTime in current chunk!");
                } else {
                    // Seek into another chunk: its stream URL is requested and playback starts
                    // from the URL callback. If no chunk contains the position nothing happens.
                    for (PlayBackChunkTO chunk : chunks.getPlayBackChunks()) {
                        if (chunk.getBeginDate().before(position) && chunk.getEndDate().after(position)) {
                            Log.v(TAG_LOGS, "found seekTime in other chunk!");
                            currentChunk = chunk;
                            currentUrl = null;
                            currentTimelineTime = position;
                            callGetChunkStreamWithTokenWS(chunks.getRecordId(), chunk);
                            break;
                        }
                    }
                }
            }
        }
    }

    /**
     * Inverse of calculateLeftMarginFromDate, since half the visible span equals half the screen
     * width divided by msToPixelFactor. With begin 00:00, 0.00015 px/ms and a two-hour span,
     * margin -1080 gives 1080 / 0.00015 = 7,200,000 plus 3,600,000, which is 03:00.
     */
    private Date getDateFromMarginPosition(int position) {
        long timeShiftMillis = 0;
        if (getMediaType() == Csts.MediaType.CAMERA) {
            timeShiftMillis = Math.round(-position / msToPixelFactor + timelineBeginDate.getTime() + (double) scaledTimelineVisibleWidthInMillis / 2);
        } else {
            timeShiftMillis = Math.round(-position / msToPixelFactor + timelineBeginDate.getTime() + (double) scaledTimelineVisibleWidthInMillis / 2);
        }
        return new Date(timeShiftMillis);
    }

    /**
     * Returns to the live stream: marks the timeline live, turns record or event mode into camera
     * mode with the default two-hour zoom, and sets currentTimelineTime to null. It stops the
     * player and the no-stream clock and cancels the periodic reload before requesting a fresh
     * live stream and a 12-hour timeline ending now.
     */
    private void goLive() {
        setTimelineLive(true);

        if (this.mediaType != Csts.MediaType.CAMERA) {
            this.mediaType = Csts.MediaType.CAMERA;

            scaledTimelineVisibleWidthInMillis = DEFAULT_TIMELINE_VISIBLE_WIDTH_IN_MILLIS;
        }

        currentTimelineTime = null;

        playerManager.stopMediaPlayer();
        if (timelineHandler != null && timelineMoveWithoutStreamRunnable != null) {
            timelineHandler.removeCallbacks(timelineMoveWithoutStreamRunnable);
            timelineMoveWithoutStreamRunnable = null;
        }

        if (timelineHandler != null && timelineUpdateRunnable != null) {
            timelineHandler.removeCallbacks(timelineUpdateRunnable);
        }

        prepareTimelineRequest();
    }

    /**
     * The conditions form an else-if chain, so at most one active feature is turned off per call,
     * checked in the order heatmap, people counter web view, live people counter.
     */
    private void hideActivatedFeatures() {
        if (isHeatmapActivated) {
            heatmapManager.deactivateHeatmap();
        } else if (isPeopleCounterActivated) {
            peopleCounterManager.deactivePeopleCounterWebview();
        } else if (isLivePeopleCounterActivated) {
            peopleCounterManager.deactivePeopleCounterLiveMode();
        }
    }

    private void hideActivatedFeaturesExceptHeatmap() {
        if (isPeopleCounterActivated) {
            peopleCounterManager.deactivePeopleCounterWebview();
        } else if (isLivePeopleCounterActivated) {
            peopleCounterManager.deactivePeopleCounterLiveMode();
        }
    }

    private void hideTimeline() {
        timelineRL.setVisibility(View.INVISIBLE);
        timelineOverlayRL.setVisibility(View.INVISIBLE);
        toolbar.setVisibility(View.INVISIBLE);
    }

    /**
     * Moves the strip so newPosition sits under the centre, hides live-only buttons when not live,
     * and recycles one tick label forward if the left end has passed it.
     */
    private void moveTimeline(Date newPosition) {
        if (!playerManager.isLive()) {
            applyLiveConditionToButtons(false);
        }

        RelativeLayout.LayoutParams lp = ((RelativeLayout.LayoutParams) timelineRL.getLayoutParams());
        int leftMargin = 0;

        leftMargin = calculateLeftMarginFromDate(newPosition);

        lp.leftMargin = leftMargin;
        timelineRL.setLayoutParams(lp);

        recycleTimeTickViews(true);
    }

    /**
     * Starts playback of a stream URL on the current player, first rebuilding the player when a
     * switch to other parameters is pending. Overlays are reset for the new stream. Any failure
     * while starting shows the stream-problem alert; only a parameter error from the rebuild
     * reaches the caller.
     */
    private void play(String path) throws StreamingParamsNotFoundException {
        if (!playWithOtherParams || createPlayerIfNeeded()) {
            setLoadingIndicatorVisibility(true);
            try {
                timerManager.getOverlayManager().resetOverlays();

                String resolution;
                // Over LAN the edge resolution is used, falling back to the camera resolution when
                // the camera has none; LAN players are also given the timeline time.
                if (playerManager.isLAN()) {
                    resolution = camera.getResolutionEdge();
                } else {
                    resolution = camera.getResolution();
                }
                if (playerManager.isLAN()) {
                    if (resolution == null) {
                        resolution = camera.getResolution();
                    }
                    playerManager.setTimelineTime(currentTimelineTime);
                }
                playerManager.setVideoResolution(resolution);
                playerManager.playMediaPlayer(path);
            } catch (Exception e) {
                showOkAlert(R.string.libvlc_play_stream_problem);
                Log.e(TAG_LOGS, "vlcPlayer couldn't start playing the stream", e);
            }
        }
    }

    /**
     * Taps slide the strip over 200 ms. A TranslateAnimation only moves the drawing, so the real
     * left margin is applied when it ends, and only then the seek starts; clearing the animation
     * afterwards stops the drawn offset from being added a second time.
     */
    private void playClickAnimation(final float positionDifference) {
        Animation movement = new TranslateAnimation(0.0f, positionDifference, 0.0f, 0.0f);
        movement.setDuration(200);

        movement.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationEnd(Animation arg0) {
                updateTimelineLayoutParams(positionDifference);

                reloadAndPlayCurrentTimelineTime();

                timelineRL.clearAnimation();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationStart(Animation animation) {
            }
        });

        timelineRL.startAnimation(movement);
    }

    /**
     * Seek for record and event playback within the loaded chunk list. Chunks are taken as
     * half-open [begin, end) here. Outside the current chunk, the chunk that contains the position
     * gets its URL from the permanent-record service; inside, the player seeks, overlays reset and
     * playback resumes.
     */
    private void playSeekedTime(Date position) {
        if (chunks != null && chunks.getPlayBackChunks() != null && !chunks.getPlayBackChunks().isEmpty()) {
            if (null == currentChunk || position.getTime() < currentChunk.getBeginDate().getTime() || position.getTime() >= currentChunk.getEndDate().getTime()) {
                for (int i = 0; i < chunks.getPlayBackChunks().size(); i++) {
                    PlayBackChunkTO chunk = chunks.getPlayBackChunks().get(i);
                    if ((null != chunk && position.getTime() >= chunk.getBeginDate().getTime() && position.getTime() < chunk.getEndDate().getTime())) {
                        currentChunk = chunk;
                        callGetPlayBackPermanentRecordUrlWS(chunk);
                        currentUrl = null;
                        Log.v(TAG_LOGS, "found seekTime in other chunk!");
                        break;
                    }
                }
            } else {
                // Offset into the current chunk, e.g. position 10:05:00 in a chunk starting
                // 10:00:00 gives 300,000 ms; 0 is sent as 1.
                long chunkTime = position.getTime() - currentChunk.getBeginDate().getTime();
                if (chunkTime == 0) {
                    chunkTime = 1;
                }
                playerManager.setPlayerTime(chunkTime);
                timerManager.getOverlayManager().resetOverlays();
                playerManager.playMediaPlayer(null);
                Log.v(TAG_LOGS, "found seekTime in current chunk!");
            }
        }
    }

    /**
     * Chooses the tick spacing from the zoom level and rebuilds the labels. Nothing is drawn
     * unless isInLayout() is true. A first label is placed one full screen width of time before
     * the current time, and the spacing tiers are 15 s up to a one-minute span, then 30 s up to 5
     * min, 5 min up to 30 min, 30 min up to 2 h, 1 h up to 6 h, 2 h up to 12 h and 4 h up to 24 h.
     */
    private void populateTimeTicks() {
        if (!isInLayout()) {
            return;
        }

        TimeTickView timeTickView = new TimeTickView(getActivity());

        // With 1080 px and 0.00015 px/ms, displayWidth / msToPixelFactor is 7,200,000 ms, so the
        // first label sits two hours before the current time.
        Date leftEndDate = new Date(currentTimelineTime.getTime() - (int) (displayWidth / msToPixelFactor));
        Log.d(TAG_LOGS, "pop timeticks positionTIme " + leftEndDate);
        timeTickView.setTime(leftEndDate);

        long timeShiftVisible = leftEndDate.getTime() - timelineBeginDate.getTime();
        timeTickView.setPosition((int) (timeShiftVisible * msToPixelFactor));
        timelineRL.addView(timeTickView);

        Calendar tickDate = Calendar.getInstance();
        tickDate.setTime(timeTickView.getTime());

        if (scaledTimelineVisibleWidthInMillis <= FIVE_MINUTES_IN_MILLIS / 5) {
            // The start time is divided by the interval and multiplied back, aligning the first
            // tick to the interval grid before createTimeTickViews replaces this first label with
            // the full set.
            long startDateMillis = Math.round((timeTickView.getTime().getTime() / FIFTEEN_SECONDS_IN_MILLIS)) * FIFTEEN_SECONDS_IN_MILLIS;
            tickDate.setTime(new Date(startDateMillis));
            Log.d(TAG_LOGS, "populate TimeTicks < 5 min startTime for tick: " + new Date(tickDate.getTimeInMillis()));

            createTimeTickViews(tickDate, FIFTEEN_SECONDS_IN_MILLIS);
        } else if (scaledTimelineVisibleWidthInMillis <= FIVE_MINUTES_IN_MILLIS) {
            long startDateMillis = Math.round((timeTickView.getTime().getTime() / THIRTY_SECONDS_IN_MILLIS)) * THIRTY_SECONDS_IN_MILLIS;
            tickDate.setTime(new Date(startDateMillis));
            Log.d(TAG_LOGS, "populate TimeTicks < 5 min startTime for tick: " + new Date(tickDate.getTimeInMillis()));

            createTimeTickViews(tickDate, THIRTY_SECONDS_IN_MILLIS);
        } else if (scaledTimelineVisibleWidthInMillis <= THIRTY_MINUTES_IN_MILLIS) {
            long startDateMillis = Math.round((timeTickView.getTime().getTime() / FIVE_MINUTES_IN_MILLIS)) * FIVE_MINUTES_IN_MILLIS;
            tickDate.setTime(new Date(startDateMillis));
            Log.d(TAG_LOGS, "populate TimeTicks < 30 min startTime for tick: " + new Date(tickDate.getTimeInMillis()));
            createTimeTickViews(tickDate, FIVE_MINUTES_IN_MILLIS);
        } else if (scaledTimelineVisibleWidthInMillis <= TWO_HOURS_IN_MILLIS) {
            long startDateMillis = Math.round((timeTickView.getTime().getTime() / THIRTY_MINUTES_IN_MILLIS)) * THIRTY_MINUTES_IN_MILLIS;
            tickDate.setTime(new Date(startDateMillis));
            Log.d(TAG_LOGS, "populate TimeTicks < 2 h startTime for tick: " + new Date(tickDate.getTimeInMillis()));
            createTimeTickViews(tickDate, THIRTY_MINUTES_IN_MILLIS);
        } else if (scaledTimelineVisibleWidthInMillis <= SIX_HOURS_IN_MILLIS) {
            long startDateMillis = Math.round((timeTickView.getTime().getTime() / ONE_HOUR_IN_MILLIS)) * ONE_HOUR_IN_MILLIS;
            tickDate.setTime(new Date(startDateMillis));
            Log.d(TAG_LOGS, "populate TimeTicks < 6 h startTime for tick: " + new Date(tickDate.getTimeInMillis()));
            createTimeTickViews(tickDate, ONE_HOUR_IN_MILLIS);
        } else if (scaledTimelineVisibleWidthInMillis <= TWELVE_HOURS_IN_MILLIS) {
            long startDateMillis = Math.round((timeTickView.getTime().getTime() / TWO_HOURS_IN_MILLIS)) * TWO_HOURS_IN_MILLIS;
            tickDate.setTime(new Date(startDateMillis));
            Log.d(TAG_LOGS, "populate TimeTicks < 12 h startTime for tick: " + new Date(tickDate.getTimeInMillis()));
            createTimeTickViews(tickDate, TWO_HOURS_IN_MILLIS);
        } else if (scaledTimelineVisibleWidthInMillis <= TWENTYFOUR_HOURS_IN_MILLIS) {
            long startDateMillis = Math.round((timeTickView.getTime().getTime() / FOUR_HOURS_IN_MILLIS)) * FOUR_HOURS_IN_MILLIS;
            tickDate.setTime(new Date(startDateMillis));
            Log.d(TAG_LOGS, "populate TimeTicks < 24 h startTime for tick: " + new Date(tickDate.getTimeInMillis()));
            createTimeTickViews(tickDate, FOUR_HOURS_IN_MILLIS);
        }
    }

    /**
     * Redraws the strip's contents: ticks first, because building them removes every child after
     * the first, then one view per record and one clickable view per marker, each placed by its
     * time offset from timelineBeginDate times msToPixelFactor.
     */
    private void populateTimeline() {
        if (!isInLayout()) {
            return;
        }

        populateTimeTicks();

        if (null == timelineTO) {
            // Without a timeline answer only the record being played, if any, is drawn across its
            // own span.
            if (null != recordTO) {
                TimelineRecordView recordView = new TimelineRecordView(getActivity());
                recordView.setRecord(recordTO);
                double widthShiftVisible = (recordTO.getEndDate() - recordTO.getBeginDate()) * msToPixelFactor;
                recordView.setWidth((int) Math.round(widthShiftVisible));
                double startShiftVisible = (recordTO.getBeginDate() - timelineBeginDate.getTime()) * msToPixelFactor;
                recordView.setStartPosition((int) Math.round(startShiftVisible));
                timelineRL.addView(recordView);
            }
            return;
        }

        List<RecordTO> records = timelineTO.getRecords();
        int length = records.size();

        TimelineRecordView[] recordViews = new TimelineRecordView[length];

        for (int i = 0; i < length; i++) {
            RecordTO record = records.get(i);

            recordViews[i] = new TimelineRecordView(getActivity());
            recordViews[i].setRecord(record);
            // A record still being recorded has no end date and is drawn up to the present. At
            // 0.00015 px/ms a 20-minute record is 1,200,000 × 0.00015 = 180 px wide.
            long endDate = (record.getEndDate() != null ? record.getEndDate() : new Date().getTime());
            double widthShift = (endDate - record.getBeginDate()) * msToPixelFactor;
            int width = (int) Math.round(widthShift);
            recordViews[i].setWidth(width);
            long timeShiftVisible = record.getBeginDate() - timelineBeginDate.getTime();
            int startPosition = (int) Math.round(timeShiftVisible * msToPixelFactor);
            recordViews[i].setStartPosition(startPosition);
            timelineRL.addView(recordViews[i]);
        }

        for (CameraMarkerTO marker : timelineTO.getCameraMarkers()) {
            TimelineEventMarkerView marView = new TimelineEventMarkerView(getActivity());
            // Marker taps come to this fragment's onClick, which centres the marker and searches
            // with the five-second lookback.
            marView.setOnClickListener(this);
            marView.setMarkerDate(new Date(marker.getEventDate()));
            double markerTimeShiftVisible = (marker.getEventDate() - timelineBeginDate.getTime()) * msToPixelFactor;
            marView.setStartPosition((int) Math.round(markerTimeShiftVisible));
            timelineRL.addView(marView);
        }
    }

    /**
     * Sets the timeline window and requests what the mode needs. Camera mode asks for the live
     * stream and a 12-hour timeline ending now. Record mode asks for the record's chunks and uses
     * the record's own span. Event mode asks only for a two-hour timeline ending now.
     */
    private void prepareTimelineRequest() {
        if (getMediaType() == Csts.MediaType.CAMERA) {
            callGetLiveStreamRESTWS();

            timelineEndDate = new Date();
            timelineBeginDate = new Date(timelineEndDate.getTime() - TWELVE_HOURS_IN_MILLIS);

            callGetTimelineWS(timelineBeginDate, timelineEndDate);
        } else if (getMediaType() == Csts.MediaType.RECORD) {
            callGetRecordChunksWS(recordTO);

            timelineEndDate = new Date(recordTO.getEndDate());
            timelineBeginDate = new Date(recordTO.getBeginDate());

            Log.d(TAG_LOGS, "prepareTimelineRequest Date start: " + DateHelper.dateToDateWSString(timelineBeginDate));
            Log.d(TAG_LOGS, "prepareTimelineRequest Date end: " + DateHelper.dateToDateWSString(timelineEndDate));

            // Record mode gets no timeline response, so touch handling is attached and the strip
            // built here instead of in onTimelineRetrievedSuccessfully.
            timelineRL.setOnTouchListener(this);

            setupTimeline();
        } else if (getMediaType() == Csts.MediaType.EVENT) {
            timelineEndDate = new Date();
            timelineBeginDate = new Date(timelineEndDate.getTime() - TWO_HOURS_IN_MILLIS);

            callGetTimelineWS(timelineBeginDate, timelineEndDate);
        }
    }

    /**
     * Reuses one tick label per call instead of rebuilding all of them. Moving forward, once one
     * screen width before the current time has passed the first label, that label becomes one
     * interval after the last. Moving back, the last label becomes one interval before the first
     * when it is more than one screen width ahead. The list is re-sorted so first and last stay
     * the earliest and latest.
     */
    private void recycleTimeTickViews(boolean movedForward) {
        if (currentTimelineTime == null) {
            currentTimelineTime = new Date();
        }
        if (timeTickViewList.isEmpty()) {
            return;
        }
        // The interval is read from the first two labels, so at least two must exist. For example
        // labels 08:00 and 08:30 give 1,800,000 ms; with 08:00 to 17:30 and a left edge of 08:05,
        // the 08:00 label moves to 18:00.
        long tickInterval = timeTickViewList.get(1).getTime().getTime() - timeTickViewList.getFirst()
                .getTime()
                .getTime();

        long leftTime = currentTimelineTime.getTime() - Math.round(displayWidth / msToPixelFactor);
        Date leftEndDate = new Date(leftTime);

        long rightTime = currentTimelineTime.getTime() + Math.round(displayWidth / msToPixelFactor);
        Date rightEndDate = new Date(rightTime);

        if (movedForward) {

            if (leftEndDate.after(timeTickViewList.getFirst().getTime())) {
                timeTickViewList.getFirst().setTime(timeTickViewList.getLast()
                        .getTime()
                        .getTime() + tickInterval);
                timeTickViewList.getFirst()
                        .setPosition((int) Math.round(
                                (timeTickViewList.getFirst().getTime().getTime() - timelineBeginDate.getTime())
                                        * msToPixelFactor));

                Log.d(TAG_LOGS, "move last timetickview to end");
                timeTickViewList.getFirst().invalidate();

                Collections.sort(timeTickViewList);
            }


        } else {

            if (rightEndDate.before(timeTickViewList.getLast().getTime())) {
                timeTickViewList.getLast().setTime(timeTickViewList.getFirst()
                        .getTime()
                        .getTime() - tickInterval);
                timeTickViewList.getLast()
                        .setPosition((int) Math.round(
                                (timeTickViewList.getLast().getTime().getTime() - timelineBeginDate.getTime())
                                        * msToPixelFactor));

                Log.d(TAG_LOGS, "move last timetickview to front");
                timeTickViewList.getLast().invalidate();
                Collections.sort(timeTickViewList);
            }
        }
    }

    /**
     * Reads the centred time from the strip margin and seeks to it. In camera mode the seek waits
     * TIMELINE_LOAD_DELAY_TIME so a new touch can cancel it; other modes seek right away within
     * the loaded chunks.
     */
    private void reloadAndPlayCurrentTimelineTime() {
        RelativeLayout.LayoutParams lp = ((RelativeLayout.LayoutParams) timelineRL.getLayoutParams());
        currentTimelineTime = getDateFromMarginPosition(lp.leftMargin);

        if (getMediaType() == Csts.MediaType.CAMERA) {
            timelineDelayRunnable = new Runnable() {
                @Override
                public void run() {
                    if (!isReloadingTimeline && currentTimelineTime != null) {
                        // When the centre is within two hours of either window edge, the 12-hour
                        // window is reloaded around it first. For example window 00:00 to 12:00
                        // and centre 01:30: before 02:00, so the window becomes 14:00 of the
                        // previous day to 02:00.
                        if (currentTimelineTime.getTime() < timelineBeginDate.getTime() + (TWO_HOURS_IN_MILLIS)) {

                            reloadTimelineWithEndDate(new Date(timelineBeginDate.getTime() + (TWO_HOURS_IN_MILLIS)));
                        } else if (currentTimelineTime.getTime() > timelineEndDate.getTime() - (TWO_HOURS_IN_MILLIS)) {

                            reloadTimelineWithBeginDate(new Date(timelineEndDate.getTime() - (TWO_HOURS_IN_MILLIS)));
                        }
                    }
                    setSeekTimeBarVisibility(false);
                    findRecordAtPosition(currentTimelineTime);
                }
            };

            timelineHandler.postDelayed(timelineDelayRunnable, TIMELINE_LOAD_DELAY_TIME);
        } else {
            setSeekTimeBarVisibility(false);
            playSeekedTime(currentTimelineTime);
        }
    }

    /**
     * Reloads a 12-hour window starting at beginDate, moved back so it never ends after now. For
     * example at 20:00 with begin 10:00, 22:00 is in the future, so the window becomes 08:00 to
     * 20:00. The periodic reload is dropped; the response handler makes a new one when the window
     * ends near the present.
     */
    private void reloadTimelineWithBeginDate(Date beginDate) {
        if (!isReloadingTimeline) {
            isReloadingTimeline = true;
            if (timelineUpdateRunnable != null) {
                timelineHandler.removeCallbacks(timelineUpdateRunnable);
                timelineUpdateRunnable = null;
            }

            Date endDate = new Date();
            Date shiftedEndDate = new Date(beginDate.getTime() + TWELVE_HOURS_IN_MILLIS);

            if (shiftedEndDate.after(endDate)) {
                beginDate = new Date(endDate.getTime() - TWELVE_HOURS_IN_MILLIS);
            } else {
                endDate = shiftedEndDate;
            }

            callGetTimelineWS(beginDate, endDate);
        }
    }

    /**
     * Reloads a 12-hour window ending at endDate, or ending now when endDate lies in the future.
     * Like the begin-date variant, only one reload may be pending and the periodic reload is
     * cancelled until the answer arrives.
     */
    private void reloadTimelineWithEndDate(Date endDate) {
        if (!isReloadingTimeline) {
            isReloadingTimeline = true;
            if (timelineUpdateRunnable != null) {
                timelineHandler.removeCallbacks(timelineUpdateRunnable);
                timelineUpdateRunnable = null;
            }

            Date newEndDate = new Date();
            Date newBeginDate;
            if (endDate.after(newEndDate)) {
                newBeginDate = new Date(newEndDate.getTime() - TWELVE_HOURS_IN_MILLIS);
            } else {
                newBeginDate = new Date(endDate.getTime() - TWELVE_HOURS_IN_MILLIS);
                newEndDate = endDate;
            }

            callGetTimelineWS(newBeginDate, newEndDate);
        }
    }

    /**
     * Takes away tap-to-toggle and video zoom so gestures go to PTZ or push-to-talk;
     * addTextureViewClickListener restores both.
     */
    private void removeTextureViewClickListener() {
        textureView.setOnClickListener(null);
        textureView.disableZoom();
        backgroundView.setOnClickListener(null);
    }

    /**
     * Removes every child of the strip except the first, which the timeline code never creates or
     * removes.
     */
    private void removeTimeTicksFromTimeline() {
        int childcount = timelineRL.getChildCount();
        while (childcount > 1) {
            timelineRL.removeViewAt(1);
            childcount--;
        }
    }

    /**
     * For each record, in list order, tries the position 5000, 4000 down to 0 ms earlier, so
     * within a record the earliest matching moment wins. The first match anywhere moves
     * currentTimelineTime to that moment and requests its chunks; later matches are ignored. For
     * example marker 12:00:05 and record 11:59:58 to 12:03:00 match at 5 s before, at 12:00:00.
     */
    private boolean searchFirstRecord5SecondsBefore(Date position) {
        boolean found = false;
        for (RecordTO record : timelineTO.getRecords()) {
            for (int i = 5000; i >= 0; i -= 1000) {
                if (!found) {
                    Date temp = (Date) position.clone();
                    temp.setTime(temp.getTime() - i);
                    if (new Date(record.getBeginDate()).before(temp) && record.getEndDate() != null && new Date(record.getEndDate()).after(temp)) {
                        Log.d(TAG_LOGS, "found record for seekTime " + i + " milliseconds before");
                        currentTimelineTime = temp;
                        found = true;
                        setLoadingIndicatorVisibility(true);
                        if (0 == record.getRecordId()) {
                            callGetPlayBackPermanentRecordChunksWS(record);
                        } else {
                            callGetRecordChunksWS(record);
                        }
                    }
                }
            }
        }

        return found;
    }

    /**
     * Reads the view width and works out msToPixelFactor. The visible span is only defaulted while
     * it is zero: two hours for camera and event mode, the whole record length for record mode so
     * the record fills the screen. Returns false without an activity, which makes setupTimeline
     * skip the rebuild.
     */
    private boolean setDisplayMetrics() {

        if (getActivity() == null) {
            return false;
        }

        if (getView() != null) {
            displayWidth = getView().getWidth();
        }

        futureWidth = displayWidth;

        if (getMediaType() == Csts.MediaType.CAMERA) {
            scaledTimelineVisibleWidthInMillis = scaledTimelineVisibleWidthInMillis == 0 ? DEFAULT_TIMELINE_VISIBLE_WIDTH_IN_MILLIS : scaledTimelineVisibleWidthInMillis;
        }

        if (getMediaType() == Csts.MediaType.RECORD) {
            long timeLineLength = timelineEndDate.getTime() - timelineBeginDate.getTime();
            scaledTimelineVisibleWidthInMillis = scaledTimelineVisibleWidthInMillis == 0 ? timeLineLength : scaledTimelineVisibleWidthInMillis;
        }

        if (getMediaType() == Csts.MediaType.EVENT) {
            scaledTimelineVisibleWidthInMillis = scaledTimelineVisibleWidthInMillis == 0 ? DEFAULT_TIMELINE_VISIBLE_WIDTH_IN_MILLIS : scaledTimelineVisibleWidthInMillis;
        }

        msToPixelFactor = displayWidth / scaledTimelineVisibleWidthInMillis;

        Log.d(TAG_LOGS, "msToPixelFactor " + String.valueOf(msToPixelFactor));
        return true;
    }

    /**
     * Live flag on the player and the LIVE toggle. Going live shows the live-only buttons again
     * unless push-to-talk is active; leaving live hides them.
     */
    private void setTimelineLive(boolean live) {
        playerManager.setIsLive(live);
        timelineGoLiveBT.setChecked(live);
        if (live) {
            if (!isPushToTalkActivated) {
                applyLiveConditionToButtons(true);
            }
        } else {
            applyLiveConditionToButtons(false);
        }
    }

    /**
     * Fills the in and out counts; the occupancy line only shows for OccupancyAttendanceInfo
     * values.
     */
    private void setValues(AttendanceInfo attendanceInfo) {
        pcInTextView.setText(String.format(getString(R.string.people_counter_in), attendanceInfo.getIn() + ""));
        pcOutTextView.setText(String.format(getString(R.string.people_counter_out), attendanceInfo.getOut() + ""));
        if (attendanceInfo instanceof OccupancyAttendanceInfo) {
            pcOccupancyTextView.setVisibility(View.VISIBLE);
            pcOccupancyTextView.setText(getString(R.string.people_counter_occupancy, ((OccupancyAttendanceInfo) attendanceInfo).getOccupancy()));
        } else {
            pcOccupancyTextView.setVisibility(View.GONE);
        }
    }

    /**
     * Rebuilds the whole strip at the current zoom and recentres it. It needs the display metrics
     * and a begin date, and returns quietly without them.
     */
    private void setupTimeline() {
        if (!setDisplayMetrics()) {
            return;
        }
        if (timelineBeginDate == null) {
            return;
        }

        int childcount = timelineRL.getChildCount();
        while (childcount > 1) {
            timelineRL.removeViewAt(1);
            childcount--;
        }

        float addedWidth = 0f;
        Date temporalCurrentDate = currentTimelineTime;

        if (getMediaType() == Csts.MediaType.CAMERA) {
            // The strip is one screen wide plus 12 hours in pixels at the current zoom. With 1080
            // px and a two-hour span that is 12 × 1080 / 2 = 6480, so 7560 px in all.
            addedWidth = TWELVE_HOURS_IN_MILLIS * displayWidth / scaledTimelineVisibleWidthInMillis;

            // Centre fallbacks when no time is set: camera mode uses the window end or now and
            // shows it on the play-time label, record mode the record start, event mode the event
            // date.
            if (temporalCurrentDate == null) {
                temporalCurrentDate = timelineEndDate;

                if (temporalCurrentDate == null) {
                    temporalCurrentDate = new Date();
                }

                timelinePlayTimeTV.setText(playTimeFormat.format(temporalCurrentDate));
            }
        }

        if (getMediaType() == Csts.MediaType.RECORD) {
            addedWidth = TWELVE_HOURS_IN_MILLIS * displayWidth / scaledTimelineVisibleWidthInMillis;

            if (temporalCurrentDate == null) {
                temporalCurrentDate = timelineBeginDate;
            }
        }

        if (getMediaType() == Csts.MediaType.EVENT) {
            addedWidth = TWELVE_HOURS_IN_MILLIS * displayWidth / scaledTimelineVisibleWidthInMillis;

            if (temporalCurrentDate == null) {
                temporalCurrentDate = new Date(eventDateMillis);
            }
        }

        if (temporalCurrentDate == null) {
            temporalCurrentDate = new Date();
        }

        currentTimelineTime = temporalCurrentDate;

        Log.d(TAG_LOGS, "setupTimeline timeline lp.width " + String.valueOf(futureWidth + addedWidth));

        RelativeLayout.LayoutParams lp = ((RelativeLayout.LayoutParams) timelineRL.getLayoutParams());

        lp.width = Math.round(futureWidth + addedWidth);

        Log.d(TAG_LOGS, "setupTimeline currentTimelineTime " + currentTimelineTime);

        Log.d(TAG_LOGS, "setupTimeline lp.leftMargin " + String.valueOf(lp.leftMargin));
        // The margin is computed from the centre date after the width, since both depend on the
        // same msToPixelFactor.
        lp.leftMargin = calculateLeftMarginFromDate(temporalCurrentDate);
        lp.rightMargin -= displayWidth / 2;
        timelineRL.setLayoutParams(lp);
        populateTimeline();
    }

    /**
     * Also ends the loading state, so a later loadPlayer call is not blocked by isLoadingStream.
     */
    private void showNoNetworkAlert() {
        setLoadingIndicatorVisibility(false);
        isLoadingStream = false;
        showOkAlert(R.string.no_network_connection);
    }

    private void showOkAlert(int messageId) {
        if (activityCallback != null) {
            activityCallback.showOkAlert(messageId);
        }
    }

    /**
     * Finger spacing for pinch zoom; the event must carry at least two pointers.
     */
    private float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Fades the timeline and toolbar in or out over 500 ms. It does nothing while push-to-talk or
     * the people counter web view is open, or for users who may only watch live. Visibility is set
     * right after the fade starts, so the next tap sees the new state.
     */
    private void toggleShowTimeline() {
        if (!isPushToTalkActivated && !isPeopleCounterActivated && !userManager.isUserLiveViewerOnly()) {
            boolean visible = timelineContainer.getVisibility() == View.VISIBLE;
            Animation anim;

            if (visible) {
                anim = new AlphaAnimation(1f, 0f);
            } else {
                anim = new AlphaAnimation(0.0f, 1f);
            }
            anim.setDuration(500);

            timelineContainer.setAnimation(anim);
            toolbar.setAnimation(anim);

            anim.startNow();

            timelineContainer.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
            toolbar.setVisibility(visible ? View.INVISIBLE : View.VISIBLE);
        }
    }

    /**
     * Text of the floating seek label shown while dragging.
     */
    private void updateSeekTime(Date date) {
        seekTimeTimeTV.setText(timeFormat.format(date));
        seekTimeDateTV.setText(dateFormat.format(date));
    }

    /**
     * Handles a position with no record under it. A future position goes live. Otherwise the
     * no-stream screen shows and, unless the user paused, a one-second tick advances the time,
     * moves the strip and runs findRecordAtPosition again. That call comes back here while still
     * nothing is found, so the tick repeats until a record is reached, the present is reached or a
     * touch or pause cancels it.
     */
    private void updateTimeLineWithoutStream(final Date position) {
        if (position == null) {
            return;
        }

        isTimelineMovingWithoutStream = !timelinePlayPauseBT.isManuallyPaused;

        setTimelineLive(false);
        setLoadingIndicatorVisibility(false);

        if (position.after(new Date())) {
            isTimelineMovingWithoutStream = false;
            goLive();
            return;
        } else {
            setNoStreamAvailableScreen(true);

            if (timelineMoveWithoutStreamRunnable != null) {
                timelineHandler.removeCallbacks(timelineMoveWithoutStreamRunnable);
                timelineMoveWithoutStreamRunnable = null;
            }

            currentTimelineTime = position;
            // When paused by hand, only the label is updated and no tick is scheduled.
            if (timelinePlayPauseBT.isManuallyPaused) {
                timelinePlayTimeTV.setText(playTimeFormat.format(position));
                return;
            } else if (!timelinePlayPauseBT.isManuallyPaused) {
                setViewPause();

                timelineMoveWithoutStreamRunnable = new Runnable() {
                    @Override
                    public void run() {
                        if (currentTimelineTime != null) {
                            currentTimelineTime = new Date(currentTimelineTime.getTime() + TIMELINE_MOVE_TIME_VALUE);
                            timelinePlayTimeTV.setText(playTimeFormat.format(currentTimelineTime));
                            moveTimeline(currentTimelineTime);
                            findRecordAtPosition(currentTimelineTime);
                        }
                    }
                };

                timelineHandler.postDelayed(timelineMoveWithoutStreamRunnable, TIMELINE_MOVE_TIME);
            }
        }
    }

    /**
     * Adds a drag distance to the strip margin within bounds. The upper bound is the margin of the
     * window begin, so the start cannot pass the centre; the lower bound is the margin of the
     * window end, so the end cannot pass it either. A negative distance, dragging left, moves
     * toward later times and recycles ticks forward.
     */
    private void updateTimelineLayoutParams(final float distance) {
        RelativeLayout.LayoutParams lp = ((RelativeLayout.LayoutParams) timelineRL.getLayoutParams());
        lp.leftMargin = Math.round(lp.leftMargin + distance);
        lp.leftMargin = lp.leftMargin > Math.round(displayWidth / 2) ? Math.round(displayWidth / 2) : lp.leftMargin;
        lp.leftMargin = lp.leftMargin < calculateLeftMarginFromDate(timelineEndDate) ? Math.round(calculateLeftMarginFromDate(timelineEndDate)) : lp.leftMargin;

        timelineRL.setLayoutParams(lp);

        updateSeekTime(getDateFromMarginPosition(lp.leftMargin));

        recycleTimeTickViews(distance < 0);
    }

    /**
     * Any drag or tap on the strip pauses playback and leaves live mode; a tap animates to the new
     * place and seeks afterwards, a drag moves immediately and seeks when the finger lifts.
     */
    private void updateTimelineSelectedPosition(float distance, boolean playClickAnimation) {
        playerManager.pauseMediaPlayer(playerManager.isLive());

        setTimelineLive(false);
        if (playClickAnimation) {
            playClickAnimation(distance);
        } else {
            updateTimelineLayoutParams(distance);
        }
    }

    /**
     * Opens push-to-talk: goes live first, mutes the player, fades out the timeline and toolbar
     * buttons and fades in the talk panel. Buttons are set INVISIBLE only if they were visible,
     * which lets deactivatePushToTalk restore exactly those and leave GONE buttons hidden.
     */
    public void activatePushToTalk() {
        if (!playerManager.isLive()) {
            goLive();
        }
        isPushToTalkActivated = true;
        togglePlayerVolume(false);
        timelineContainer.setAnimation(fadeOut);
        pushToTalkBtn.setAnimation(fadeOut);
        ptzBtn.setAnimation(fadeOut);
        muteBtn.setAnimation(fadeOut);
        triggerOutputBtn.setAnimation(fadeOut);
        comTypeButton.setAnimation(fadeOut);

        pushToTalkContainer.setAnimation(fadeIn);
        closeBtn.setAnimation(fadeIn);
        removeTextureViewClickListener();
        fadeIn.startNow();
        fadeOut.startNow();

        if (timelineContainer.getVisibility() == View.VISIBLE) {
            timelineContainer.setVisibility(View.INVISIBLE);
        }
        pushToTalkBtn.setVisibility(View.INVISIBLE);
        if (ptzBtn.getVisibility() == View.VISIBLE) {
            ptzBtn.setVisibility(View.INVISIBLE);
        }
        if (muteBtn.getVisibility() == View.VISIBLE) {
            muteBtn.setVisibility(View.INVISIBLE);
        }
        if (triggerOutputBtn.getVisibility() == View.VISIBLE) {
            triggerOutputBtn.setVisibility(View.INVISIBLE);
        }
        if (comTypeButton.getVisibility() == View.VISIBLE) {
            comTypeButton.setVisibility(View.INVISIBLE);
        }
        pushToTalkContainer.setVisibility(View.VISIBLE);
        closeBtn.setVisibility(View.VISIBLE);

        startMicroBtn.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Press: without the microphone permission it is requested and the touch consumed;
                // otherwise recording is set up for the camera and the indicator pulses over one
                // second, reversing forever. Release: recording stops, the pulse stops repeating
                // and the indicator hides. Every touch is consumed.
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    Log.d(TAG_LOGS, "Button micro pressed");
                    if (hasNoPermissions()) {
                        Log.d(TAG_LOGS, "App need this permission, but it was disabled by user");
                        requestPermissionsForMicrophone();
                        return true;
                    }
                    pushToTalkManager.initialize(camera.getCameraId());
                    startMicroBtn.setPressed(true);
                    recordingAnim.setDuration(1000);
                    recordingAnim.setRepeatCount(Animation.INFINITE);
                    recordingAnim.setRepeatMode(Animation.REVERSE);
                    pttImageView.setAnimation(recordingAnim);
                    pttImageView.setVisibility(View.VISIBLE);
                    recordingAnim.startNow();
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    Log.d(TAG_LOGS, "Button micro released");
                    pushToTalkManager.stopRecording();
                    startMicroBtn.setPressed(false);
                    recordingAnim.setRepeatCount(0);
                    pttImageView.setVisibility(View.GONE);
                }
                return true;
            }
        });
    }

    /**
     * PTZ gestures replace tap-to-toggle and video zoom until removePTZGestureManager runs.
     */
    public void addPTZGestureManager() {
        removeTextureViewClickListener();
        ptzManager.addPTZGestureDetector(requireActivity(), textureView, camera);
    }

    /**
     * Closes push-to-talk and shows again every button that activatePushToTalk set INVISIBLE.
     * Sound comes back only if the mute button is not activated.
     */
    public void deactivatePushToTalk() {
        isPushToTalkActivated = false;
        addTextureViewClickListener();
        pushToTalkContainer.setAnimation(fadeOut);
        closeBtn.setAnimation(fadeOut);
        timelineContainer.setAnimation(fadeIn);
        pushToTalkBtn.setAnimation(fadeIn);
        ptzBtn.setAnimation(fadeIn);
        muteBtn.setAnimation(fadeIn);
        triggerOutputBtn.setAnimation(fadeIn);
        comTypeButton.setAnimation(fadeIn);

        fadeIn.startNow();
        fadeOut.startNow();

        pushToTalkContainer.setVisibility(View.GONE);
        closeBtn.setVisibility(View.GONE);
        timelineContainer.setVisibility(View.VISIBLE);
        pushToTalkBtn.setVisibility(View.VISIBLE);
        if (ptzBtn.getVisibility() == View.INVISIBLE) {
            ptzBtn.setVisibility(View.VISIBLE);
        }
        if (muteBtn.getVisibility() == View.INVISIBLE) {
            muteBtn.setVisibility(View.VISIBLE);
        }
        if (triggerOutputBtn.getVisibility() == View.INVISIBLE) {
            triggerOutputBtn.setVisibility(View.VISIBLE);
        }
        if (comTypeButton.getVisibility() == View.INVISIBLE) {
            comTypeButton.setVisibility(View.VISIBLE);
        }
        if (!muteBtn.isActivated()) {
            togglePlayerVolume(true);
        }
    }

    /**
     * Only one overlay feature shows at a time, so the people counter views are closed before the
     * heatmap image loads through Volley, centred.
     */
    public void displayHeatmap(String url, ImageLoader imageLoader) {
        hideActivatedFeaturesExceptHeatmap();
        isHeatmapActivated = true;
        heatmapBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_heatmap));
        heatmapImageView.setImageUrl(url, imageLoader);
        heatmapImageView.setScaleType(ImageView.ScaleType.CENTER);
        heatmapImageView.setVisibility(View.VISIBLE);
    }

    /**
     * Can be called from any thread: the drawing runs on the UI thread and is skipped once the
     * activity is finishing. The SVG is drawn at the video's layout size, and zoom is turned off
     * while it shows so the overlay stays aligned; hideOverlay turns zoom back on.
     */
    public void displayOverlay(final OverlayTO overlay) {
        final Activity activity = getActivity();
        if (activity == null || activity.isFinishing()) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                int textureViewWidth = textureView.getLayoutParams().width;
                int textureViewHeight = textureView.getLayoutParams().height;
                Drawable drawable = SVGHelper.getDrawableForOverlay(overlay, textureViewWidth, textureViewHeight);

                overlayImageView.setImageDrawable(drawable);
                overlayImageView.setVisibility(View.VISIBLE);

                textureView.disableZoom();
            }
        });
    }

    /**
     * Updates the live counts. For a background update only the values and flag change; otherwise
     * the player goes live, the web view closes and the overlay fades in.
     */
    public void displayPeopleCounterOverlay(AttendanceInfo attendanceInfo, boolean backgroundEvent) {
        isLivePeopleCounterActivated = true;
        setValues(attendanceInfo);
        if (!backgroundEvent) {
            if (!playerManager.isLive()) {
                goLive();
            }
            if (peopleCounterWebviewContainer.getVisibility() == View.VISIBLE) {
                hidePeopleCounterWebview();
            }
            peopleCounterBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_people_counter));
            PlayerFragment.this.setValues(attendanceInfo);
            peopleCounterOverlay.setAnimation(fadeIn);
            fadeIn.startNow();
            peopleCounterOverlay.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Opens the people counter page full screen in landscape over the hidden timeline. The page
     * host is stored so the web view answers HTTP login requests from that host only.
     */
    public void displayPeopleCounterWebview(String url) {
        isPeopleCounterActivated = true;
        setLoadingIndicatorVisibility(false);

        if (peopleCounterOverlay.getVisibility() == View.VISIBLE) {
            hidePeopleCounterOverlay();
        }

        peopleCounterBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_people_counter));
        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        activityCallback.modeFullScreen();

        timelineContainer.setAnimation(fadeOut);
        fadeOut.startNow();
        if (timelineContainer.getVisibility() == View.VISIBLE) {
            timelineContainer.setVisibility(View.INVISIBLE);
        }

        peopleCounterWebviewContainer.setAnimation(fadeIn);
        fadeIn.startNow();

        peopleCounterWebViewHost = url != null ? Uri.parse(url).getHost() : null;
        peopleCounterWebView.loadUrl(url);
        peopleCounterWebviewContainer.setVisibility(View.VISIBLE);
    }

    /**
     * The fallback flag comes from the player when one exists and defaults to false; the direct
     * access manager picks the type from it and forceDirectAccessType.
     */
    public Csts.CommunicationType getPreferedCommunicationType() {
        boolean useFallbackComType = false;
        if (playerManager != null) {
            useFallbackComType = playerManager.useFallbackComType();
        }

        return directAccessManager.getCurrentComTypeToUse(useFallbackComType, forceDirectAccessType);
    }

    public String getPreferedCommunicationTypeString() {
        boolean useFallbackComType = false;
        if (playerManager != null) {
            useFallbackComType = playerManager.useFallbackComType();
        }

        return directAccessManager.getCurrentComTypeToUse(useFallbackComType, forceDirectAccessType).toString();
    }

    /**
     * Live stream answer. The loading flags reset first so a failure does not block the next load.
     * The LAN or cloud icon is set from the URL and playback starts; a failed start or a null
     * answer shows the no-stream screen with LIVE unchecked and the play icon.
     */
    @Override
    public void handleLiveStreamWithToken(LiveStreamCameraTO liveStreamCamera) {
        isLoadingStream = false;

        isTimelineMovingWithoutStream = false;
        playerPositionAlreadyChanged = false;

        if (activityCallback != null && !isDetached()) {
            if (liveStreamCamera != null) {
                playerManager.setIsLAN(liveStreamCamera.getPlayBackUrl().isLan());
                if (liveStreamCamera.getPlayBackUrl().isLan()) {
                    comTypeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_via_lan));
                } else {
                    comTypeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_via_cloud));
                }
                setTimelineLive(true);
                try {
                    play(liveStreamCamera.getPlayBackUrl().getUrl());
                } catch (Exception e) {
                    Log.d(TAG_LOGS, "Error during playing live stream ", e);
                    setLoadingIndicatorVisibility(false);
                    setNoStreamAvailableScreen(true);
                    timelineGoLiveBT.setChecked(false);
                    setViewPlay();
                }
                if (isHeatmapActivated) {
                    heatmapManager.reloadHeatmapOverlay();
                }
            } else {
                setLoadingIndicatorVisibility(false);
                setNoStreamAvailableScreen(true);
                timelineGoLiveBT.setChecked(false);
                setViewPlay();
            }
        }
    }

    /**
     * Turns the heatmap off; its toolbar icon goes back to the white variant.
     */
    public void hideHeatmap() {
        isHeatmapActivated = false;
        heatmapBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_heatmap_white));
        heatmapImageView.setVisibility(View.GONE);
    }

    /**
     * Turns video zoom back on, which displayOverlay turned off.
     */
    public void hideOverlay() {
        if (overlayImageView.getVisibility() == View.VISIBLE) {
            overlayImageView.setVisibility(View.GONE);

            textureView.enableZoom();
        }
    }

    /**
     * The icon and fade only change when the overlay was showing; the flag is always cleared.
     */
    public void hidePeopleCounterOverlay() {
        isLivePeopleCounterActivated = false;
        if (peopleCounterOverlay.getVisibility() == View.VISIBLE) {
            peopleCounterBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_people_counter_white));
            peopleCounterOverlay.setAnimation(fadeOut);
            fadeOut.startNow();
            peopleCounterOverlay.setVisibility(View.GONE);
        }
    }

    /**
     * Opens the live view of a camera object already loaded. Player creation errors are swallowed
     * here, and loadPlayer runs either way.
     */
    public void initializePlayer(CameraTO camera) {
        Log.d(TAG_LOGS, String.format("initializePlayer with camera (cameraId : %s)", camera.getCameraId()));
        this.mediaType = Csts.MediaType.CAMERA;
        if (this.playerManager == null) {
            try {
                createPlayerManager();
            } catch (StreamingParamsNotFoundException ex) {
            }
        } else {
            Log.d(TAG_LOGS, "We load the player when the playerManager is not null");
        }

        loadPlayer(camera);
    }

    /**
     * Starts loading for the current mode and sets the toolbar from the camera's features. Event
     * mode stays out of live and sets isEventRecord so the first seek searches up to five seconds
     * back. Other modes clear the old chunk state. isLoadingStream keeps a second call from
     * restarting the load, though outside event mode the timeline request is made on every call.
     */
    public void loadPlayer(CameraTO camera) {
        Log.d(TAG_LOGS, String.format("loadPlayer with camera id : %s", camera.getCameraId()));

        if (this.mediaType.equals(Csts.MediaType.EVENT)) {
            setTimelineLive(false);
            if (this.playerManager == null) {
                try {
                    createPlayerManager();
                } catch (StreamingParamsNotFoundException ex) {
                }
            }

            playerManager.setIsLive(false);
            isEventRecord = true;
            if (!isLoadingStream) {
                isLoadingStream = true;
                setLoadingIndicatorVisibility(true);

                this.camera = camera;

                prepareTimelineRequest();
            }
        } else {
            if (!isLoadingStream) {
                isLoadingStream = true;
                setLoadingIndicatorVisibility(true);

                this.camera = camera;
                chunks = null;
                currentChunk = null;
                if (this.mediaType.equals(Csts.MediaType.RECORD)) {
                    applyLiveConditionToButtons(false);
                } else if (camera.isPtzCompatible()) {
                    ptzBtn.setVisibility(View.VISIBLE);
                }
            }
            prepareTimelineRequest();
        }

        // Cameras with audio input get the mute button and start muted through configureAudio.
        if (camera.isAudioInputEnabled()) {
            muteBtn.setVisibility(View.VISIBLE);
            configureAudio();
        }

        // Push-to-talk needs both the operator role and audio output on the camera.
        if (userManager.isUserInRoleOperator() && camera.isAudioOutputEnabled()) {
            pushToTalkBtn.setVisibility(View.VISIBLE);
        }

        if (camera.getCameraAdvanced() != null && (OutputType.PULSE_CLOSED.equals(camera.getCameraAdvanced().getOutputType()) ||
                OutputType.PULSE_OPEN.equals(camera.getCameraAdvanced().getOutputType()))) {
            triggerOutputBtn.setVisibility(View.VISIBLE);
            pttTriggerOutputBtn.setVisibility(View.VISIBLE);
        }

        // Heatmap intervals load only when the camera lists the HEATMAP application.
        if (camera.getApplications().contains("HEATMAP")) {
            heatmapManager.loadHeatmapIntervals(camera.getCameraId());
        }

        if (CameraHelper.hasPeopleCounterOrOccupancy(camera)) {
            peopleCounterBtn.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Called when the media codec must restart; goLive is posted to the UI thread because it
     * touches views.
     */
    public void mediaCodecRestart() {
        Activity activity = getActivity();
        if (activity != null) {
            activity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    goLive();
                }
            });
        }
    }

    /**
     * The host activity must implement PlayerFragmentListener or attaching fails. The instance is
     * retained, so fields and the Handler survive configuration changes; the Handler is only
     * created once.
     */
    @Override
    public void onAttach(Activity activity) {
        Log.d(TAG_LOGS, "onAttach");
        super.onAttach(activity);

        try {
            activityCallback = (PlayerFragmentListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException("ClassCastException: Activity must implement PlayerFragmentListener!");
        }
        setRetainInstance(true);

        if (timelineHandler == null) {
            timelineHandler = new Handler();
        }
    }

    public void onCameraRetrievedFailure(@StringRes int message) {
        FragmentActivity activity = getActivity();
        if (activity != null) {
            Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
            setLoadingIndicatorVisibility(false);
        }
    }

    /**
     * Marker taps cancel the no-stream clock, pause the player, centre the marker and search with
     * the five-second lookback. LIVE clears the manual pause and goes live when not live or when
     * the no-stream screen shows, to retry; otherwise it only marks the timeline live.
     */
    @Override
    public void onClick(View v) {
        if (v instanceof TimelineEventMarkerView) {
            if (timelineMoveWithoutStreamRunnable != null) {
                timelineHandler.removeCallbacks(timelineMoveWithoutStreamRunnable);
                timelineMoveWithoutStreamRunnable = null;
            }

            if (playerManager.isMediaPlayerCreated()) {
                playerManager.pauseMediaPlayer(playerManager.isLive());
            }

            TimelineEventMarkerView mView = (TimelineEventMarkerView) v;
            Date date = mView.getMarkerDate();
            setTimelineLive(false);

            Log.d(TAG_LOGS, date.toString());

            moveTimeline(date);
            isEventRecord = true;
            findRecordAtPosition(date);
        }

        int id = v.getId();
        if (id == R.id.go_live_BT) {

            timelinePlayPauseBT.isManuallyPaused = false;
            if (!playerManager.isLive()) {
                goLive();
            } else {
                if (noStreamAvailableScreen.getVisibility() == View.VISIBLE) {
                    goLive();
                } else {
                    setTimelineLive(true);
                }
            }
        } else if (id == R.id.play_pause_BT) {
            // With a player and no no-stream clock running, play/pause pauses or resumes the
            // player. Resuming seeks to the current time, refreshing the timeline first when that
            // time lies beyond the window end.
            if (playerManager.isMediaPlayerCreated() && !isTimelineMovingWithoutStream) {
                if (playerManager.isMediaPlayerPlaying()) { // is playing
                    timelinePlayPauseBT.isManuallyPaused = true;
                    playerManager.pauseMediaPlayer(playerManager.isLive());
                    if (timelineUpdateRunnable != null) {
                        timelineHandler.postDelayed(timelineUpdateRunnable, TIMELINE_UPDATE_TIME);
                    }
                } else { // is paused
                    if (playerManager.isLive()) {
                        timelinePlayPauseBT.isManuallyPaused = false;
                        Log.d(TAG_LOGS, "Timeline will try to stream the record where it was paused");
                        try {
                            if (timelineEndDate != null && currentTimelineTime != null && timelineEndDate.before(currentTimelineTime)) {
                                prepareTimelineRequest();
                            }

                            if (currentTimelineTime != null) {
                                findRecordAtPosition(currentTimelineTime);
                            }
                        } catch (Exception e) {
                            Log.e(TAG_LOGS, e.getLocalizedMessage(), e);
                        }
                    } else if (currentChunk != null) {
                        Log.d(TAG_LOGS, "timeline play/pause find record to play again");
                        timelinePlayPauseBT.isManuallyPaused = false;
                        findRecordAtPosition(currentTimelineTime);
                    }
                    if (timelineUpdateRunnable != null) {
                        timelineHandler.postDelayed(timelineUpdateRunnable, TIMELINE_UPDATE_TIME);
                    }
                }
            } else {
                // Without a player, or while the no-stream clock runs: stop the clock, go live
                // when no time is set, restart the clock, or otherwise play from the current time.
                if (isTimelineMovingWithoutStream && timelineMoveWithoutStreamRunnable != null) {
                    timelinePlayPauseBT.isManuallyPaused = true;
                    timelineHandler.removeCallbacks(timelineMoveWithoutStreamRunnable);
                    timelineMoveWithoutStreamRunnable = null;
                    setViewPlay();
                } else if (isTimelineMovingWithoutStream && currentTimelineTime == null) {
                    goLive();
                } else if (isTimelineMovingWithoutStream && timelineMoveWithoutStreamRunnable == null) {
                    timelinePlayPauseBT.isManuallyPaused = false;
                    updateTimeLineWithoutStream(currentTimelineTime);

                    setViewPlay();
                } else {
                    timelinePlayPauseBT.isManuallyPaused = false;
                    play();
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG_LOGS, "onCreateView");
        super.onCreateView(inflater, container, savedInstanceState);
        return inflater.inflate(R.layout.fragment_video_container, container, false);
    }

    @Override
    public void onDestroy() {
        Log.d(TAG_LOGS, "onDestroy");
        super.onDestroy();
    }

    /**
     * Removes every pending runnable before the host goes away, so none runs against views after
     * detach.
     */
    @Override
    public void onDetach() {
        Log.d(TAG_LOGS, "onDetach");

        activityCallback = null;

        if (timelineHandler != null) {
            timelineHandler.removeCallbacksAndMessages(null);
            timelineHandler = null;
        }

        super.onDetach();
    }

    /**
     * Position is only kept for recorded playback; live playback resumes at the present.
     */
    @Override
    public void onPause() {
        Log.d(TAG_LOGS, "onPause");

        // No player manager when the no-network alert was shown instead of loading
        if (playerManager != null) {
            playerManager.contextPaused();
            if (!playerManager.isLive()) {
                savedCurrentTimelineTime = currentTimelineTime;
            }
        }
        super.onPause();
    }

    /**
     * Chunk list from the permanent-record service. The chunk that strictly contains the current
     * time is chosen and its URL requested. If none contains it the no-stream clock starts; an
     * empty answer or a fragment outside a layout just ends loading.
     */
    @Override
    public void onPermanentRecordRetrievedSuccessfully(RecordChunksTO permanentRecord) {
        if (permanentRecord != null && permanentRecord.getPlayBackChunks() != null && !permanentRecord.getPlayBackChunks().isEmpty() && isInLayout()) {
            for (PlayBackChunkTO permanentRecordChunk : permanentRecord.getPlayBackChunks()) {
                if (currentTimelineTime != null && permanentRecordChunk.getBeginDate().before(currentTimelineTime) && permanentRecordChunk.getEndDate().after(currentTimelineTime)) {
                    if (permanentRecordChunk.isSeekable()) {
                        Log.d(TAG_LOGS, "Seekable Chunk found for seekTime. startDate: " + permanentRecordChunk.getBeginDate() + " Chunk endDate: " + permanentRecordChunk.getEndDate());
                    } else {
                        // A non-seekable chunk starting before the current time has its begin date
                        // moved to that time, so the stream is requested from there. For example
                        // chunk 10:00 to 10:15 and current 10:07 gives a chunk 10:07 to 10:15; the
                        // chunk object itself is changed.
                        if (currentTimelineTime.equals(permanentRecordChunk.getBeginDate())) {
                            Log.d(TAG_LOGS, "Non-seekable Chunk found for seekTime equals startDate: " + permanentRecordChunk.getBeginDate() + " Chunk endDate: " + permanentRecordChunk.getEndDate());
                        } else {
                            permanentRecordChunk.setBeginDate(currentTimelineTime);
                            Log.d(TAG_LOGS, "Non-seekable Chunk found for seekTime with different startDate, stream request with modified chunk: " + permanentRecordChunk.getBeginDate() + " Chunk endDate: " + permanentRecordChunk.getEndDate());
                        }
                    }
                    callGetPlayBackPermanentRecordUrlWS(permanentRecordChunk);
                    currentChunk = permanentRecordChunk;
                    currentUrl = null;
                    this.chunks = permanentRecord;
                    return;
                }
            }

            updateTimeLineWithoutStream(currentTimelineTime);
        } else {
            isLoadingStream = false;
            setLoadingIndicatorVisibility(false);
        }
    }

    /**
     * Stream URL from the permanent-record service. It needs currentTimelineTime and currentChunk
     * set by the chunk answer.
     */
    @Override
    public void onPermanentRecordUrlRetrievedSuccessfully(RecordUrlTO recordUrlTO) {
        isLoadingStream = false;

        isTimelineMovingWithoutStream = false;

        setTimelineLive(false);

        if (activityCallback != null && !isDetached()) {
            playerPositionAlreadyChanged = false;
            if (recordUrlTO != null && recordUrlTO.getPlayBackUrl().getUrl() != null) {
                // Offset into the chunk, stored on the URL and used later by
                // updateTimeLinePlayerTime. For example begin 10:00:00 and current 10:07:00 give
                // 420,000 ms; a chunk whose begin was moved to the current time gives 0.
                long offset = currentTimelineTime.getTime() - currentChunk.getBeginDate().getTime();
                recordUrlTO.getPlayBackUrl().setOffsetMs(offset);

                playerManager.setIsLAN(recordUrlTO.getPlayBackUrl().isLan());
                if (recordUrlTO.getPlayBackUrl().isLan()) {
                    comTypeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_via_lan));
                } else {
                    comTypeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_via_cloud));
                }

                currentUrl = recordUrlTO;

                // An existing player plays the new URL directly; otherwise play(String) builds the
                // player path, and a failure there shows the no-stream screen.
                if (playerManager.isMediaPlayerCreated()) {
                    timerManager.getOverlayManager().resetOverlays();
                    playerManager.playMediaPlayer(recordUrlTO.getPlayBackUrl().getUrl());
                } else {
                    try {
                        play(recordUrlTO.getPlayBackUrl().getUrl());
                    } catch (Exception e) {
                        setLoadingIndicatorVisibility(false);
                        setNoStreamAvailableScreen(true);
                        return;
                    }
                }

                // Seeks inside the chunk only when the time is strictly inside it, at least 1 ms,
                // so a chunk that now starts at the current time is played from its start.
                if (currentTimelineTime != null && currentChunk != null && currentChunk.getBeginDate().before(currentTimelineTime) && currentChunk.getEndDate()
                        .after(currentTimelineTime)) {
                    long chunkTime = currentTimelineTime.getTime() - currentChunk.getBeginDate().getTime();
                    playerManager.setPlayerTime(chunkTime < 1 ? 1 : chunkTime);
                }

                if (isHeatmapActivated) {
                    heatmapManager.reloadHeatmapOverlay();
                }

                // The live people counter turns off once a recording plays.
                if (isLivePeopleCounterActivated) {
                    peopleCounterManager.deactivePeopleCounterLiveMode();
                }
            } else {
                setLoadingIndicatorVisibility(false);
                setNoStreamAvailableScreen(true);
            }
        }
    }

    /**
     * When playback stops while the user is not dragging or pinching, playback continues two
     * seconds further on, e.g. 10:14:59 becomes 10:15:01, which finds the next chunk or record or
     * starts the no-stream clock.
     */
    public void onPlayerStopped() {
        if (touch_mode == ZOOM_MODE_NONE && currentTimelineTime != null) {
            Date twoSecondsLaterDate = new Date(currentTimelineTime.getTime() + 2000);
            requireActivity().runOnUiThread(() -> findRecordAtPosition(twoSecondsLaterDate));
        } else if (currentTimelineTime == null && playerManager.isLive()) {
            // LIVE was tapped during playback: a live stream handed over while the record was
            // still stopping was dropped, so it is asked for again unless one has started since.
            requireActivity().runOnUiThread(() -> {
                if (!playerManager.isMediaPlayerCreated()) {
                    renewLiveStream();
                }
            });
        }
    }

    /**
     * The first non-zero progress hides the spinner; reaching the end of the bar stops the player.
     */
    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (progress != 0) {
            setLoadingIndicatorVisibility(false);
        }

        if (progress >= seekBar.getMax()) {
            playerManager.stopMediaPlayer();
        }
    }

    @Override
    public void onRecordChunksRetrievedFailure() {

    }

    /**
     * Chunk list for a numbered record. With no current time the first chunk plays from its start.
     * Otherwise the chunk with begin at or before the current time and end after it is chosen,
     * begin inclusive unlike the permanent-record answer, with the same begin rewrite for
     * non-seekable chunks.
     */
    @Override
    public void onRecordChunksRetrievedSuccessfully(RecordChunksTO permanentRecord) {
        if (activityCallback != null && !isDetached()) {
            if (permanentRecord != null && permanentRecord.getPlayBackChunks() != null && !permanentRecord.getPlayBackChunks().isEmpty()) {
                chunks = permanentRecord;
                if (isInLayout() && isNetworkAvailable()) {
                    if (currentTimelineTime == null) {
                        currentChunk = (permanentRecord.getPlayBackChunks().get(0));
                        currentUrl = null;
                        callGetChunkStreamWithTokenWS(permanentRecord.getRecordId(), currentChunk);
                    } else {
                        for (PlayBackChunkTO chunk : permanentRecord.getPlayBackChunks()) {
                            if (currentTimelineTime != null && (chunk.getBeginDate().before(currentTimelineTime) || chunk.getBeginDate()
                                    .equals(currentTimelineTime)) && chunk.getEndDate()
                                    .after(currentTimelineTime)) {
                                Log.d(TAG_LOGS, "Chunk found for seekTime. startDate: " + chunk.getBeginDate() + " Chunk endDate: " + chunk.getEndDate());
                                if (chunk.isSeekable()) {
                                    Log.d(TAG_LOGS, "Seekable Chunk found for seekTime. startDate: " + chunk.getBeginDate() + " Chunk endDate: " + chunk.getEndDate());
                                } else {
                                    if (currentTimelineTime.equals(chunk.getBeginDate())) {
                                        Log.d(TAG_LOGS, "Non-seekable Chunk found for seekTime equals startDate: " + chunk.getBeginDate() + " Chunk endDate: " + chunk.getEndDate());
                                    } else {
                                        chunk.setBeginDate(currentTimelineTime);
                                        Log.d(TAG_LOGS, "Non-seekable Chunk found for seekTime with different startDate, stream request with modified chunk: " + chunk.getBeginDate() + " Chunk endDate: " + chunk.getEndDate());
                                    }
                                }
                                callGetChunkStreamWithTokenWS(permanentRecord.getRecordId(), chunk);
                                currentChunk = chunk;
                                currentUrl = null;
                                return;
                            }
                        }
                        // No chunk at the current time: camera and event mode start the no-stream
                        // clock, record mode plays the first chunk instead.
                        if (getMediaType() == Csts.MediaType.CAMERA) {
                            updateTimeLineWithoutStream(currentTimelineTime);
                        }
                        if (getMediaType() == Csts.MediaType.RECORD) {
                            callGetChunkStreamWithTokenWS(permanentRecord.getRecordId(), permanentRecord.getPlayBackChunks().get(0));
                        }
                        if (getMediaType() == Csts.MediaType.EVENT) {
                            updateTimeLineWithoutStream(currentTimelineTime);
                        }
                    }
                } else {
                    showNoNetworkAlert();
                }
            } else {
                isLoadingStream = false;
                setLoadingIndicatorVisibility(false);
                setNoStreamAvailableScreen(true);
            }

        } else {
            isLoadingStream = false;
        }
    }

    @Override
    public void onRecordChunksUrlRetrievedFailure() {
        setLoadingIndicatorVisibility(false);
        setNoStreamAvailableScreen(true);
    }

    /**
     * Stream URL for a chunk of a numbered record. Unlike the permanent-record answer no offset is
     * written to the URL; the player always receives the URL, with the same LAN resolution choice
     * as play(String), and then seeks inside the chunk.
     */
    @Override
    public void onRecordChunksUrlRetrievedSuccessfully(RecordUrlTO recordUrlTO) {
        isLoadingStream = false;

        isTimelineMovingWithoutStream = false;

        setTimelineLive(false);

        if (activityCallback != null && !isDetached()) {
            if (recordUrlTO != null && recordUrlTO.getPlayBackUrl().getUrl() != null) {
                playerManager.setIsLAN(recordUrlTO.getPlayBackUrl().isLan());
                if (recordUrlTO.getPlayBackUrl().isLan()) {
                    comTypeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_via_lan));
                } else {
                    comTypeButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_via_cloud));
                }

                currentUrl = recordUrlTO;

                timerManager.getOverlayManager().resetOverlays();
                String resolution;
                if (playerManager.isLAN()) {
                    resolution = camera.getResolutionEdge();
                } else {
                    resolution = camera.getResolution();
                }
                if (playerManager.isLAN()) {
                    if (resolution == null) {
                        resolution = camera.getResolution();
                    }
                    playerManager.setTimelineTime(currentTimelineTime);
                }
                playerManager.setVideoResolution(resolution);
                playerManager.playMediaPlayer(recordUrlTO.getPlayBackUrl().getUrl());

                if (currentTimelineTime != null && currentChunk != null && currentChunk.getBeginDate().before(currentTimelineTime) && currentChunk.getEndDate()
                        .after(currentTimelineTime)) {
                    long chunkTime = currentTimelineTime.getTime() - currentChunk.getBeginDate().getTime();
                    playerManager.setPlayerTime(chunkTime < 1 ? 1 : chunkTime);
                }

                if (isHeatmapActivated) {
                    heatmapManager.reloadHeatmapOverlay();
                }

                if (isLivePeopleCounterActivated) {
                    peopleCounterManager.deactivePeopleCounterLiveMode();
                }
            } else {
                setLoadingIndicatorVisibility(false);
                setNoStreamAvailableScreen(true);
            }
        }
    }

    /**
     * Rebuilds or reattaches the player, applies a pending parameter switch, then resumes live or
     * the saved recorded position. Missing preferred streaming parameters show the no-network
     * alert and stop here. The periodic reload is created only if none exists.
     */
    @Override
    public void onResume() {
        Log.d(TAG_LOGS, "onResume");
        super.onResume();

        if (camera == null) {
            // This means, Activity has not called initializePlayer and not loadPlayer yet.
            return;
        }

        StreamingParamsDTO streamingParams = streamingParamsManager.getPreferedStreamingParams();

        if (streamingParams == null) {
            showNoNetworkAlert();
            return;
        }

        if (playerManager == null) {
            try {
                createPlayerManager();
            } catch (StreamingParamsNotFoundException ex) {
            }
        } else {
            playerManager.createPlayer(textureView, streamingParams);
        }

        try {
            createPlayerIfNeeded();
        } catch (StreamingParamsNotFoundException ex) {
        }

        if (playerManager.isLive()) {
            currentTimelineTime = new Date();
            timelinePlayTimeTV.setText(playTimeFormat.format(currentTimelineTime));

            callGetLiveStreamRESTWS();
        } else if (savedCurrentTimelineTime != null) {
            findRecordAtPosition(savedCurrentTimelineTime);
        }

        // Camera mode reloads a window ending now; event mode reloads a window ending six hours
        // after the event date.
        if (timelineUpdateRunnable == null && getMediaType() == Csts.MediaType.CAMERA) {
            timelineUpdateRunnable = new Runnable() {
                @Override
                public void run() {
                    reloadTimelineWithEndDate(new Date());
                }
            };
            timelineHandler.postDelayed(timelineUpdateRunnable, TIMELINE_UPDATE_TIME);
        }

        if (timelineUpdateRunnable == null && getMediaType() == Csts.MediaType.EVENT) {
            timelineUpdateRunnable = new Runnable() {
                @Override
                public void run() {
                    reloadTimelineWithEndDate(new Date(eventDateMillis + SIX_HOURS_IN_MILLIS));
                }
            };

            timelineHandler.postDelayed(timelineUpdateRunnable, TIMELINE_UPDATE_TIME);
        }

        if (playerToolbarManager != null) {
            playerToolbarManager.onResume();
        }
    }

    @Override
    public void onStart() {
        Log.d(TAG_LOGS, "onStart");
        super.onStart();
    }

    /**
     * Dragging the seek bar pauses playback and shows the spinner until the next progress update.
     */
    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        playerManager.pauseMediaPlayer(playerManager.isLive());
        setLoadingIndicatorVisibility(true);
    }

    /**
     * Releasing the seek bar resumes the same stream; a null path lets the player keep its current
     * media.
     */
    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        playerManager.playMediaPlayer(null);
    }

    /**
     * Cancels pending web requests and releases the player, which also clears the chunk state and
     * timeline time, then removes every pending runnable. activityCallback is used without a null
     * check, so this relies on the fragment still being attached when it stops.
     */
    @Override
    public void onStop() {
        Log.d(TAG_LOGS, "onStop");

        isLoadingStream = false;

        cameraWSAsyncTasks.cancelTasks();
        recordWSAsyncTasks.cancelTasks();

        releaseManagers();
        releasePlayer();

        if (timelineMoveWithoutStreamRunnable != null) {
            timelineHandler.removeCallbacks(timelineMoveWithoutStreamRunnable);
            timelineMoveWithoutStreamRunnable = null;
        }
        if (timelineDelayRunnable != null) {
            timelineHandler.removeCallbacks(timelineDelayRunnable);
            timelineDelayRunnable = null;
        }
        if (timelineUpdateRunnable != null) {
            timelineHandler.removeCallbacks(timelineUpdateRunnable);
            timelineUpdateRunnable = null;
        }

        activityCallback.onMemoryReleased();
        super.onStop();
    }

    /**
     * Timeline answer. The window comes from the request dates, not from the response. The first
     * answer also shows the timeline and hides the no-stream screen. The strip is rebuilt around
     * the current time, and a new periodic reload is made only when the window ends within two
     * hours of now.
     */
    @Override
    public void onTimelineRetrievedSuccessfully(final CameraTimelineTO timelineTO, final Date beginDate, final Date endDate) {
        Log.d(TAG_LOGS, "handleTimeline called at " + new Date());
        this.timelineTO = timelineTO;

        if (!isTimelineInitialized) {
            isTimelineInitialized = true;
            toggleShowTimeline();
            setNoStreamAvailableScreen(false);
        }

        // Clearing the guard here lets the next edge-triggered or periodic reload go out.
        isReloadingTimeline = false;

        timelineBeginDate = beginDate;
        timelineEndDate = endDate;

        timelineRL.setOnTouchListener(this);

        if (null == this.timelineTO) {
            Log.d(TAG_LOGS, "timeline null, show timeline overlay and timeticks");
        } else {
            // Overlays in the answer go to the timer manager, and any overlay still on screen is
            // hidden until a new one is shown.
            timerManager.setOverlaysToLoad(this.timelineTO.getOverlays());
            hideOverlay();
        }

        setupTimeline();

        if (timelineUpdateRunnable != null) {

            if (timelineHandler != null) {
                timelineHandler.removeCallbacks(timelineUpdateRunnable);
            }

            timelineUpdateRunnable = null;
        }

        if (Math.abs((new Date()).getTime() - timelineEndDate.getTime()) < TWO_HOURS_IN_MILLIS) {
            timelineUpdateRunnable = new Runnable() {
                @Override
                public void run() {
                    reloadTimelineWithEndDate(new Date());
                }
            };
        }
        if (timelineHandler != null) {
            timelineHandler.postDelayed(timelineUpdateRunnable, TIMELINE_UPDATE_TIME);
        }

        // When opened for an event, the strip jumps to the event date and searches for its record
        // each time a timeline arrives, until a record is found or a touch clears the flag.
        if (isNotificationRecord) {
            moveTimeline(new Date(eventDateMillis));
            findRecordAtPosition(new Date(eventDateMillis));
        }
    }

    /**
     * Touch handling for the timeline strip. Any touch in event mode turns it into plain camera
     * mode, dropping the event date. Down starts a drag and cancels a pending seek and the
     * no-stream clock. A second finger starts a pinch. Up either centres a tapped point, seeks
     * after a drag, or seeks after a pinch. Every touch is consumed.
     */
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if (getMediaType() == Csts.MediaType.EVENT) {
            setTimelineLive(false);
            eventDateMillis = -1;
            playerManager.setIsLive(false);
            this.mediaType = Csts.MediaType.CAMERA;
            isNotificationRecord = false;
        }

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                xDownStart = event.getX();
                xDownStartRaw = event.getRawX();
                touch_mode = ZOOM_MODE_DRAG;
                if (timelineDelayRunnable != null) {
                    timelineHandler.removeCallbacks(timelineDelayRunnable);
                    timelineDelayRunnable = null;
                }
                if (timelineMoveWithoutStreamRunnable != null) {
                    timelineHandler.removeCallbacks(timelineMoveWithoutStreamRunnable);
                    timelineMoveWithoutStreamRunnable = null;
                }

                break;

            case MotionEvent.ACTION_POINTER_DOWN:
                oldDist = spacing(event);
                touch_mode = ZOOM_MODE_PINCH;
                zoomStartWidth = scaledTimelineVisibleWidthInMillis;
                break;

            case MotionEvent.ACTION_MOVE:
                if (touch_mode == ZOOM_MODE_DRAG) {
                    setSeekTimeBarVisibility(true);
                    updateTimelineSelectedPosition(event.getX() - xDownStart, false);
                } else if (touch_mode == ZOOM_MODE_PINCH && event.getPointerCount() > 1) {
                    setSeekTimeBarVisibility(false);
                    float newDist = spacing(event);
                    // Rescales only when the spacing changed by more than 20 px since the last
                    // rescale, limiting rebuilds. The ratio is against the pinch start: 200 px
                    // growing to 400 px gives scale 2, halving the span.
                    if (Math.abs(newDist - oldMoveDist) > 20f) {
                        float newScale = newDist / oldDist;
                        oldMoveDist = newDist;
                        applyScaleFactor(newScale);
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                break;
            case MotionEvent.ACTION_UP:
                // Under 5 px of screen movement counts as a tap. The tapped point slides to the
                // centre: on a 1080 px screen a tap at 810 gives 540 - 810 = -270 px, moving the
                // strip left toward later times.
                if (Math.abs(event.getRawX() - xDownStartRaw) < 5) {
                    setSeekTimeBarVisibility(false);
                    updateTimelineSelectedPosition(displayWidth / 2f - event.getRawX(), true);
                } else {
                    if (touch_mode == ZOOM_MODE_DRAG) {
                        reloadAndPlayCurrentTimelineTime();
                    } else {
                        setSeekTimeBarVisibility(false);
                        findRecordAtPosition(currentTimelineTime);
                    }
                }
                touch_mode = ZOOM_MODE_NONE;
                break;
        }

        return true;
    }

    /**
     * Gets the shared managers from the application context and makes the per-fragment ones, finds
     * the views and wires the buttons. The timeline starts hidden for live-viewer-only users, and
     * the no-stream screen shows the loading text until the first timeline arrives.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        Log.d(TAG_LOGS, "onViewCreated");

        super.onViewCreated(view, savedInstanceState);

        ptzManager = PTZManager.getInstance(getActivity().getApplicationContext());
        userManager = UserManager.getInstance(getActivity().getApplicationContext());
        preferencesManager = PreferencesManager.getInstance(getActivity().getApplicationContext());
        videoPlayerManager = VideoPlayerManager.getInstance(getActivity().getApplicationContext());
        directAccessManager = DirectAccessManager.getInstance(getActivity().getApplicationContext());
        audioManager = VPAudioManager.getInstance(getActivity().getApplicationContext());
        pushToTalkManager = PushToTalkManager.getInstance(getActivity().getApplicationContext());
        heatmapManager = new HeatmapManager(this);
        peopleCounterManager = new PeopleCounterManager(this);
        playerToolbarManager = new PlayerToolbarManager(this, heatmapManager, peopleCounterManager);
        timerManager = TimerManager.getInstance(this);
        cameraWSAsyncTasks = new CameraWSAsyncTasks(getActivity().getApplicationContext());
        recordWSAsyncTasks = new RecordWSAsyncTasks(getActivity().getApplicationContext());

        fadeOut.setDuration(500);
        fadeIn.setDuration(500);

        textureView = (ZoomableTextureView) view.findViewById(R.id.smartMediaPlayerSurface);
        backgroundView = (RelativeLayout) view.findViewById(R.id.camera_fragment_layout);
        addTextureViewClickListener();
        overlayImageView = (ImageView) view.findViewById(R.id.overlayImageView);
        overlayImageView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);

        heatmapImageView = (NetworkImageView) view.findViewById(R.id.heatmapImageView);
        heatmapImageView.setDefaultImageResId(R.drawable.ic_hourglass_white);
        pttImageView = (ImageView) view.findViewById(R.id.pttImageView);

        final PeopleCounterManager manager = peopleCounterManager;
        peopleCounterWebView = (WebView) view.findViewById(R.id.peopleCounterWebview);
        peopleCounterWebView.getSettings().setJavaScriptEnabled(true);
        peopleCounterWebView.clearCache(true);
        peopleCounterWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
                Log.e(TAG_LOGS, "onReceivedError");
                super.onReceivedError(view, request, error);
                manager.manageWebappError();
            }

            @Override
            public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
                Log.v(TAG_LOGS, "onReceivedHttpAuthRequest");
                // HTTP login requests are answered with the current user's credentials only for
                // the host of the page opened by displayPeopleCounterWebview.
                if (host != null && host.equalsIgnoreCase(peopleCounterWebViewHost)) {
                    handler.proceed(userManager.getCurrentUser().getUser(),
                            userManager.getCurrentUser().getPassword());
                }
                super.onReceivedHttpAuthRequest(view, handler, host, realm);
            }

            @Override
            public void onReceivedHttpError(WebView view, WebResourceRequest request, WebResourceResponse errorResponse) {
                Log.v(TAG_LOGS, "onReceivedHttpError");
                super.onReceivedHttpError(view, request, errorResponse);
            }
        });
        loadingIndicator = (ProgressBar) view.findViewById(R.id.loadingIndicator);
        blackScreen = view.findViewById(R.id.black_screen);
        noStreamAvailableScreen = (RelativeLayout) view.findViewById(R.id.no_record_available_screen);
        noStreamAvailableTextView = (TextView) view.findViewById(R.id.no_record_available_textview);

        peopleCounterOverlay = (LinearLayout) view.findViewById(R.id.people_counter_overlay);
        peopleCounterWebviewContainer = (LinearLayout) view.findViewById(R.id.peopleCounterWebviewContainer);
        pushToTalkContainer = (RelativeLayout) view.findViewById(R.id.push_to_talk_container);
        startMicroBtn = (FloatingActionButton) view.findViewById(R.id.push_to_talk_btn);

        pcInTextView = (TextView) view.findViewById(R.id.people_counter_live_in_text_view);
        pcOutTextView = (TextView) view.findViewById(R.id.people_counter_live_out_text_view);
        pcOccupancyTextView = (TextView) view.findViewById(R.id.people_counter_live_occupancy_text_view);

        seekBar = (SeekBar) view.findViewById(R.id.seekBar);
        seekBar.setOnSeekBarChangeListener(this);

        timelineContainer = (RelativeLayout) view.findViewById(R.id.timeline_layout);
        timelineRL = (RelativeLayout) view.findViewById(R.id.timeline_RL);
        timelineOverlayRL = (RelativeLayout) view.findViewById(R.id.static_timeline_overlay);
        timelinePlayTimeTV = (TextView) view.findViewById(R.id.timeline_play_time_TV);

        seekTimeWindowRL = (RelativeLayout) view.findViewById(R.id.seek_RL);
        seekTimeTimeTV = (TextView) view.findViewById(R.id.seek_time_TV);
        seekTimeDateTV = (TextView) view.findViewById(R.id.seek_date_TV);

        timelinePlayPauseBT = new PlayPauseBtn((ImageButton) view.findViewById(R.id.play_pause_BT));
        timelinePlayPauseBT.imgBtn.setOnClickListener(this);

        timelineGoLiveBT = (ToggleButton) view.findViewById(R.id.go_live_BT);
        timelineGoLiveBT.setOnClickListener(this);

        toolbar = (Toolbar) view.findViewById(R.id.player_toolbar);

        closeBtn = (ImageButton) view.findViewById(R.id.player_toolbar_close_btn);
        closeBtn.setOnClickListener(playerToolbarManager);

        muteBtn = (ImageButton) view.findViewById(R.id.player_toolbar_mute_btn);
        muteBtn.setOnClickListener(playerToolbarManager);

        ptzBtn = (ImageButton) view.findViewById(R.id.player_toolbar_ptz_btn);
        ptzBtn.setOnClickListener(playerToolbarManager);

        triggerOutputBtn = (ImageButton) view.findViewById(R.id.player_toolbar_trigger_output_btn);
        triggerOutputBtn.setOnClickListener(playerToolbarManager);

        pttTriggerOutputBtn = (ImageButton) view.findViewById(R.id.ptt_trigger_output_btn);
        pttTriggerOutputBtn.setOnClickListener(playerToolbarManager);

        pushToTalkBtn = (ImageButton) view.findViewById(R.id.player_toolbar_push_to_talk_btn);
        pushToTalkBtn.setOnClickListener(playerToolbarManager);

        heatmapBtn = (ImageButton) view.findViewById(R.id.player_toolbar_heatmap_btn);
        heatmapBtn.setOnClickListener(playerToolbarManager);

        peopleCounterBtn = (ImageButton) view.findViewById(R.id.player_toolbar_people_counter_btn);
        peopleCounterBtn.setOnClickListener(playerToolbarManager);

        comTypeButton = (ImageButton) view.findViewById(R.id.timeline_com_type_btn);

        // Record and event playback start outside live, so the live-only buttons are hidden.
        if (getMediaType() == Csts.MediaType.RECORD || getMediaType() == Csts.MediaType.EVENT) {
            applyLiveConditionToButtons(false);
        }

        playerPositionAlreadyChanged = false;
        streamingParamsManager = new StreamingParamsManagerServiceImpl(getActivity().getApplicationContext());
        playWithOtherParams = false;

        isEventRecord = false;

        if (userManager.isUserLiveViewerOnly()) {
            hideTimeline();
        }
        setNoStreamAvailableScreen(true);
    }

    /**
     * Moves on to the chunk after the current one and requests its URL, through the
     * permanent-record service for record id 0. Without network the chunk state clears and the
     * alert shows.
     */
    public void playNextChunk() {
        if (chunks != null && currentChunk != null) {
            int index = chunks.getPlayBackChunks().indexOf(currentChunk);
            if (index > -1 && ((index + 1) < chunks.getPlayBackChunks().size())) {
                if (!isDetached() && isNetworkAvailable()) {
                    setLoadingIndicatorVisibility(true);
                    currentChunk = chunks.getPlayBackChunks().get(index + 1);
                    currentUrl = null;

                    if (0 == chunks.getRecordId()) {
                        callGetPlayBackPermanentRecordUrlWS(currentChunk);
                    } else {
                        callGetChunkStreamWithTokenWS(chunks.getRecordId(), currentChunk);
                    }

                    return;
                } else {
                    currentChunk = null;
                    currentUrl = null;
                    showNoNetworkAlert();
                    return;
                }
            }

            // After the last chunk, or when the current chunk is not in the list, camera and event
            // mode continue 5 s after the last chunk's end, e.g. end 10:15:00 gives 10:15:05, to
            // find the next record or start the no-stream clock. Record mode stops.
            currentChunk = null;
            currentUrl = null;
            setLoadingIndicatorVisibility(false);

            if (getMediaType() == Csts.MediaType.CAMERA || getMediaType() == Csts.MediaType.EVENT) {
                PlayBackChunkTO lastChunk = chunks.getPlayBackChunks().get(chunks.getPlayBackChunks().size() - 1);
                //noinspection ConstantConditions
                currentTimelineTime = new Date(lastChunk.getEndDate().getTime() + 5000);
                findRecordAtPosition(currentTimelineTime);
            }
        }
    }

    /**
     * Retries playback with other streaming parameters on the UI thread. The flag makes the next
     * play(String) rebuild the player; without a URL the current time is seeked instead. Any
     * failure shows the no-stream screen.
     */
    public void playWithOtherParams(final String url) {
        if (getView() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    setLoadingIndicatorVisibility(true);
                    playWithOtherParams = true;
                    try {
                        if (url != null) {
                            play(url);
                        } else {
                            play();
                        }
                    } catch (Exception e) {
                        setNoStreamAvailableScreen(true);
                        setLoadingIndicatorVisibility(false);
                    }
                }
            });
        }
    }

    /**
     * End of stream: recorded playback, or camera mode outside live, goes on to the next chunk; a
     * live stream releases the player.
     */
    public void playerEndReached() {
        playerPositionChanged();
        if (getMediaType() == Csts.MediaType.RECORD || getMediaType() == Csts.MediaType.EVENT || (getMediaType() == Csts.MediaType.CAMERA && !playerManager.isLive())) {
            setLoadingIndicatorVisibility(true);
            playNextChunk();
            Log.v(TAG_LOGS, "EventHandler MediaPlayerEndReached for Record try to play next Chunk");
        } else {
            releasePlayer();
            Log.v(TAG_LOGS, "EventHandler MediaPlayerEndReached for LiveStream");
        }
    }

    /**
     * Besides the player, clears the chunk list, current chunk and timeline time, so afterwards
     * the timeline time is null as when live.
     */
    public void releasePlayer() {
        Log.d(TAG_LOGS, "The player will be released");

        if (playerManager != null) {
            playerManager.releasePlayer();
        }

        if (seekBar != null) {
            seekBar.setProgress(0);
        }

        currentChunk = null;
        chunks = null;
        currentTimelineTime = null;
    }

    public void removePTZGestureManager() {
        ptzManager.removePTZGestureDetector();
        addTextureViewClickListener();
    }

    /**
     * Safe to call from any thread; it posts to the UI thread and does nothing without a view.
     */
    public void setLoadingIndicatorVisibility(final boolean isVisible) {
        if (getView() != null) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (isVisible) {
                        loadingIndicator.setVisibility(View.VISIBLE);
                    } else {
                        loadingIndicator.setVisibility(View.GONE);
                    }
                }
            });
        }
    }

    /**
     * Picks the message from the state: a loading text until the first timeline arrives, then LAN
     * or cloud and live or record wording from the player. Runs on the UI thread.
     */
    public void setNoStreamAvailableScreen(final boolean show) {
        Activity activity = getActivity();
        if (activity == null) {
            return;
        }

        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!isTimelineInitialized) {
                    noStreamAvailableTextView.setText(R.string.player_is_loading);
                } else {
                    if (playerManager != null) {
                        if (playerManager.isLAN()) {
                            if (playerManager.isLive()) {
                                noStreamAvailableTextView.setText(R.string.no_lan_live_stream_available);
                            } else {
                                noStreamAvailableTextView.setText(R.string.no_lan_record_stream_available);
                            }
                        } else {
                            if (playerManager.isLive()) {
                                noStreamAvailableTextView.setText(R.string.no_live_available);
                            } else {
                                noStreamAvailableTextView.setText(R.string.no_record_available);
                            }
                        }
                    }
                }
                noStreamAvailableScreen.setVisibility(show ? View.VISIBLE : View.GONE);
            }
        });
    }

    public void setOrientation(int orientation) {
        if (playerManager != null) {
            playerManager.setAdjustVideo(false);
            playerManager.setOrientation(orientation);
        }
    }

    /**
     * Fits the video into the view, keeping its aspect ratio. PTZ always receives the video size,
     * but sizes whose product is at most 1 are not applied.
     */
    public void setSize(int width, int height) {
        if (getView() == null) {
            return;
        }

        mVideoWidth = width;
        mVideoHeight = height;

        ptzManager.setVideoWidth(mVideoWidth);
        ptzManager.setVideoHeight(mVideoHeight);

        if (mVideoWidth * mVideoHeight <= 1) {
            return;
        }

        // get view size
        int w = getView().getMeasuredWidth();
        int h = getView().getMeasuredHeight();

        // swap the values if they don't match the current orientation
        boolean isPortrait = getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT;
        // Measured sizes can lag behind rotation, so width and height are swapped when they
        // contradict the current orientation.
        if ((w > h && isPortrait) || (w < h && !isPortrait)) {
            int i = w;
            w = h;
            h = i;
        }

        float videoAR = (float) mVideoWidth / (float) mVideoHeight;
        float screenAR = (float) w / (float) h;

        // Example: a 1920×1080 video (ratio 1.778) in a 1080×1920 portrait view gives screen ratio
        // 0.5625, so the width stays 1080 and the height becomes 1080 / 1.778 = 607.
        if (screenAR < videoAR) {
            h = (int) (w / videoAR);
        } else {
            w = (int) (h * videoAR);
        }

        // set display size
        final ViewGroup.LayoutParams lp = textureView.getLayoutParams();
        lp.width = w;
        lp.height = h;
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                textureView.setLayoutParams(lp);
                textureView.invalidate();
                // match overlay and heatmap sizes to the video
                overlayImageView.setMinimumWidth(lp.width);
                overlayImageView.setMaxWidth(lp.width);
                overlayImageView.setMinimumHeight(lp.height);
                overlayImageView.setMaxHeight(lp.height);

                heatmapImageView.setMinimumWidth(lp.width);
                heatmapImageView.setMaxWidth(lp.width);
                heatmapImageView.setMinimumHeight(lp.height);
                heatmapImageView.setMaxHeight(lp.height);
            }
        });

    }

    /**
     * Shows the pause icon, meaning playback runs, and lets the next position update redo the
     * one-time reset in playerPositionChanged.
     */
    public void setViewPause() {
        if (activityCallback != null) {
            timelinePlayPauseBT.imgBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause));
            playerPositionAlreadyChanged = false;
        }
    }

    /**
     * True mutes by setting the player volume to 0; false sets it to 100.
     */
    public void togglePlayerVolume(boolean isMuted) {
        audioManager.toggleMutePlayer(isMuted);
        playerManager.setPlayerVolume(isMuted ? 0 : 100);
    }

    /**
     * Moves the timeline to the playing position. Without a current chunk the timeline counts as
     * live and shows the present. For a chunk the time is the URL begin plus its offset plus the
     * player's time, e.g. 10:00:00 + 420,000 + 30,000 ms = 10:07:30, or the chunk begin plus the
     * player's time when the URL has no begin. The no-stream clock is cancelled because real
     * playback now drives the time.
     */
    public void updateTimeLinePlayerTime() {
        if (currentChunk == null) {
            setTimelineLive(true);
        }
        if (timelineMoveWithoutStreamRunnable != null) {
            timelineHandler.removeCallbacks(timelineMoveWithoutStreamRunnable);
            timelineMoveWithoutStreamRunnable = null;
        }
        if (playerManager.isLive()) {
            currentTimelineTime = new Date();
            timelinePlayTimeTV.setText(playTimeFormat.format(currentTimelineTime));
            moveTimeline(currentTimelineTime);
        } else if (currentChunk != null) {
            if (currentUrl != null && currentUrl.getBeginDate() != null) {
                // begin date plus the stream offset plus the time played so far
                currentTimelineTime = new Date(currentUrl.getBeginDate() + currentUrl.getPlayBackUrl().getOffsetMs() + playerManager.getPlayerTime());
            } else {
                currentTimelineTime = new Date(currentChunk.getBeginDate().getTime() + playerManager.getPlayerTime());
            }
            timelinePlayTimeTV.setText(playTimeFormat.format(currentTimelineTime));
            moveTimeline(currentTimelineTime);
        }
        timerManager.setCurrentTimelineTime(currentTimelineTime.getTime());
    }

    /**
     * Bitmap heatmaps are aligned to the bottom right instead of centred.
     */
    public void displayHeatmap(Bitmap heatmap) {
        heatmapImageView.setImageBitmap(heatmap);
        heatmapImageView.setScaleType(ImageView.ScaleType.FIT_END);
    }

    /**
     * Opens the live view of a camera known only by id; with no player manager, because the device
     * is offline or has no streaming parameters, the no-network alert shows instead.
     */
    public void initializePlayer(long cameraId) {
        Log.d(TAG_LOGS, String.format("initializePlayer with camera Id : %s", cameraId));
        this.mediaType = Csts.MediaType.CAMERA;
        if (this.playerManager == null) {
            try {
                createPlayerManager();
            } catch (StreamingParamsNotFoundException ex) {
            }
        } else {
            Log.d(TAG_LOGS, "We load the player when the playerManager is not null");
        }
        if (playerManager == null) {
            // Offline, or without streaming params: nothing can load
            showNoNetworkAlert();
            return;
        }
        playerManager.loadCamera(cameraId);
    }

    /**
     * Seeks to the current time, or in camera mode to now when none is set, which counts as live.
     * In other modes nothing happens without a current time.
     */
    private void play() {

        if (getMediaType() == Csts.MediaType.CAMERA) {
            if (this.currentTimelineTime != null) {
                findRecordAtPosition(this.currentTimelineTime);
            } else {
                findRecordAtPosition(new Date());

            }
        } else {
            if (this.currentTimelineTime != null) {
                playSeekedTime(this.currentTimelineTime);
            }
        }
    }

    /**
     * Opens a camera for an event at the given epoch milliseconds: event mode, the notification
     * flag and the event date are set before the camera loads.
     */
    public void initializePlayer(long cameraId, long date) {
        Log.d(TAG_LOGS, String.format("initializePlayer with camera Id : %s an Date : %s", cameraId, date));
        this.mediaType = Csts.MediaType.EVENT;
        isNotificationRecord = true;
        eventDateMillis = date;

        if (this.playerManager == null) {
            try {
                createPlayerManager();
            } catch (StreamingParamsNotFoundException ex) {
            }
        } else {
            Log.d(TAG_LOGS, "We load the player when the playerManager is not null");
        }

        if (playerManager == null) {
            // Offline, or without streaming params: nothing can load
            showNoNetworkAlert();
            return;
        }
        playerManager.loadCamera(cameraId);
    }

    /**
     * Opens a recorded record; the record is kept for the timeline span and the chunk request.
     */
    public void initializePlayer(RecordTO recordTO) {
        Log.d(TAG_LOGS, String.format("initializePlayer with record (CameraId : %s)", recordTO.getCameraId()));
        this.mediaType = Csts.MediaType.RECORD;
        this.recordTO = recordTO;
        if (this.playerManager == null) {
            try {
                createPlayerManager();
            } catch (StreamingParamsNotFoundException ex) {
            }
        } else {
            Log.d(TAG_LOGS, "We load the player when the playerManager is not null");
        }

        if (playerManager == null) {
            // Offline, or without streaming params: nothing can load
            showNoNetworkAlert();
            return;
        }
        playerManager.loadCamera(recordTO.getCameraId());
    }

    /**
     * Requests the stream URL of one chunk of a numbered record; the answer arrives in
     * onRecordChunksUrlRetrievedSuccessfully.
     */
    private void callGetChunkStreamWithTokenWS(long recordId, PlayBackChunkTO chunk) {
        recordWSAsyncTasks.getPlayBackRecordUrl(recordId, chunk, getPreferedCommunicationType(), this);
    }

    /**
     * Requests the chunk list of a record with id 0 from the camera's permanent-record service;
     * the answer arrives in onPermanentRecordRetrievedSuccessfully.
     */
    private void callGetPlayBackPermanentRecordChunksWS(RecordTO record) {
        cameraWSAsyncTasks.getPlayBackPermanentRecord(camera.getCameraId(), record, getPreferedCommunicationType(), protocols, this);
    }

    /**
     * Requests the stream URL of a permanent-record chunk; the answer arrives in
     * onPermanentRecordUrlRetrievedSuccessfully.
     */
    private void callGetPlayBackPermanentRecordUrlWS(PlayBackChunkTO chunk) {
        cameraWSAsyncTasks.getPlayBackPermanentRecordUrl(camera.getCameraId(), chunk, getPreferedCommunicationType(), this);
    }

    public CameraTO getCamera() {
        return camera;
    }

    public Date getCurrentTimelineTime() {
        return currentTimelineTime;
    }

    public String getDefaultCommunicationType() {
        return preferencesManager.getDirectAccessType();
    }

    public Csts.MediaType getMediaType() {
        return mediaType;
    }

    public PlayerFragmentListener getPlayerActivityCallback() {
        return activityCallback;
    }

    public UserDTO getUserDTO() {
        return userManager.getCurrentUser();
    }

    /**
     * Closes the people counter web view once fresh tokens are available. An authorization error
     * other than a network error logs the user out. Otherwise, if the view shows, orientation goes
     * back to the sensor, the timeline fades back in, and the final page load carries an
     * Authorization header with the fresh bearer token.
     */
    public void hidePeopleCounterWebview() {
        userManager.getAuthState().performActionWithFreshTokens(userManager.getAuthService(), new AuthState.AuthStateAction() {
            @Override
            public void execute(String accessToken, String idToken, AuthorizationException ex) {
                if (ex != null && ex.code != AuthorizationException.GeneralErrors.NETWORK_ERROR.code) {
                    userManager.logout();
                } else {
                    String auth = "Bearer " + accessToken;
                    HashMap<String, String> headers = new HashMap<>();
                    headers.put("Authorization", auth);

                    isPeopleCounterActivated = false;

                    if (peopleCounterWebviewContainer.getVisibility() == View.VISIBLE) {
                        peopleCounterBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_people_counter_white));
                        getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);
                        activityCallback.modeFullScreen();

                        timelineContainer.setAnimation(fadeIn);
                        fadeIn.startNow();
                        timelineContainer.setVisibility(View.VISIBLE);

                        peopleCounterWebviewContainer.setAnimation(fadeOut);
                        fadeOut.startNow();
                        peopleCounterWebviewContainer.setVisibility(View.GONE);

                        peopleCounterWebView.loadUrl("", headers);
                    }
                }
            }
        });
    }

    /**
     * Called on each playback position update, then run on the UI thread. The first update of a
     * stream hides the black and no-stream screens and shows the pause icon; if the user had
     * paused, the newly started stream is paused again. Every update hides the spinner and moves
     * the timeline.
     */
    public void playerPositionChanged() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (!playerPositionAlreadyChanged) {
                    setBlackScreen(false);
                    setNoStreamAvailableScreen(false);

                    setViewPause();
                    setLoadingIndicatorVisibility(false);

                    playerPositionAlreadyChanged = true;

                    if (timelinePlayPauseBT.isManuallyPaused && playerManager.isMediaPlayerPlaying()) {
                        playerManager.pauseMediaPlayer(playerManager.isLive());

                        if (timelineUpdateRunnable != null) {
                            timelineHandler.removeCallbacks(timelineUpdateRunnable);
                        }
                    }
                }

                setLoadingIndicatorVisibility(false);
                updateTimeLinePlayerTime();
            }
        });
    }

    public void renewLiveStream() {
        callGetLiveStreamRESTWS();
    }

    /**
     * Rebuilds the timeline only when the fragment's size really changed, which covers rotations
     * and full-screen switches.
     */
    public void resizeTextureView() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (getView() != null) {
                    final int width = getView().getWidth();
                    final int height = getView().getHeight();

                    if (width != fragmentWidth || height != fragmentHeight) {
                        Log.d(TAG_LOGS, "onGlobalLayout, changing SurfaceSize to width: " + width + " height: " + height);
                        activityCallback.modeFullScreen();
                        fragmentWidth = width;
                        fragmentHeight = height;
                        setupTimeline();
                    }
                }
            }
        });
    }

    public void setBlackScreen(boolean isVisible) {
        blackScreen.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * Shows the play icon, meaning playback is stopped or paused, and resets the one-time flag
     * like setViewPause.
     */
    public void setViewPlay() {
        getActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activityCallback != null) {
                    timelinePlayPauseBT.imgBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_play));
                    playerPositionAlreadyChanged = false;
                }
            }
        });
    }

    /**
     * Play/pause button with a flag telling whether the user paused; the no-stream clock and
     * playerPositionChanged respect that flag.
     */
    private class PlayPauseBtn {

        public boolean isManuallyPaused = false;
        public ImageButton imgBtn;

        public PlayPauseBtn(ImageButton imgBtn) {
            this.imgBtn = imgBtn;
        }
    }

    /**
     * Cameras with audio start muted through the audio manager.
     */
    public void configureAudio() {
        audioManager.toggleMutePlayer(true);
    }

    private boolean hasNoPermissions(){
        return ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED;
    }

    private boolean isNetworkAvailable() {
        return NetworkConnectivityManager.isOnline(getActivity());
    }

    private void releaseManagers() {
    }

    /**
     * The answer goes to the activity under REQUEST_CODE_RECORD_AUDIO; the press that asked does
     * not record.
     */
    private void requestPermissionsForMicrophone() {
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.RECORD_AUDIO}, REQUEST_CODE_RECORD_AUDIO);
    }

    private void setSeekTimeBarVisibility(boolean isVisible) {
        seekTimeWindowRL.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    public void displayHeatmapIcon() {
        heatmapBtn.setVisibility(View.VISIBLE);
    }
}
