package com.zalnelor.tools;

import android.util.Log;

import com.zalnelor.tools.billing.googleSupport.IabHelper;
import com.zalnelor.tools.billing.googleSupport.IabResult;
import com.zalnelor.tools.billing.googleSupport.Inventory;
import com.zalnelor.tools.billing.googleSupport.Purchase;
import com.zalnelor.tools.billing.googleSupport.SkuDetails;

import java.util.ArrayList;
import java.util.List;

/**
 * Runs the Google Play in-app billing flow for the single remove-ads product. The static "me" is
 * the last instance built, and the static purchase entry point needs one to exist.
 */
public class InAppBilling {
	private static InAppBilling me = null;
    private String iabTag = "In App Billing";

    public IabHelper mHelper;
    static final int RC_REQUEST = 8008;
    private GameActivity   _gameActivity;
    private boolean isPurchaseFLowActive = false;
    protected String removeGoogleAdsProductId;
    protected  String purchasePayload;
    /**
     * When true, the reserved test SKU stands in for the real product in queries and purchases.
     * Unlocking still reports the real product ID.
     */
    private boolean enableTestProductId = false;
    private String testProductID = "android.test.purchased";



    public InAppBilling(GameActivity appActivity) {
        me = this;
        this._gameActivity = appActivity;

        // The payload and product ID are set later, on the GL thread. Until both runnables have
        // run, these fields are null.
        me._gameActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                purchasePayload = getPurchasePayload();
            }
        });
        
        me._gameActivity.runOnGLThread(new Runnable() {
            @Override
            public void run() {
                removeGoogleAdsProductId = getRemoveGoogleAdsProductID();
            }
        });

        String base64EncodedPublicKey = getGooglePlayBillingAppLicenseKey();

        // Create the helper, passing it our context and the public key to verify signatures with
        mHelper = new IabHelper(appActivity, base64EncodedPublicKey);

        // Enable debug logging
        mHelper.enableDebugLogging(true);

        // Start setup. This is asynchronous and the specified listener
        // will be called once setup completes.
        mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
            public void onIabSetupFinished(IabResult result) {

                // If setup fails, no inventory query happens, so nothing is unlocked and no price
                // is fetched.
                if (!result.isSuccess()) {
                    complain("Problem setting up in-app billing: " + result);
                    return;
                }


                // Setup done; query the inventory of owned products.
                if( mHelper != null){
                    mHelper.queryInventoryAsync( mQueryInventoryForOwnedProductsListener);
                }

            }
        });
    }


    void destroy() {
        if (mHelper != null) {
            mHelper.dispose();
            mHelper = null;
        }
    }

    public static void purchaseProductID( String productId){
        me.buyProductID( productId);
    }

    public void buyProductID( String productId){
        Log.d( iabTag, "Purchase product ID:" + productId );
        // Ensure there is only one purchase flow going on at a time
        if( isPurchaseFLowActive == false ){

            // Set before launching so that a second call while the flow is open is ignored.
            isPurchaseFLowActive = true;
            if( enableTestProductId == true ) {
                mHelper.launchPurchaseFlow(this._gameActivity, testProductID, RC_REQUEST,
                        mPurchaseFinishedListener, purchasePayload);
            } else {
                mHelper.launchPurchaseFlow(this._gameActivity, removeGoogleAdsProductId, RC_REQUEST,
                        mPurchaseFinishedListener, purchasePayload);
            }
        }
    }

    // Listener that's called when we finish querying the product details
    IabHelper.QueryInventoryFinishedListener mQueryInventoryForPriceFinishedListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
            // Failures are dropped silently, so no price string is ever delivered in that case.
            if (result.isFailure()) {
                return;
            }

            SkuDetails productDetails;
            if( enableTestProductId == true ){
                // In case we are testing with a test product ID get product price details from there.
                productDetails = inventory.getSkuDetails(  testProductID);
            } else {
                // Get actual product details for remove google ads product ID
                productDetails = inventory.getSkuDetails(  removeGoogleAdsProductId);
            }

            if( productDetails != null){
                // The price is already formatted with its currency symbol. It is passed to native
                // code on the GL thread.
                String priceStringWithCurrency = productDetails.getPrice();
                me._gameActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        setRemoveAdsPriceString( priceStringWithCurrency );
                    }
                });
            }
        }
    };

    // Listener that's called when we finish querying the items we own
    IabHelper.QueryInventoryFinishedListener mQueryInventoryForOwnedProductsListener = new IabHelper.QueryInventoryFinishedListener() {
        public void onQueryInventoryFinished(IabResult result, Inventory inventory) {

            // Have we been disposed of in the meantime? If so, quit.
            if (mHelper == null) return;

            // Is it a failure?
            if (result.isFailure()) {
                complain("Failed to query inventory: " + result);

                return;
            }

            /*
             * Check for items we own. Notice that for each purchase, we check
             * the developer payload to see if it's correct! See
             * verifyDeveloperPayload().
             */

            boolean removeAdsPurchased;
            Purchase removePurchase;
            // Do we have the removeGoogleAdsPurchaseID ?
            if( enableTestProductId == true ){
               // The test purchase is consumed right away so it can be bought again.
               // removePurchase was captured first, so this run still unlocks.
               removePurchase = inventory.getPurchase( testProductID);
               if(inventory.hasPurchase( testProductID)){
                   mHelper.consumeAsync(inventory.getPurchase(testProductID), null);
               }
            }else{
                removePurchase = inventory.getPurchase( removeGoogleAdsProductId);
            }

            // Ownership counts only if the purchase exists and its payload matches. A missing
            // purchase means the product is not owned.
            removeAdsPurchased = (removePurchase != null && verifyDeveloperPayload(removePurchase));


            if(removeAdsPurchased){
                me._gameActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        unlockInAppBillingProduct( removeGoogleAdsProductId );
                    }
                });
            } else {
                // Not owned yet; request the product details for the price
                List<String> additionalSkuList = new ArrayList<String>();
                if( enableTestProductId == true ){
                    additionalSkuList.add(testProductID);
                }

                additionalSkuList.add( removeGoogleAdsProductId );
                // The true argument asks for SKU details as well, which is where the price comes
                // from.
                mHelper.queryInventoryAsync(true, additionalSkuList, mQueryInventoryForPriceFinishedListener);
            }




            // Clears the single-flow guard set in buyProductID().
            isPurchaseFLowActive = false;
        }
    };

    // Callback for when a purchase is finished
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, Purchase purchase) {

            // if we were disposed of in the meantime, quit.
            if (mHelper == null) return;

            // On failure the method returns before the payload check, so the already-owned case
            // unlocks without one.
            if (result.isFailure()) {
                if( result.getResponse() == 7  ){
                    // Item already owned
                    me._gameActivity.runOnGLThread(new Runnable() {
                        @Override
                        public void run() {
                            unlockInAppBillingProduct( removeGoogleAdsProductId );
                        }
                    });
                } else {
                    complain("Error purchasing: " + result);
                }
                return;
            }
            // The payload is checked before the SKU, so a mismatched purchase never unlocks.
            if (!verifyDeveloperPayload(purchase)) {
                complain("Error purchasing. Authenticity verification failed.");
                return;
            }

            if (purchase.getSku().equals( removeGoogleAdsProductId )) {
                me._gameActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        unlockInAppBillingProduct( removeGoogleAdsProductId );
                    }
                });
            } else if ( enableTestProductId == true && purchase.getSku().equals( testProductID) ) {
                // In case we were testing with the test in-app billing product id
                me._gameActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        unlockInAppBillingProduct( removeGoogleAdsProductId );
                    }
                });
            }
        }
    };

    // Called when consumption is complete
    IabHelper.OnConsumeFinishedListener mConsumeFinishedListener = new IabHelper.OnConsumeFinishedListener() {
        public void onConsumeFinished(Purchase purchase, IabResult result) {

            if (mHelper == null) return;

            if (!result.isSuccess()) {
                complain("Error while consuming: " + result);
            }
        }
    };

    // ====== Helper functions

    void complain(String message) {
        Log.e(iabTag, "**** Error: " + message);
    }

    /**
     * The result is false while purchasePayload is still null, because equals(null) returns false.
     */
    boolean verifyDeveloperPayload(Purchase p) {
        String payload = p.getDeveloperPayload();

        // The payload must match the one sent when the purchase was started.
        return ( payload.equals( purchasePayload ));
    }

    // Implemented in native code
    protected static native String getPurchasePayload();
    protected static native String getGooglePlayBillingAppLicenseKey();
    protected static native void unlockInAppBillingProduct( String inAppBillingProductId);
    protected static native String getRemoveGoogleAdsProductID();
    protected static native void setRemoveAdsPriceString( String priceWithCurrency );
}
