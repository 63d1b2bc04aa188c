/*
 * Binds Google Play's billing service and turns its version-3 calls into listener callbacks.
 * startSetup has to run first: its connection stores the bound service in mService, and every
 * later call reaches the service only through service(). A call made before the connection
 * arrives, or after dispose, therefore ends with a remote-exception result instead of a crash. The
 * purchase flow is split across two calls: launchPurchaseFlow stores a request code and listener,
 * and handleActivityResult finishes the flow when the activity hands its result back.
 */
package com.zalnelor.tools.billing.googleSupport;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;

import org.json.JSONException;

import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.List;

/**
 * Helper over Google Play's in-app billing service, version 3. It binds the service, queries the
 * owned purchases and the product details, runs the purchase flow and consumes purchases. Every
 * purchase is checked against the app's public key. Queries and consumption run on a background
 * thread, and their listeners run on the UI thread.
 */
public class IabHelper
{
    /**
     * Codes 0 and 3 come from the service itself; the negative codes are made by this helper for
     * failures on this side, so they can't be confused with the service's codes, which are never
     * negative.
     */
    static final int BILLING_RESPONSE_RESULT_OK = 0;
    static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
    static final int IABHELPER_REMOTE_EXCEPTION = -1001;
    static final int IABHELPER_BAD_RESPONSE = -1002;
    static final int IABHELPER_VERIFICATION_FAILED = -1003;
    static final int IABHELPER_SEND_INTENT_FAILED = -1004;
    static final int IABHELPER_USER_CANCELLED = -1005;
    static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;
    static final int IABHELPER_MISSING_TOKEN = -1007;

    private static final String TAG = "IabHelper";
    private static final int API_VERSION = 3;
    private static final String ITEM_TYPE_INAPP = "inapp";
    /**
     * Bundle key that responseCode reads from every service answer and from the purchase result's
     * extras.
     */
    private static final String RESPONSE_CODE = "RESPONSE_CODE";

    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(IabResult result, Purchase purchase);
    }

    public interface OnConsumeFinishedListener
    {
        void onConsumeFinished(Purchase purchase, IabResult result);
    }

    private final Context mContext;
    private final String mPublicKey;
    /**
     * Main-looper handler; the worker threads of queryInventoryAsync and consumeAsync post their
     * listeners through it, so those listeners run on the UI thread whichever thread started the
     * call.
     */
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private boolean mDebugLog = false;
    /**
     * Volatile because the connection callbacks and dispose write it on the main thread while
     * worker threads read it inside service().
     */
    private volatile IInAppBillingService mService;
    /**
     * Set only after bindService succeeds, so dispose unbinds only a connection that really was
     * bound; null means there is nothing to unbind.
     */
    private ServiceConnection mServiceConnection;
    /**
     * Together with mPurchaseListener this describes the single purchase flow in progress; a
     * non-null listener is what marks a flow as pending.
     */
    private int mPurchaseRequestCode;
    private OnIabPurchaseFinishedListener mPurchaseListener;

    public IabHelper(Context context, String base64PublicKey)
    {
        // The application context keeps the helper from holding on to the activity it was created
        // from.
        mContext = context.getApplicationContext();
        mPublicKey = base64PublicKey;
    }

    public void enableDebugLogging(boolean enable)
    {
        mDebugLog = enable;
    }

    public void startSetup(final OnIabSetupFinishedListener listener)
    {
        logDebug("Starting in-app billing setup.");
        Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        // Naming the package makes the bind intent resolve only to the Play Store's billing
        // service.
        intent.setPackage("com.android.vending");
        ServiceConnection connection = new ServiceConnection()
        {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder)
            {
                logDebug("Billing service connected.");
                mService = IInAppBillingService.Stub.asInterface(binder);
                IabResult result;
                try
                {
                    // Checks in-app support at API version 3; any non-zero code goes to the
                    // listener unchanged, for example 3 when billing is unavailable.
                    int response = mService.isBillingSupported(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP);
                    result = new IabResult(response, response == BILLING_RESPONSE_RESULT_OK
                            ? "Setup successful." : "In-app billing v3 is not supported.");
                }
                catch (RemoteException e)
                {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception during setup.");
                }
                logDebug("Setup finished: " + result);
                // Runs on the main thread, because ServiceConnection callbacks are delivered
                // there.
                listener.onIabSetupFinished(result);
            }

            @Override
            public void onServiceDisconnected(ComponentName name)
            {
                logDebug("Billing service disconnected.");
                // Until the system reconnects and onServiceConnected runs again, calls fail
                // through service() with the remote-exception code.
                mService = null;
            }
        };
        // The package-manager check catches a device that has no billing service before a bind is
        // even tried, and a false bindService is the other failure. In both cases the listener is
        // called synchronously on the caller's thread with code 3.
        if (mContext.getPackageManager().queryIntentServices(intent, 0).isEmpty()
                || !mContext.bindService(intent, connection, Context.BIND_AUTO_CREATE))
        {
            listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE,
                    "Billing service unavailable on device."));
            return;
        }
        mServiceConnection = connection;
    }

    /** Unbinds the billing service; the helper is not to be used afterwards. */
    public void dispose()
    {
        logDebug("Disposing.");
        // Unbinds first, then clears mService, so worker threads that are still running fail
        // through service() and don't use a dead binder.
        if (mServiceConnection != null)
        {
            mContext.unbindService(mServiceConnection);
            mServiceConnection = null;
        }
        mService = null;
        // With the listener cleared, a later activity result makes handleActivityResult return
        // false.
        mPurchaseListener = null;
    }

    public void queryInventoryAsync(QueryInventoryFinishedListener listener)
    {
        // Queries owned purchases only; no product details are fetched.
        queryInventoryAsync(false, null, listener);
    }

    public void queryInventoryAsync(final boolean querySkuDetails, final List<String> moreSkus,
            final QueryInventoryFinishedListener listener)
    {
        // Each call starts its own thread and calls are not queued, so two queries can overlap,
        // each filling its own Inventory.
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                final Inventory inventory = new Inventory();
                IabResult result;
                try
                {
                    // Details are queried only after the owned items succeed, because
                    // querySkuDetails takes its SKU list from the owned purchases already in the
                    // inventory.
                    result = queryPurchases(inventory);
                    if (result.isSuccess() && querySkuDetails)
                    {
                        result = querySkuDetails(inventory, moreSkus);
                    }
                }
                catch (RemoteException e)
                {
                    result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while refreshing inventory.");
                }
                catch (JSONException e)
                {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad JSON while refreshing inventory.");
                }
                // Copied into a final local so the posted Runnable can capture it.
                final IabResult finalResult = result;
                logDebug("Inventory query finished: " + finalResult);
                mUiHandler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        // On failure the listener still gets the inventory, holding whatever was
                        // added before the failing step.
                        listener.onQueryInventoryFinished(finalResult, inventory);
                    }
                });
            }
        }).start();
    }

    private IabResult queryPurchases(Inventory inventory) throws RemoteException, JSONException
    {
        // Null asks for the first page. Each answer can carry a token for the next page, and the
        // loop stops when that token is null or empty. With two pages, the first answer's token is
        // passed to the second call, and the second answer has no token.
        String continuationToken = null;
        do
        {
            Bundle owned = service().getPurchases(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, continuationToken);
            int response = responseCode(owned);
            if (response != BILLING_RESPONSE_RESULT_OK)
            {
                return new IabResult(response, "Error querying owned items.");
            }
            ArrayList<String> purchases = owned.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
            ArrayList<String> signatures = owned.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
            // An answer without either list counts as malformed, not as an empty inventory.
            if (purchases == null || signatures == null)
            {
                return new IabResult(IABHELPER_BAD_RESPONSE, "Owned items answer lacks its lists.");
            }
            for (int i = 0; i < purchases.size(); i++)
            {
                // One bad signature fails the whole query, and purchases added earlier stay in the
                // inventory.
                if (!verifyPurchase(purchases.get(i), signatures.get(i)))
                {
                    return new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed for an owned item.");
                }
                // A JSONException from parsing propagates to queryInventoryAsync, which turns it
                // into code -1002.
                inventory.addPurchase(new Purchase(purchases.get(i)));
            }
            continuationToken = owned.getString("INAPP_CONTINUATION_TOKEN");
        }
        while (!TextUtils.isEmpty(continuationToken));
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful.");
    }

    private IabResult querySkuDetails(Inventory inventory, List<String> moreSkus) throws RemoteException, JSONException
    {
        // Owned SKUs come first, then extra SKUs that aren't already listed; owned [a] plus
        // moreSkus [a, b] gives [a, b].
        ArrayList<String> skus = new ArrayList<String>(inventory.getOwnedSkus());
        if (moreSkus != null)
        {
            for (String sku : moreSkus)
            {
                if (!skus.contains(sku))
                {
                    skus.add(sku);
                }
            }
        }
        // With nothing to ask about, the service isn't called at all and the result is a success.
        if (skus.isEmpty())
        {
            return new IabResult(BILLING_RESPONSE_RESULT_OK, "No products to query.");
        }
        Bundle query = new Bundle();
        query.putStringArrayList("ITEM_ID_LIST", skus);
        // All SKUs go out in a single request under ITEM_ID_LIST.
        Bundle answer = service().getSkuDetails(API_VERSION, mContext.getPackageName(), ITEM_TYPE_INAPP, query);
        int response = responseCode(answer);
        if (response != BILLING_RESPONSE_RESULT_OK)
        {
            return new IabResult(response, "Error querying product details.");
        }
        ArrayList<String> details = answer.getStringArrayList("DETAILS_LIST");
        if (details == null)
        {
            return new IabResult(IABHELPER_BAD_RESPONSE, "Product details answer lacks its list.");
        }
        for (String json : details)
        {
            inventory.addSkuDetails(new SkuDetails(json));
        }
        return new IabResult(BILLING_RESPONSE_RESULT_OK, "Product details query successful.");
    }

    public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
            OnIabPurchaseFinishedListener listener, String developerPayload)
    {
        logDebug("Launching purchase flow for " + sku);
        IabResult failure;
        try
        {
            // The developer payload travels with the buy request and comes back inside the signed
            // purchase data.
            Bundle answer = service().getBuyIntent(API_VERSION, mContext.getPackageName(), sku, ITEM_TYPE_INAPP, developerPayload);
            int response = responseCode(answer);
            if (response == BILLING_RESPONSE_RESULT_OK)
            {
                PendingIntent buyIntent = answer.getParcelable("BUY_INTENT");
                // Stored before the intent sender starts, because its result only arrives later,
                // through the activity and handleActivityResult, which needs both values to
                // recognise the result.
                mPurchaseRequestCode = requestCode;
                mPurchaseListener = listener;
                // The zeros are flagsMask, flagsValues and extraFlags, and the empty Intent adds
                // no fill-in extras.
                activity.startIntentSenderForResult(buyIntent.getIntentSender(), requestCode, new Intent(), 0, 0, 0);
                return;
            }
            // A non-OK answer, such as 7, reaches the listener as that response code, called
            // synchronously with no purchase.
            failure = new IabResult(response, "Unable to buy item " + sku + ".");
        }
        catch (RemoteException e)
        {
            failure = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while starting the purchase flow.");
        }
        catch (IntentSender.SendIntentException e)
        {
            // The flow never started, so a later result with this request code must not be taken
            // as its outcome.
            mPurchaseListener = null;
            failure = new IabResult(IABHELPER_SEND_INTENT_FAILED, "Could not send the buy intent.");
        }
        logDebug("Purchase flow failed: " + failure);
        listener.onIabPurchaseFinished(failure, null);
    }

    /**
     * Returns true when the result belongs to the purchase flow, and hands the outcome to its
     * listener.
     */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Returns false for other request codes, or when no flow is pending, so the activity can
        // handle its own results.
        if (mPurchaseListener == null || requestCode != mPurchaseRequestCode)
        {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        // Cleared before the listener runs, so the listener may start a new flow and a repeated
        // result is ignored.
        mPurchaseListener = null;
        IabResult result;
        Purchase purchase = null;
        // Cancellation is checked before data, so a cancel that comes with null data still reads
        // as user-cancelled, code -1005.
        if (resultCode == Activity.RESULT_CANCELED)
        {
            result = new IabResult(IABHELPER_USER_CANCELLED, "Purchase cancelled.");
        }
        else if (resultCode != Activity.RESULT_OK || data == null)
        {
            result = new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "Unknown purchase result " + resultCode + ".");
        }
        else
        {
            // getExtras() may be null, and responseCode treats that, or a missing code, as OK,
            // leaving the decision to the signature check.
            int response = responseCode(data.getExtras());
            String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
            String signature = data.getStringExtra("INAPP_DATA_SIGNATURE");
            if (response != BILLING_RESPONSE_RESULT_OK)
            {
                result = new IabResult(response, "Problem purchasing item.");
            }
            else if (purchaseData == null || !verifyPurchase(purchaseData, signature))
            {
                result = new IabResult(IABHELPER_VERIFICATION_FAILED, "Signature verification failed.");
            }
            else
            {
                try
                {
                    purchase = new Purchase(purchaseData);
                    result = new IabResult(BILLING_RESPONSE_RESULT_OK, "Purchase successful.");
                }
                catch (JSONException e)
                {
                    result = new IabResult(IABHELPER_BAD_RESPONSE, "Bad purchase data.");
                }
            }
        }
        logDebug("Purchase finished: " + result);
        listener.onIabPurchaseFinished(result, purchase);
        return true;
    }

    public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener)
    {
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                IabResult result;
                // getToken can't be null here, because Purchase fills it with optString, so this
                // catches an empty token before any service call.
                if (TextUtils.isEmpty(purchase.getToken()))
                {
                    result = new IabResult(IABHELPER_MISSING_TOKEN, "Purchase of " + purchase.getSku() + " has no token.");
                }
                else
                {
                    try
                    {
                        // The service's own code becomes the result, so 0 means the purchase was
                        // consumed.
                        int response = service().consumePurchase(API_VERSION, mContext.getPackageName(), purchase.getToken());
                        result = new IabResult(response, "Consuming " + purchase.getSku() + ".");
                    }
                    catch (RemoteException e)
                    {
                        result = new IabResult(IABHELPER_REMOTE_EXCEPTION, "Remote exception while consuming.");
                    }
                }
                final IabResult finalResult = result;
                logDebug("Consume finished: " + finalResult);
                // A null listener is allowed: the purchase is still consumed, but no one is told.
                if (listener != null)
                {
                    mUiHandler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            listener.onConsumeFinished(purchase, finalResult);
                        }
                    });
                }
            }
        }).start();
    }

    /** The bound service; a helper that is not set up, or disposed, fails as a remote call would. */
    private IInAppBillingService service() throws RemoteException
    {
        // Reads the volatile field once, so a dispose on another thread can't null it between the
        // check and the return.
        IInAppBillingService service = mService;
        if (service == null)
        {
            throw new RemoteException("Billing service is not connected.");
        }
        return service;
    }

    /** The service's response code in an answer; a missing one means OK. */
    private static int responseCode(Bundle answer)
    {
        // Bundle.get returns an Object, and the code may be stored as an Integer or a Long, so
        // Number accepts both. Any other type, such as a String, gives -1002.
        Object code = answer == null ? null : answer.get(RESPONSE_CODE);
        if (code == null)
        {
            return BILLING_RESPONSE_RESULT_OK;
        }
        return code instanceof Number ? ((Number) code).intValue() : IABHELPER_BAD_RESPONSE;
    }

    /** Checks the purchase data's SHA1withRSA signature against the app's public key. */
    private boolean verifyPurchase(String purchaseData, String signature)
    {
        // Without a key or a signature nothing can be verified, so the purchase is rejected.
        if (TextUtils.isEmpty(mPublicKey) || TextUtils.isEmpty(signature))
        {
            Log.e(TAG, "Purchase verification failed: no public key or no signature.");
            return false;
        }
        try
        {
            // The key is decoded from Base64 into an X.509 spec on every call.
            // IllegalArgumentException from a malformed Base64 string is caught below.
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(
                    new X509EncodedKeySpec(Base64.decode(mPublicKey, Base64.DEFAULT)));
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(purchaseData.getBytes());
            // Returns false when the signature doesn't match the data's bytes.
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        }
        catch (GeneralSecurityException | IllegalArgumentException e)
        {
            Log.e(TAG, "Purchase verification failed: " + e);
            return false;
        }
    }

    private void logDebug(String message)
    {
        // Off unless enableDebugLogging(true) was called; Log.e calls in verifyPurchase are not
        // gated by this.
        if (mDebugLog)
        {
            Log.d(TAG, message);
        }
    }
}
