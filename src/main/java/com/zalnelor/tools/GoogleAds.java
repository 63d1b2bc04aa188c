/*
 * Shows a banner ad and a rate-limited interstitial ad for a game activity through the Google
 * Mobile Ads SDK, and logs interstitial events to Flurry. The constructor builds the banner, pins
 * it to the bottom centre of the given frame layout and requests an ad on the UI thread. Ad unit
 * ids come from native methods, and banner size and interstitial starts are reported back to
 * native code. The static entry points all go through the last constructed instance, so
 * construction must come first. The interstitial is created and loaded lazily, and its listener
 * keeps the ready and showing flags that showInterstitialAdIfReady reads.
 */
package com.zalnelor.tools;

import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.FrameLayout;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.util.Date;

public class GoogleAds {
	/**
	 * Last constructed instance; every static method dereferences it, so calling one before the
	 * constructor runs throws NullPointerException.
	 */
	private static GoogleAds me = null;
	private InterstitialAd _interstitialAd;

    private AdView _bannerAdView;
    private boolean _isShowingInterstitialAd;
    private GameActivity _appActivity;

    /**
     * Stays null until the first show attempt, then marks the start of the cooldown window.
     */
    private Date _lastTimeInterstitialAdAdShown = null;
    /**
     * Minimum gap between interstitials in milliseconds; the default 120000 is two minutes.
     */
    public long _interstitialDelayInMiliSeconds = 120000;
    /**
     * Set by onAdLoaded and cleared by onAdOpened or onAdFailedToLoad; show() is only reached
     * while it is true.
     */
    private boolean _isInterstitialAdReadyToShow;
    protected String _interstitialAdId;
    private boolean _enableTestAdMode;
    private FrameLayout mFrameLayout;
    private boolean _enableAds;

    // ------- Setup Functions Start

    public GoogleAds(final GameActivity appActivity, FrameLayout frameLayout) {
    	me = this;
        this._isInterstitialAdReadyToShow = false;
        // Only the id is fetched here; the InterstitialAd object is created on the first
        // loadInterstitialAd call.
        this._interstitialAdId = getInterstitialAdId();
        this._appActivity = appActivity;
        this._enableAds = true;
        // Both flags are only assigned here, so the banner is always requested with the
        // test-device builder.
        this._enableTestAdMode = true;
        if(this._enableAds){
	        // Load banner ads
	        _bannerAdView = new AdView(this._appActivity);
	        this._bannerAdView.setAdSize(AdSize.BANNER);
	        String bannerAdId = getBannerAdId();
	        this._bannerAdView.setAdUnitId(bannerAdId);
	        this.setAdListenerForBannerAd();
	
	        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
	                LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM | Gravity.CENTER);
	
	        params.gravity = Gravity.BOTTOM | Gravity.CENTER;
	
	        // The view is attached before the load is posted, so the listener's onAdLoaded can
	        // read a laid-out width and height.
	        frameLayout.addView(this._bannerAdView, params);
	        if (this._enableTestAdMode) {
	            _appActivity.runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
		                AdRequest adRequest = new AdRequest.Builder()
		                        .addTestDevice(AdRequest.DEVICE_ID_EMULATOR)
		                        .addTestDevice("BD701D7CE5E788053A17CEE845809381")
		                        .addTestDevice("3F32571717685E283191D0548D0202D1")
		                        .addTestDevice("9CBA3B76AF9D1A57BAA1A00E2572436D")
		                        .addTestDevice("7716974526387283F9CA3FFC4AA31797")
		                        .addTestDevice("3F32571717685E283191D0548D0202D1")
		                        .addTestDevice("436E98F94339137412244ECDF37393F6")
		                        .build();
		                _bannerAdView.loadAd(adRequest);
	                }
	            });
	        } else {
	        	_appActivity.runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
		                AdRequest adRequest = new AdRequest.Builder().build();
		                _bannerAdView.loadAd(adRequest);
	                }
	            });
	        }
        }
    }

    void destroy() {
    	// Clearing the flag first makes later show and load calls return early once the banner is
    	// released; the interstitial object is left as is.
    	_enableAds =false;
        if(_bannerAdView != null){
            _bannerAdView.destroy();
        	_bannerAdView = null;
        }
    }

    void pause() {
    	if(_enableAds){
	        _bannerAdView.pause();
    	}
    }

    void resume() {
    	// Besides resuming the banner, this starts the interstitial preload, so a ready ad usually
    	// exists before the first show attempt.
    	if(_enableAds){
 		   if(_bannerAdView != null){
 			   _bannerAdView.resume();
 		   }
 	       this.loadInterstitialAd(); 
    	}
    }

    Boolean isShowingInterstitialAd(){
        return this._isShowingInterstitialAd;
    }

    // ------ Setup Functions Finish
    // ------ Banner ad functions

    protected void setAdListenerForBannerAd(){
        this._bannerAdView.setAdListener(new AdListener() {
        	
            @Override
            public void onAdLoaded() {
                // Read here as final locals, because the runnable runs later on the GL thread and
                // must not touch the view.
                final int bannerWidth = _bannerAdView.getWidth();
                final int bannerHeight = _bannerAdView.getHeight();
                _appActivity.runOnGLThread(new Runnable() {
                    @Override
                    public void run() {
                        updateUIForBannerAdSize(bannerWidth, bannerHeight);
                    }
                });
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {

            }

            @Override
            public void onAdOpened () {

            }

            @Override
            public void onAdLeftApplication() {

            }

            @Override
            public void onAdClosed () {

            }
        });
    }

    // ------ Advertisement Functions

    public static void updateInterstitialAdDelay(long miliSeconds){
        // Takes effect on the next show attempt, since the cooldown check reads this field each
        // time.
        me._interstitialDelayInMiliSeconds = miliSeconds;
    }

    public static void disableAds(){
        me.disableGoogleAds();
    }

    public void disableGoogleAds() {
        Log.d("GoogleAds", "Disable Ads");
        // Set at once on the calling thread, so show and load calls stop at once; the banner is
        // hidden and paused on the UI thread but not destroyed.
        this._enableAds = false;
        _appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	if(_bannerAdView != null){
            		_bannerAdView.pause();
	                _bannerAdView.setEnabled(false);
	                _bannerAdView.setVisibility( View.GONE);
            	};
            }
        });
    }

    // ------ Interstitial Ad functions

    public static boolean static_showInterstitialAdIfReady() {

        return me.showInterstitialAdIfReady();
    }

    public boolean showInterstitialAdIfReady() {
        boolean startedShowing = false;
        // Refuses while an interstitial is on screen or after ads were disabled.
        if (this._isShowingInterstitialAd || this._enableAds == false) {
            return startedShowing;
        }

        boolean canShowAd = false;
        // On the first attempt the timestamp is set even if no ad is ready. For example, with the
        // default delay, a failed first attempt blocks further tries for the next 120000 ms.
        if (this._lastTimeInterstitialAdAdShown == null) {
            this._lastTimeInterstitialAdAdShown = new Date();
            canShowAd = true;
        } else {
            Date now = new Date();
            long diff = now.getTime() - this._lastTimeInterstitialAdAdShown.getTime();
            // Strict comparison: with 120000 ms, a call 90000 ms after the last show is refused
            // and one at 120001 ms passes.
            if ( diff > _interstitialDelayInMiliSeconds) {
                canShowAd = true;
            }
        }

        if (canShowAd) {
            if (this._isInterstitialAdReadyToShow) {
                // The cooldown restarts only when show() is really posted.
                this._lastTimeInterstitialAdAdShown = new Date();
                FlurryAgent.logEvent("_interstitialAd");
                // Native code is told before show() runs on the UI thread.
                startedShowingInterstitialAd();
                _appActivity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        _interstitialAd.show();
                    }
                });
            } else {
                // Nothing is ready, so a load is started and the caller gets false and must retry
                // later.
                this.loadInterstitialAd();
                canShowAd = false;
            }
        }

        // _isShowingInterstitialAd is still false at this point because onAdOpened sets it later,
        // so a true result here comes from canShowAd.
        if(canShowAd || this._isShowingInterstitialAd) {
            startedShowing = true;
        }
        return startedShowing;
    }

    private void loadInterstitialAd() {

        if(this._enableAds){
	        // The ad object and its listener are built once and then reused for every later load.
	        if (this._interstitialAd == null) {
	            this._interstitialAd = new InterstitialAd(this._appActivity);
	            this._interstitialAd.setAdUnitId(this._interstitialAdId);
	
	            // Lifecycle mapping: loaded makes it ready; opened marks it showing and no longer
	            // ready; closed or left application clears showing; a failed load clears ready.
	            AdListener adListener = new AdListener() {
	            	
	                @Override
	                public void onAdLoaded() {
	                    FlurryAgent.logEvent("_interstitialAd onAdLoaded");
	                    _isInterstitialAdReadyToShow = true;
	                }
	
	                @Override
	                public void onAdClosed() {
	                    FlurryAgent.logEvent("_interstitialAd onAdClosed");
	                    _isShowingInterstitialAd = false;
	                }
	
	                @Override
	                public void onAdLeftApplication() {
	                    FlurryAgent.logEvent("_interstitialAd onAdLeftApplication");
	                    _isShowingInterstitialAd = false;
	                }
	
	                @Override
	                public void onAdFailedToLoad(int errorCode) {
	                    // Ad failed to load.
	                    FlurryAgent.logEvent("_interstitialAd onAdFailedToLoad");
	                    _isInterstitialAdReadyToShow = false;
	                }
	
	                @Override
	                public void onAdOpened() {
	                    FlurryAgent.logEvent("_interstitialAd onAdOpened");
	                    _isShowingInterstitialAd = true;
	                    _isInterstitialAdReadyToShow = false;
	                }
	            };
	
	            this._interstitialAd.setAdListener( adListener );
	        } 
	
	        // Each call made while nothing is ready sends a new request, so repeated show attempts
	        // also retry the load.
	        if (!this._isInterstitialAdReadyToShow) {
	            if (this._enableTestAdMode) {
	               this.loadTestInterstitialAd();
	            } else {
	                _appActivity.runOnUiThread(new Runnable() {
	                @Override
	                public void run() {
	                    AdRequest InterstitialAdRequest = new AdRequest.Builder().build();
	                    _interstitialAd.loadAd(InterstitialAdRequest);
	                }
	            });
	            }
	        }
        }        
    }

    /**
     * Only called from loadInterstitialAd after _interstitialAd has been assigned, so the posted
     * runnable finds it non-null.
     */
    private void loadTestInterstitialAd() {
        _appActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AdRequest InterstitialAdRequest = new AdRequest.Builder()
                                .addTestDevice("BD701D7CE5E788053A17CEE845809381")
                                .addTestDevice("3F32571717685E283191D0548D0202D1")
                                .addTestDevice("9CBA3B76AF9D1A57BAA1A00E2572436D")
                                .addTestDevice("7716974526387283F9CA3FFC4AA31797")
                                .addTestDevice("3F32571717685E283191D0548D0202D1")
                                .addTestDevice("436E98F94339137412244ECDF37393F6")
                                .build();
                _interstitialAd.loadAd(InterstitialAdRequest);

            }
        });
    }

    /**
     * Implemented in native code and bound through JNI; these supply the ad ids and receive the
     * show and banner-size notifications.
     */
    private static native String getInterstitialAdId();
    private static native long   getInterstitialPopupDelayInMiliseconds();
    private static native void   startedShowingInterstitialAd();
    private static native String getBannerAdId();
    /**
     * Gets the banner's pixel width and height after each banner load, on the GL thread.
     */
    private static native void   updateUIForBannerAdSize( int width, int height);
}
