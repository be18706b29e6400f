/*
 * Holds one drawer group: a title, its sub-item labels and the chosen index, which is persisted
 * under the group's own preference key.
 */
package com.garvevex.tcmclinic;

import android.content.Context;

import java.util.ArrayList;

public class DrawerMenuItem {
    private final String title;
    private final ArrayList<String> subItems;
    private final String prefKey;
    private int selectedIndex;

    DrawerMenuItem(String title, ArrayList<String> subItems, String prefKey, int selectedIndex) {
        this.title = title;
        this.subItems = subItems;
        this.prefKey = prefKey;
        this.selectedIndex = selectedIndex;
    }

    public String getTitle() {
        return title;
    }

    ArrayList<String> getSubItems() {
        return subItems;
    }

    int getSelectedIndex() {
        return selectedIndex;
    }

    /**
     * Updates the in-memory index and writes it to preferences. The index is not range-checked.
     */
    void select(Context context, int index) {
        this.selectedIndex = index;
        PrefsHelper.putInt(context, this.prefKey, index);
    }

}
