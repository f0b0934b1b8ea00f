/*
 * Base graph model for a single item. init stores the context, and the item id set by setItemId is
 * saved to and read back from a Bundle under ITEM_ID.
 */
package ru.pelrotix.TrainingNote.models;

import android.content.Context;
import android.os.Bundle;

public abstract class AbsItemGraphModel implements GraphModel {

    public static final String ITEM_ID = "itemId";

    protected Context mContext;
    protected long mItemId;

    @Override
    public void init(Context pContext) {
        mContext = pContext;
    }

    @Override
    public void onSaveInstanceState(Bundle pOutState) {
        pOutState.putLong(ITEM_ID , mItemId);
    }

    @Override
    public void onRestoreInstanceState(Bundle pSavedInstanceState) {
        // A null Bundle leaves the id as it was set.
        if(pSavedInstanceState != null) {
            mItemId = pSavedInstanceState.getLong(ITEM_ID);
        }
    }

    public void setItemId(long pId) {
        mItemId = pId;
    }
}
