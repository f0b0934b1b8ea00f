/*
 * Checks through in-app billing whether a pro product is owned, saves the result in AppModel and
 * announces it with a local broadcast. doInBackground starts IabHelper setup and waits on mLock
 * until the setup callback calls unlock. Only after a successful setup does it query the
 * inventory. The static isRunning flag, also read through isRunning(), makes a run do nothing
 * while another is under way. onPostExecute sends ACTION_PRO_CHECKED on the main thread whenever
 * AppModel reports a check.
 */
package ru.pelrotix.TrainingNote.tasks;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.content.LocalBroadcastManager;

import com.android.billing.IabException;
import com.android.billing.IabHelper;
import com.android.billing.IabResult;
import com.android.billing.Inventory;
import com.android.billing.Purchase;

import ru.pelrotix.TrainingNote.AppModel;

public class ProSyncTask extends AsyncTask<Void, Void, Void> {
    public static final String ACTION_PRO_CHECKED = "ProSyncTask.ACTION_PRO_CHECKED";
    private static final String base64EncodedPublicKey = "YOUR_BASE64_ENCODED_PUBLIC_KEY";
    /**
     * Product ids looked up in the inventory; the first one with a purchase in state 0 is enough
     * to enable pro.
     */
    private static final String[] SKYS = { "pro_version" };

    private static volatile boolean isRunning = false;

    private LocalBroadcastManager mBroadcastManager;
    private AppModel mAppModel;
    private IabHelper mHelper;
    private final Object mLock = new Object();
    /**
     * Guarded by mLock and set once by unlock; nothing resets it, so each instance waits for one
     * setup.
     */
    private boolean mSetupFinished = false;

    public ProSyncTask(Context context) {
        mBroadcastManager = LocalBroadcastManager.getInstance(context);
        mAppModel = AppModel.getInstance(context);
        mHelper = new IabHelper(context, base64EncodedPublicKey);
    }

    public static boolean isRunning() {
        return isRunning;
    }

    @Override
    protected Void doInBackground(Void... param) {
        if (!isRunning) {
            isRunning = true;
            mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
                @Override
                public void onIabSetupFinished(IabResult result) {
                    // A failed setup clears the flag, so the inventory query below is skipped.
                    isRunning = result.isSuccess();
                    unlock();
                }
            });
            // The loop in lock also returns at once if the callback ran before the wait began.
            lock();

            if (isRunning) {
                Inventory inventory = null;
                try {
                    inventory = mHelper.queryInventory(false, null);
                } catch (IabException e) {
                    e.printStackTrace();
                }
                if (inventory != null) {
                    // The check time is saved whenever an inventory comes back, even if no product
                    // is owned; pro is never set back to false here.
                    mAppModel.setProChecked(System.currentTimeMillis());
                    for (String sky : SKYS) {
                        Purchase purchase = inventory.getPurchase(sky);
                        if (purchase != null && purchase.getPurchaseState() == 0) {
                            mAppModel.setProAvailable(true);
                            break;
                        }
                    }
                }
            }
            isRunning = false;
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        if (mAppModel.isProChecked()) {
            Intent intent = new Intent(ProSyncTask.ACTION_PRO_CHECKED);
            mBroadcastManager.sendBroadcast(intent);
        }
    }

    private void lock() {
        synchronized (mLock) {
            try {
                while (!mSetupFinished) {
                    mLock.wait();
                }
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    private void unlock() {
        synchronized (mLock) {
            mSetupFinished = true;
            mLock.notifyAll();
        }
    }
}
