/*
 * Shows one fixed header row followed by one checkable, indented row per group, and tracks which
 * groups are checked. Selection is held as indexes into the groups list: the constructor seeds it
 * from the given ids and each row click toggles it. Adapter position p maps to list index p - 1
 * because the header takes position 0. getSelectedGroups turns the index set back into group
 * objects for the caller. The listener argument is not stored.
 */
package com.tellelin.android.filters;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckedTextView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.tellelin.android.R;
import com.tellelin.android.data.OrganizationGroupTreeTO;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * {@link RecyclerView.Adapter} that can display a list of {@link OrganizationGroupTreeTO}
 * with a header and lets the user select several of them.
 */
public class GroupsRecyclerViewAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private final List<OrganizationGroupTreeTO> mGroups;
    /**
     * Holds indexes into mGroups, not adapter positions or ids; being a HashSet, it gives no list
     * order.
     */
    private final Set<Integer> selectedListIndex;

    private static final int HEADER_VIEW_TYPE = 1;
    private static final int CONTENT_VIEW_TYPE = 2;

    /**
     * Three no-break spaces per tree level; a group at level 2 gets six before its name.
     */
    private final String SEPARATOR = "\u00A0\u00A0\u00A0";

    /**
     * Each group whose id is in selectedIds has its index recorded; for group ids [10, 20, 30] and
     * selectedIds [30] the set becomes {2}. Ids that match no group are dropped.
     */
    public GroupsRecyclerViewAdapter(List<OrganizationGroupTreeTO> groups, @NonNull List<Long> selectedIds, GroupsFragment.OnGroupsFragmentInteractionListener listener) {
        mGroups = groups;
        selectedListIndex = new HashSet<Integer>();

        for(int i=0; i< mGroups.size(); i++) {
            if( selectedIds.contains(mGroups.get(i).getOrganizationId())){
                selectedListIndex.add(i);
            }
        }

    }

    /**
     * Returns null when nothing is checked; the order of the result follows the HashSet, not the
     * list.
     */
    public List<OrganizationGroupTreeTO> getSelectedGroups(){
        if(selectedListIndex.size() > 0){
            List<OrganizationGroupTreeTO> ret = new ArrayList<>(selectedListIndex.size());
            for (Integer i : selectedListIndex) {
                ret.add(mGroups.get(i));
            }
            return ret;
        }
        return null;
    }
    @Override
    @NonNull
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent,
                                                      int viewType) {

        // The type comes from getItemViewType, so only position 0 gets the header layout.
        if (viewType == HEADER_VIEW_TYPE) {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_header_filter, parent, false);
            return new HeaderViewHolder(view);
        } else {
            View view = LayoutInflater.from(parent.getContext())
                    .inflate(R.layout.list_item_filter_multiple, parent, false);
            return new ItemViewHolder(view);
        }

    }

    @Override
    public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder holder, int position) {

        if (holder instanceof ItemViewHolder) {
            // The header takes position 0, so adapter position 3 shows mGroups.get(2); the click
            // handler captures this list index, not the adapter position.
            int positionInList = position - 1;
            final ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            StringBuilder contentText = new StringBuilder();
            itemViewHolder.mItem = mGroups.get(positionInList);
            for (int j = 0; j < itemViewHolder.mItem.getTreeLvl(); j++) {
                contentText.append(SEPARATOR);
            }
            contentText.append(mGroups.get(positionInList).getName());
            itemViewHolder.mTextContentView.setText(contentText);
            // Recycled holders must take their state from the set, or a reused row would keep the
            // check mark of the group it showed before.
            itemViewHolder.mTextContentView.setChecked(selectedListIndex.contains(positionInList));
            itemViewHolder.mTextContentView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    CheckedTextView checkedTextView = (CheckedTextView) v;
                    // The click updates both the check mark and the set directly, so no rebind is
                    // needed.
                    if (checkedTextView.isChecked()) {
                        checkedTextView.setChecked(false);
                        selectedListIndex.remove(positionInList);
                    } else {
                        checkedTextView.setChecked(true);
                        selectedListIndex.add(positionInList);
                    }
                }
            });
        }
    }

    @Override
    public int getItemViewType(int position) {
        return position == 0 ? HEADER_VIEW_TYPE : CONTENT_VIEW_TYPE;
    }

    @Override
    public int getItemCount() {
        // One extra row for the header; an empty group list still shows the header.
        return mGroups.size() + 1;
    }

    /**
     * ViewHolder for displaying an OrganizationGroup list item's content (indented name)
     */
    static class ItemViewHolder extends RecyclerView.ViewHolder {

        public OrganizationGroupTreeTO mItem;
        public final CheckedTextView mTextContentView;

        public ItemViewHolder(View view) {
            super(view);
            mTextContentView = (CheckedTextView) view.findViewById(R.id.filterContentTextView);
        }
    }

    /**
     * ViewHolder for displaying an OrganizationGroup list item's header (description)
     */
    static class HeaderViewHolder extends RecyclerView.ViewHolder {

        public final View mView;
        public final TextView mContentView;

        public HeaderViewHolder(View view) {
            super(view);
            mView = view;
            mContentView = (TextView) view.findViewById(R.id.filterGroupsHeaderTextView);
            // The header text is set once, when the holder is created, so binding never touches
            // it.
            mContentView.setText(view.getResources().getString(R.string.filter_choose_groups));
        }
    }
}
