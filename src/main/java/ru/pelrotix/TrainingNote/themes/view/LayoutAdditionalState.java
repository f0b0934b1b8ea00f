/*
 * Contract for views that add extra drawable states, such as first or last position in a list, to
 * their state so state-list drawables can style them. The state arrays use platform state
 * attributes.
 */
package ru.pelrotix.TrainingNote.themes.view;

import android.database.Cursor;

public interface LayoutAdditionalState {

    int[] IS_LAST_STATE_SET = new int[]{android.R.attr.state_last};
    int[] IS_FIRST_STATE_SET = new int[]{android.R.attr.state_first};
    int[] IS_FIRST_LAST_STATE_SET = new int[]{android.R.attr.state_first, android.R.attr.state_last};
    int[] IS_DISABLED = new int[]{android.R.attr.state_checkable};
    int[] IS_ACTIVE = new int[]{android.R.attr.state_active};
    int[] IS_EXPANDED = new int[]{android.R.attr.state_expanded};
    int[] IS_SELECTED = new int[]{android.R.attr.state_selected};

    /**
     * Passing null clears the extra states.
     */
    void setAdditionalState(int[] additionalStates);
    void setStateViaCursor(Cursor cursor);

}
