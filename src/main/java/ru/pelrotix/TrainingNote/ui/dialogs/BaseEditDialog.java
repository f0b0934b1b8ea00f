/*
 * Base for edit dialogs that keeps the edited item's id, or an array of ids, in the fragment
 * arguments so the value survives recreation. Setters create the bundle when none exists, and
 * getters return 0 or null without one.
 */
package ru.pelrotix.TrainingNote.ui.dialogs;

import android.os.Bundle;

public class BaseEditDialog extends BaseDialogFragment {
	
	public static final String ARG_ITEM_ID = "itemId";
	public static final String ARG_ITEM_IDs = "itemIds";
	
	public void setItemId(long id) {
		Bundle args = getArguments();
		if (args == null) {
			args = new Bundle();
		}
		args.putLong(ARG_ITEM_ID, id);
		
		setArguments(args);
	}
	
	/**
	 * Subclasses read a result of 0 as no item; DimensionEditDialog, for example, inserts instead
	 * of updating.
	 */
	public long getItemId() {
		Bundle args = getArguments();
		if (args != null) {
			return args.getLong(ARG_ITEM_ID);
		}
		return 0;
	}
	
	public void setItemIds(long[] id) {
		Bundle args = getArguments();
		if (args == null) {
			args = new Bundle();
		}
		args.putLongArray(ARG_ITEM_IDs, id);

		setArguments(args);
	}
	
	public long[] getItemIds() {
		Bundle args = getArguments();
		if (args != null) {
			return args.getLongArray(ARG_ITEM_IDs);
		}
		return null;
	}

}
