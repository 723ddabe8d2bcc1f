/*
 * Shows a list of alarm zones, each row with a title and three image buttons for arm, disarm and
 * schedule. Each button's look comes from its pair of selected and activated view flags, which the
 * holder's helpers set to one of three combinations. Binding picks the combinations from the
 * zone's configuration. Each click first tells the AlarmZoneListener and then updates the row at
 * once, without waiting for new data. When newer data for a zone arrives,
 * notifyItemChanged(AlarmZoneTO) copies it into the matching list item and redraws only that row.
 */
package com.tellelin.android.home.alarm;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tellelin.android.R;
import com.tellelin.android.data.AlarmZoneTO;
import com.tellelin.android.data.enums.AlarmZoneState;

import java.util.ArrayList;
import java.util.List;

public class AlarmZonesAdapter extends RecyclerView.Adapter<AlarmZonesAdapter.ItemHolder> {
    /**
     * Held by reference, not copied; setData swaps in another list.
     */
    private List<AlarmZoneTO> alarmZones;
    private final AlarmZoneListener listener;

    public AlarmZonesAdapter(List<AlarmZoneTO> alarmZones,@NonNull AlarmZoneListener listener) {
        this.alarmZones = alarmZones;
        this.listener = listener;
    }

    /**
     * Finds the first item whose id equals the update's and copies the update's configuration and
     * state into that item, so the list keeps the same object. It then redraws only that position;
     * an id not in the list changes nothing. Example: an update for the zone at index 3 rebinds
     * only row 3.
     */
    public  void notifyItemChanged(AlarmZoneTO updatedAlarmZone) {
        for (int i =0; i < alarmZones.size(); i++) {
            AlarmZoneTO item = alarmZones.get(i);
            if (item.getId() == updatedAlarmZone.getId()) {
                item.setConfiguration(updatedAlarmZone.getConfiguration());
                item.setState(updatedAlarmZone.getState());
                notifyItemChanged(i);
                break;
            }
        }
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
        holder.bind(alarmZones.get(position));
    }

    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        return new ItemHolder(inflater.inflate(R.layout.list_item_alarm_zone, parent, false));
    }

    /**
     * Starts with an empty list, so getItemCount is 0 until setData supplies another list.
     */
    public AlarmZonesAdapter(@NonNull AlarmZoneListener listener) {
        this(new ArrayList<>(), listener);
    }

    @Override
    public int getItemCount() {
        return alarmZones.size();
    }

    /**
     * Replaces the list reference only and does not notify the adapter, so rows refresh only when
     * the caller signals a change.
     */
    public void setData(List<AlarmZoneTO> alarmZones) {
        this.alarmZones = alarmZones;
    }

    class ItemHolder extends RecyclerView.ViewHolder {
        private final TextView title;
        private final ImageView armButton;
        private final ImageView disarmButton;
        private final ImageView scheduleButton;

        ItemHolder(@NonNull View itemView) {
            super(itemView);

            title = itemView.findViewById(R.id.title);
            armButton = itemView.findViewById(R.id.btn_arm);
            disarmButton = itemView.findViewById(R.id.btn_disarm);
            scheduleButton = itemView.findViewById(R.id.btn_schedule);
        }

        /**
         * The three helpers set the two flags to one of three pairs: red is selected but not
         * activated, green is both, and inactive is neither.
         */
        private void setButtonStateRed(View view){
            view.setSelected(true);
            view.setActivated(false);
        }

        private void setButtonStateGreen(View view) {
            view.setSelected(true);
            view.setActivated(true);
        }

        private void setButtonStateInactive(View view) {
            view.setSelected(false);
            view.setActivated(false);
        }

        /**
         * A true firstState picks red and false picks green.
         */
        private void setButtonStateVariable(View view, boolean firstState) {
            if (firstState) setButtonStateRed(view);
            else setButtonStateGreen(view);
        }

        private void armZone() {
            setButtonStateRed(armButton);
            setButtonStateInactive(disarmButton);
            setButtonStateInactive(scheduleButton);
        }

        private void disarmZone() {
            setButtonStateInactive(armButton);
            setButtonStateGreen(disarmButton);
            setButtonStateInactive(scheduleButton);
        }

        /**
         * With activeState false the schedule button keeps whatever flags it already has, and only
         * the other two buttons are cleared. bind passes true, so a bound row always sets the
         * schedule button from the zone's state.
         */
        private void scheduleZone(AlarmZoneTO alarmZone, boolean activeState) {
            setButtonStateInactive(armButton);
            setButtonStateInactive(disarmButton);
            if(activeState) {
                setButtonStateVariable(scheduleButton, alarmZone.getState());
            }
        }

        public void bind(AlarmZoneTO alarmZone) {
            title.setText(alarmZone.getName());

            // Any configuration other than ARMED or DISARMED is treated as scheduled. The schedule
            // button then shows red if getState() is true and green if it is false.
            if(alarmZone.getConfiguration() == AlarmZoneState.ARMED) {
                armZone();
            } else if(alarmZone.getConfiguration() == AlarmZoneState.DISARMED) {
                disarmZone();
            } else {
                scheduleZone(alarmZone, true);
            }

            // Listeners are set again on each bind, replacing the previous ones, so a reused
            // holder reports the zone it shows now. Each click calls the listener first and then
            // updates the buttons locally.
            armButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onArmZoneClicked(alarmZone);
                    armZone();
                }
            });

            disarmButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onDisarmZoneClicked(alarmZone);
                    disarmZone();
                }
            });

            scheduleButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    listener.onScheduleZoneClicked(alarmZone);
                    // Passes false, so the schedule button keeps its current flags until the next
                    // bind.
                    scheduleZone(alarmZone, false);
                }
            });

        }
    }
}
