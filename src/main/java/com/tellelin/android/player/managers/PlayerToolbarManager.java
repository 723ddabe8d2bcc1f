/*
 * Handles taps on the player toolbar's image buttons and routes each one, by view id, to an action
 * on the PlayerFragment, to the heatmap or people-counter pop-up, or to a camera output request.
 * Toggle buttons keep their on/off state in the view's activated flag and swap their icon to
 * match, so the button itself holds the state. Triggering an output sends an asynchronous
 * web-service request with this object as listener, and its success or failure callback reports
 * back with a dialog or toast. A one-shot timer resets the trigger button five seconds later, and
 * onResume clears the toolbar trigger button if it was left activated.
 */
package com.tellelin.android.player.managers;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.Toast;

import com.tellelin.android.R;
import com.tellelin.android.network.rest.asynctasks.CameraWSAsyncTasks;
import com.tellelin.android.network.rest.responses.listeners.ActivateOutputWSListener;
import com.tellelin.android.player.PlayerFragment;
import com.tellelin.android.player.peopleCounter.PeopleCounterManager;

import java.util.Timer;
import java.util.TimerTask;

public class PlayerToolbarManager implements View.OnClickListener, ActivateOutputWSListener {

    /**
     * Supplies the activity, resources, view and current camera for every action here;
     * getActivity() may be null once the player has been left.
     */
    private final PlayerFragment playerFragment;
    private final HeatmapManager heatmapManager;
    private final PeopleCounterManager peopleCounterManager;

    public PlayerToolbarManager(PlayerFragment playerFragment, HeatmapManager heatmapManager, PeopleCounterManager peopleCounterManager) {
        this.playerFragment = playerFragment;
        this.heatmapManager = heatmapManager;
        this.peopleCounterManager = peopleCounterManager;
    }

    /**
     * Push-to-talk is deactivated only when the close button is visible; a tap on a hidden close
     * button does nothing.
     */
    private void closeClicked(ImageButton closeBtn) {
        if (closeBtn.getVisibility()==View.VISIBLE) {
            playerFragment.deactivatePushToTalk();
        }
    }

    /**
     * Shown after a confirmed output succeeds, and the OK button only dismisses it.
     * FLAG_FULLSCREEN is reapplied to the activity window right after the dialog is shown so the
     * player stays fullscreen.
     */
    private void showPopUpOutputTriggered() {
        new AlertDialog.Builder(playerFragment.getActivity())
                .setMessage(R.string.activate_output_confirmation_done)
                .setPositiveButton(R.string.ok, (dialog, which) -> {
                })
                .show();

        playerFragment.getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    /**
     * Only the Allow (positive) button calls triggerOutput, and Deny does nothing. Fullscreen is
     * reapplied after showing, as in showPopUpOutputTriggered.
     */
    private void showPopUpToConfirmTriggerOutput(ImageButton triggerOutputBtn) {
        // Create the Dialog
        DialogInterface.OnClickListener listener = (dialog, which) -> {
            switch (which) {
                case DialogInterface.BUTTON_POSITIVE:
                    triggerOutput(triggerOutputBtn);
                    break;
                case DialogInterface.BUTTON_NEGATIVE:
                    break;
            }
        };

        new AlertDialog.Builder(playerFragment.getActivity())
                .setMessage(R.string.activate_output_confirmation_ask)
                .setNegativeButton(R.string.deny, listener)
                .setPositiveButton(R.string.allow, listener)
                .show();

        playerFragment.getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private void toggleMuteBtn(ImageButton muteBtn) {
        if (muteBtn.isActivated()) {
            muteBtn.setActivated(false);
            muteBtn.setImageDrawable(playerFragment.getResources().getDrawable(R.drawable.ic_mute_off_white));
            playerFragment.togglePlayerVolume(true);
        } else {
            muteBtn.setActivated(true);
            muteBtn.setImageDrawable(playerFragment.getResources().getDrawable(R.drawable.ic_mute_on_white));
            playerFragment.togglePlayerVolume(false);
        }
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private void togglePtzBtn(ImageButton ptzBtn) {
        if (ptzBtn.isActivated()) {
            ptzBtn.setActivated(false);
            ptzBtn.setImageDrawable(playerFragment.getResources().getDrawable(R.drawable.ic_ptz_white));
            playerFragment.removePTZGestureManager();

            toaster(R.string.ptz_deactivated_msg);
        } else {
            ptzBtn.setActivated(true);
            ptzBtn.setImageDrawable(playerFragment.getResources().getDrawable(R.drawable.ic_ptz));
            playerFragment.addPTZGestureManager();

            toaster(R.string.ptz_activated_msg);
        }
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    private void triggerOutput(final ImageButton triggerOutputBtn) {
        if (!triggerOutputBtn.isActivated()) {
            triggerOutputBtn.setActivated(true);
            triggerOutputBtn.setImageDrawable(playerFragment.getResources().getDrawable(R.drawable.ic_output));
            new CameraWSAsyncTasks(playerFragment.getActivity()).activateCameraOutput(playerFragment.getCamera().getCameraId(), this);

            // make a timer which will deactivate the button after 5s waiting
            TimerTask tt = new TimerTask() {
                @Override
                public void run() {
                    // called once, 5s after scheduling
                    PlayerFragment fragment = getPlayerFragment(PlayerToolbarManager.this);
                    Activity activity = fragment.getActivity();
                    // The player may have been left within the five seconds; then there is no
                    // button to update.
                    if (activity == null) {
                        return;
                    }
                    // The task runs on the Timer's background thread, so the icon and flag changes
                    // are posted to the UI thread.
                    activity.runOnUiThread(() -> {
                        triggerOutputBtn.setImageDrawable(activity.getResources().getDrawable(R.drawable.ic_output_white));
                        triggerOutputBtn.setActivated(false);
                    });
                }
            };

            // A new Timer is created per trigger, and the task runs once, 5000 ms after
            // scheduling, with no repeat.
            Timer t = new Timer();
            t.schedule(tt, 5000); //ms

        }
    }


    /**
     * Entry point for both trigger buttons. The boolean resource output_enable_confirmation
     * decides whether to ask first or trigger at once, and an already activated button is ignored
     * here too.
     */
    private void triggerOutputBtn(ImageButton triggerOutputBtn) {
        if (!triggerOutputBtn.isActivated()) {
            if (playerFragment.getResources().getBoolean(R.bool.output_enable_confirmation)) {
                showPopUpToConfirmTriggerOutput(triggerOutputBtn);
            } else {
                triggerOutput(triggerOutputBtn);
            }
        }
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    public void mutePlayer(ImageButton muteBtn) {
        if (muteBtn.isActivated()) {
            muteBtn.setActivated(false);
            muteBtn.setImageDrawable(playerFragment.getResources().getDrawable(R.drawable.ic_mute_off_white));
            playerFragment.togglePlayerVolume(true);
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        // The cast throws if this listener is set on a view that is not an ImageButton; ids
        // missing from the switch are ignored.
        ImageButton button = (ImageButton) v;

        switch (button.getId()) {
            case R.id.player_toolbar_close_btn:
                closeClicked(button);
                break;
            case R.id.player_toolbar_mute_btn:
                toggleMuteBtn(button);
                break;
            case R.id.player_toolbar_ptz_btn:
                togglePtzBtn(button);
                break;
            case R.id.player_toolbar_push_to_talk_btn:
                togglePushToTalk();
                break;
            case R.id.player_toolbar_heatmap_btn:
                showHeatmapPopup(button);
                break;
            case R.id.player_toolbar_people_counter_btn:
                showPeopleCounterPopup(button);
                break;
            case R.id.player_toolbar_trigger_output_btn: // same handling as ptt_trigger_output_btn
            case R.id.ptt_trigger_output_btn:
                triggerOutputBtn(button);
                break;
        }
    }

    @Override
    public void onOutputActivatedSuccesfully() {
        if (playerFragment.getResources().getBoolean(R.bool.output_enable_confirmation)) {
            showPopUpOutputTriggered();
        } else {
            toaster(R.string.activate_output_successful_msg);
        }
    }

    @Override
    public void onOutputActivatedFailure() {
        toaster(R.string.activate_output_failure_msg);
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    public void onResume() {
        ImageButton triggerOutputBtn = playerFragment.getView().findViewById(R.id.player_toolbar_trigger_output_btn);
        if (triggerOutputBtn != null && triggerOutputBtn.isActivated()) {
            triggerOutputBtn.setImageDrawable(playerFragment.getResources().getDrawable(R.drawable.ic_output_white));
            triggerOutputBtn.setActivated(false);
        }
    }

    /**
     * Package-visible static accessor; the timer task in triggerOutput reaches the fragment
     * through it.
     */
    static PlayerFragment getPlayerFragment(PlayerToolbarManager playerToolbarManager) {
        return playerToolbarManager.playerFragment;
    }

    private void showHeatmapPopup(ImageButton heatmapBtn) {
        // display the heatmap pop-up menu anchored on the button
        heatmapManager.displayPopupMenu(heatmapBtn);
    }

    private void showPeopleCounterPopup(ImageButton peopleCounterBtn) {
        // display the people counter pop-up menu anchored on the button
        peopleCounterManager.displayPopupMenu(peopleCounterBtn);
    }

    /**
     * Shows a long toast from a string resource id in the fragment's activity.
     */
    private void toaster(int id) {
        Toast.makeText(playerFragment.getActivity(), id, Toast.LENGTH_LONG).show();
    }

    /**
     * Only activates push-to-talk; closeClicked is what deactivates it.
     */
    private void togglePushToTalk() {
        playerFragment.activatePushToTalk();
    }
}
