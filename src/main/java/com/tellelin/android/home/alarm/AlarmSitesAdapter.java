/*
 * RecyclerView adapter that shows each alarm site's name as a single text row and sends row taps
 * to the AlarmZoneListener passed to the constructor. setData only swaps the list reference, so
 * the caller must request a redraw afterwards, as AlarmSitesFragment does with
 * notifyDataSetChanged.
 */
package com.tellelin.android.home.alarm;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tellelin.android.R;
import com.tellelin.android.data.AlarmZonesSiteTO;

import java.util.ArrayList;
import java.util.List;

public class AlarmSitesAdapter extends RecyclerView.Adapter<AlarmSitesAdapter.ItemHolder> {

    class ItemHolder extends RecyclerView.ViewHolder {

        private final TextView title;

        /**
         * The row's root view is the text view itself, so the list_item_alarm_site layout must
         * have a TextView as its root or the cast in onCreateViewHolder fails.
         */
        ItemHolder(@NonNull TextView itemView) {
            super(itemView);
            title = itemView;
        }

        public void bind(AlarmZonesSiteTO site) {
            this.title.setText(site.getName());
            // The click listener is replaced on every bind, so a recycled row reports the site it
            // currently shows.
            itemView.setOnClickListener(view -> { listener.onSiteClicked(site);
            });
        }
    }

    private final AlarmZoneListener listener;
    private List<AlarmZonesSiteTO> sites;


    @NonNull
    @Override
    public ItemHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        final LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        TextView title = (TextView) inflater.inflate(R.layout.list_item_alarm_site, parent, false);
        return new ItemHolder(title);
    }

    @Override
    public void onBindViewHolder(@NonNull ItemHolder holder, int position) {
        AlarmZonesSiteTO site = sites.get(position);
        holder.bind(site);
    }

    public void setData(List<AlarmZonesSiteTO> sites) {
        this.sites = sites;
    }

    @Override
    public int getItemCount() {
        // The sites list must not be null; the single-argument constructor starts with an empty
        // list, giving zero rows.
        return sites.size();
    }

    public AlarmSitesAdapter(List<AlarmZonesSiteTO> sites, @NonNull AlarmZoneListener listener) {
        this.sites = sites;
        this.listener = listener;
    }

    public AlarmSitesAdapter(@NonNull AlarmZoneListener listener) {
        this(new ArrayList<>(), listener);
    }
}
