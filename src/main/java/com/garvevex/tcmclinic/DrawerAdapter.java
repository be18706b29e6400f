/*
 * Supplies an ExpandableListView with a two-level drawer menu. Each DrawerMenuItem in the list is
 * a group showing its title, and its string sub-items are the children. A check icon marks the
 * child whose position equals the group's selected index. After DrawerMenuItem.select changes that
 * index, the list has to be redrawn before the mark moves.
 */
package com.garvevex.tcmclinic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

public class DrawerAdapter extends BaseExpandableListAdapter {
    private final Context context;
    /**
     * The adapter keeps the caller's list itself, so later changes to that list show on the next
     * redraw.
     */
    private final ArrayList<DrawerMenuItem> groups;

    DrawerAdapter(Context context, ArrayList<DrawerMenuItem> groups) {
        this.context = context;
        this.groups = groups;
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return this.groups.get(groupPosition).getSubItems().get(childPosition);
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Ids are just positions, which is why hasStableIds reports false.
        return childPosition;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild,
                             View convertView, ViewGroup parent) {
        // Recycled rows are reused as given and only a null convertView inflates a new row, so
        // every field below is set again on each bind.
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            convertView = inflater.inflate(R.layout.list_drawer_subitem, parent, false);
        }
        TextView item = convertView.findViewById(R.id.tv_item);
        item.setText(getChild(groupPosition, childPosition).toString());
        ImageView selectionIcon = convertView.findViewById(R.id.iv_selected);
        int index = ((DrawerMenuItem) getGroup(groupPosition)).getSelectedIndex();
        // INVISIBLE rather than GONE keeps the icon's space, so labels line up whether selected or
        // not. An index that matches no position shows no icon at all.
        if (index == childPosition) {
            selectionIcon.setVisibility(View.VISIBLE);
        } else {
            selectionIcon.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return this.groups.get(groupPosition).getSubItems().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return this.groups.get(groupPosition);
    }

    @Override
    public int getGroupCount() {
        return this.groups.size();
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView,
                             ViewGroup parent) {
        if (convertView == null) {
            LayoutInflater inflater = LayoutInflater.from(this.context);
            convertView = inflater.inflate(R.layout.list_drawer_item, parent, false);
        }
        TextView item = convertView.findViewById(R.id.tv_item);
        item.setText(((DrawerMenuItem) getGroup(groupPosition)).getTitle());
        return convertView;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
