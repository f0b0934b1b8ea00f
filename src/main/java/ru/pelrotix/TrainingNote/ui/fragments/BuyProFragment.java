/*
 * Sells the PRO upgrade through in-app billing. An IabHelper is created and set up when the
 * fragment attaches, which must be to MainActivity, and the Buy button or the menu action starts
 * the purchase. Setup finishes asynchronously, so the setup fields coordinate a click with the
 * setup callback: a click made before setup ends shows a progress dialog and waits, and the
 * callback then launches billing or closes the dialog. Purchase results come back through
 * onActivityResult to the helper; the purchase callback then updates the PRO state in AppModel,
 * shows a thank-you or error dialog and sends analytics hits.
 */
package ru.pelrotix.TrainingNote.ui.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.android.billing.IabHelper;
import com.android.billing.IabResult;
import com.android.billing.Purchase;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import ru.pelrotix.TrainingNote.AppModel;
import ru.pelrotix.TrainingNote.R;
import ru.pelrotix.TrainingNote.ui.activities.MainActivity;
import ru.pelrotix.TrainingNote.ui.dialogs.MessageDialog;
import ru.pelrotix.TrainingNote.ui.dialogs.ProBuyThankYou;
import ru.pelrotix.TrainingNote.ui.dialogs.ProgressDialog;

public class BuyProFragment extends BaseFragment {

    /**
     * Base64-encoded public license key of the application
     */
    private static final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    /**
     * SKU for PRO version item
     */
    private static final String ITEM_SKU = "pro_version";
    /**
     * Billing helper class
     */
    private IabHelper mHelper;
    /**
     * Billing setup state, checked when the buy button is clicked
     */
    private boolean isSetupCompleted = false;
    /**
     * Meaningful only once isSetupCompleted is true; a click after a failed setup shows the
     * failure message instead of a purchase.
     */
    private boolean isSetupSuccess = false;
    /**
     * Set when Buy is clicked before setup ends, so the setup callback starts billing under the
     * progress dialog that is already shown.
     */
    private boolean isWaitingForBilling = false;

    /**
     * @param savedInstanceState Previously saved instance state, or null
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Called when the fragment is first attached to its activity.
     * onCreate(Bundle) will be called after this.
     *
     * @param activity activity in which fragment is attached
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Check activity type
        if (!(activity instanceof MainActivity)) {
            // Any other host activity is rejected at attach time, before the billing helper is
            // created.
            throw new IllegalArgumentException("BuyProFragment must be attached to MainActivity");
        }

        // Create helper and start setup
        mHelper = new IabHelper(activity, base64EncodedPublicKey);
        // The listener runs later; until it does, a click is deferred through isWaitingForBilling.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {
                isSetupCompleted = true;
                // Both fields are set before onBillingSetupComplete runs, so a later click sees
                // the final setup state.
                isSetupSuccess = result.isSuccess();
                onBillingSetupComplete(isSetupSuccess);
            }
        });
    }

    /**
     * Handle result from purchase
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The helper gets the result first; the base implementation receives only the requests the
        // helper does not handle.
        if (!mHelper.handleActivityResult(requestCode, resultCode, data)) {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Inflate layout
     *
     * @param inflater inflater to inflate a layout
     * @return inflated view
     */
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_buy_pro, container, false);
        rootView.findViewById(R.id.btnBuy).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBuyProClick();
            }
        });

        return rootView;
    }

    /**
     * Creating menu
     *
     * @param menu     The options menu in which you place your items.
     * @param inflater A MenuInflater instance
     */
    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.buy_pro_options_menu, menu);
    }

    /**
     * Called when user select an items in options menu
     *
     * @param item The menu item that was selected.
     * @return True if the item was handled
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case R.id.act_buy:
                onBuyProClick();
                handled = true;
                break;
            default:
                handled = super.onOptionsItemSelected(item);
                break;
        }
        return handled;
    }

    /**
     * Called when user click on "Buy" button
     */
    private void onBuyProClick() {
        // After a failed setup the error is shown. Otherwise, only while the fragment is resumed,
        // the progress dialog opens and billing starts at once if setup is done, or waits for the
        // setup callback. A click that is not resumed during pending setup does nothing.
        if (isSetupCompleted && !isSetupSuccess) {
            showSetupFailureMessage();
        } else if (isResumed()) {
            showProgressDialog();
            if (isSetupCompleted) {
                startBilling();
            } else {
                isWaitingForBilling = true;
            }
        }
    }

    /**
     * Called when billing setup is finished
     *
     * @param isSuccess true if setup is success, false otherwise
     */
    private void onBillingSetupComplete(boolean isSuccess) {
        // Billing starts only if setup succeeded and a click is waiting; in every other case the
        // dismiss broadcast closes any progress dialog.
        if (isSuccess && isWaitingForBilling) {
            startBilling();
        } else {
            dismissProgressDialog();
        }
        // Cleared in every case, so a later click decides again from the stored setup state.
        isWaitingForBilling = false;
    }

    /**
     * Start in-app billing
     */
    private void startBilling() {
        final Activity activity = getActivity();
        if (activity != null) {
            // The application context is captured so the purchase callback can still reach
            // AppModel without depending on the activity.
            final Context appContext = activity.getApplicationContext();
            trackScreen("PurchaseStarted");
            mHelper.launchPurchaseFlow(
                    activity,
                    ITEM_SKU,
                    2343,
                    new IabHelper.OnIabPurchaseFinishedListener() {
                        @Override
                        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
                            dismissProgressDialog();
                            AppModel appModel = AppModel.getInstance(appContext);
                            // Success needs a result that is not a failure, a purchase object,
                            // purchase state 0 and the expected SKU; anything else goes to the
                            // branch below.
                            if (!result.isFailure() && purchase != null && purchase.getPurchaseState() == 0 &&
                                    purchase.getSku().equals(ITEM_SKU)) {
                                // Display thank you message
                                trackPurchase(purchase);
                                // The PRO check time is set to now on success and reset to 0 on a
                                // reported failure.
                                appModel.setProChecked(System.currentTimeMillis());
                                appModel.setProAvailable(true);
                                new ProBuyThankYou().show(getChildFragmentManager(), ProBuyThankYou.class.getName(), true);
                            } else {
                                // A response code of 1 is logged only as a cancellation, with no
                                // dialog and no change to the PRO check time.
                                if (result.getResponse() != 1) {
                                    appModel.setProChecked(0);
                                    MessageDialog messageDialog = new MessageDialog();
                                    messageDialog.setMessage("Failed to buy PRO version.");
                                    messageDialog.show(getChildFragmentManager(), null, true);
                                    trackError(result, purchase);
                                } else {
                                    trackScreen("PurchaseCanceled");
                                }
                            }
                        }
                    }
            );
        }
    }

    //*********************************************************************************************
    // Progress dialog

    private void showProgressDialog() {
        ProgressDialog progressDialog = new ProgressDialog();
        // The same action string that dismissProgressDialog broadcasts; the matching string is
        // what ties the two together.
        progressDialog.setDismissAction("ru.pelrotix.trainingnote.ACTION_STOP_BILLING");
        progressDialog.show(getChildFragmentManager(), null, true);
    }

    private void dismissProgressDialog() {
        // Dismissal goes by local broadcast, so the billing callbacks can close the dialog without
        // holding a reference to it.
        LocalBroadcastManager.getInstance(getActivity())
                .sendBroadcast(new Intent("ru.pelrotix.trainingnote.ACTION_STOP_BILLING"));
    }

    private void showSetupFailureMessage() {
        // The message is shown only while resumed; otherwise the failure is dropped without a
        // dialog.
        if (isResumed()) {
            MessageDialog messageDialog = new MessageDialog();
            messageDialog.setMessage("Failed to setup billing.");
            messageDialog.show(getChildFragmentManager(), null, true);
        }
    }

    //*********************************************************************************************
    // Analytics

    private void trackScreen(String screenName) {
        Tracker t = AppModel.getInstance(getActivity()).getTracker();
        t.setScreenName(screenName);
        // Each screen is sent as an app view hit, using the screen name set on the tracker just
        // before.
        t.send(new HitBuilders.AppViewBuilder().build());
    }

    private void trackPurchase(Purchase purchase) {
        trackScreen("PurchaseCompleted");
    }

    private void trackError(IabResult result, Purchase purchase) {
        Tracker t = AppModel.getInstance(getActivity()).getTracker();
        t.setScreenName("PurchaseFail");
        // The action joins the result text, the response code and the purchase text, or "null",
        // into one string.
        t.send(new HitBuilders.EventBuilder()
                .setCategory("error")
                .setAction(result.toString() + " | Response:" + result.getResponse() +
                        " | Purchase:" + (purchase == null ? "null" : purchase.toString()))
                .setLabel("PRO version purchase error")
                .build());
    }
}
