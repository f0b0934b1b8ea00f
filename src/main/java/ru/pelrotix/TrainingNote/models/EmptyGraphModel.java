/*
 * A GraphModel that does nothing: it keeps and saves no state and leaves the graph view as it is.
 * It has no settings, so isHasSettings reports false and getSettingsDialogFragment returns null.
 */
package ru.pelrotix.TrainingNote.models;

import android.content.Context;
import android.os.Bundle;

import ru.pelrotix.TrainingNote.ui.dialogs.BaseDialogFragment;
import ru.pelrotix.legograph.view.LegoGraphView;

public class EmptyGraphModel implements GraphModel {

    @Override
    public void init(Context pContext) {
    }

    @Override
    public void onSaveInstanceState(Bundle pOutState) {
    }

    @Override
    public void onRestoreInstanceState(Bundle pSavedInstanceState) {
    }

    @Override
    public void setupGraphView(LegoGraphView pGraphView) {
    }

    @Override
    public boolean isHasSettings() {
        return false;
    }

    @Override
    public BaseDialogFragment getSettingsDialogFragment() {
        return null;
    }
}
