package ru.pelrotix.TrainingNote.models;

import android.content.Context;
import android.os.Bundle;

import ru.pelrotix.TrainingNote.ui.dialogs.BaseDialogFragment;
import ru.pelrotix.legograph.view.LegoGraphView;

/**
 * Graph model
 */
public interface GraphModel {

    /**
     * Init model on create
     *
     * @param pContext Context
     */
    void init(Context pContext);

    /**
     * On save state
     *
     * @param pOutState Bundle
     */
    void onSaveInstanceState(Bundle pOutState);

    /**
     * On restore state
     *
     * @param pSavedInstanceState Bundle
     */
    void onRestoreInstanceState(Bundle pSavedInstanceState);

    /**
     * Setup graph view
     *
     * @param pGraphView graph view for set up
     */
    void setupGraphView(LegoGraphView pGraphView);

    /**
     * @return boolean value as a result of checking for the availability of the settings
     */
    boolean isHasSettings();

    /**
     * @return Settings dialog DialogFragment
     */
    BaseDialogFragment getSettingsDialogFragment();
}
