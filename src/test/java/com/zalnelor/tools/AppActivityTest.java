/*
 * Robolectric tests of AppActivity's banner and interstitial ads, analytics sessions, billing
 * release and URL opening. Each test starts the activity with GameHost.launch, drives it through
 * ad-listener callbacks or lifecycle steps, and asserts on log text read with GameHost.log, on
 * toasts, dialogs and views, and on private fields reached with GameHost.field.
 */
package com.zalnelor.tools;

import static com.zalnelor.tools.GameHost.banner;
import static com.zalnelor.tools.GameHost.field;
import static com.zalnelor.tools.GameHost.launch;
import static com.zalnelor.tools.GameHost.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;

import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.zalnelor.cityrallyracing2014.AppActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppActivityTest
{
    /**
     * Log line expected whenever an analytics session starts; checked at launch and again after
     * resume.
     */
    private static final String ANALYTICS_STARTED = "session started with key CITYRALLY2014ANALYTICSKEY";

    @Test
    public void startShowsBannerStartsServicesAndChecksPlayServices()
    {
        AppActivity activity = launch().get();

        AdView banner = banner(activity);
        // The banner is expected to sit at the bottom centre of its frame.
        assertEquals(Gravity.BOTTOM | Gravity.CENTER, ((FrameLayout.LayoutParams) banner.getLayoutParams()).gravity);
        assertEquals("ca-app-pub-3940256099942544/6300978111", banner.getAdUnitId());
        assertTrue(log("FlurryAgent").contains(ANALYTICS_STARTED));
        // The Play-services check is expected to leave a dialog showing, and the failed games
        // sign-in to show this toast.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        assertEquals("Not Logged into Google Play Game Services", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void lifecycleEndsAnalyticsExceptUnderAnInterstitialAndReleasesBilling() throws Exception
    {
        ActivityController<AppActivity> controller = launch();
        controller.pause();
        assertTrue(log("FlurryAgent").contains("session ended"));

        // Clearing the log means the next checks see only lines written after this point.
        ShadowLog.clear();
        controller.resume();
        assertTrue(log("FlurryAgent").contains(ANALYTICS_STARTED));
        InterstitialAd interstitial = field(field(controller.get(), "googleAds"), "_interstitialAd");
        // Marks an interstitial as showing; the pause that follows must then keep the analytics
        // session open.
        interstitial.getAdListener().onAdOpened();
        controller.pause();
        assertFalse(log("FlurryAgent").contains("session ended"));

        InAppBilling billing = field(controller.get(), "inAppBilling");
        controller.stop().destroy();
        // Destroy is expected to null the billing wrapper's helper and to unbind exactly one
        // service connection.
        assertNull(billing.mHelper);
        assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getUnboundServiceConnections().size());
    }

    @Test
    public void loadedBannerHandsItsSizeToTheGame()
    {
        AdView banner = banner(launch().get());
        banner.getAdListener().onAdLoaded();
        // A width above zero shows the banner has been laid out, and the game must receive that
        // same width and height.
        assertTrue(banner.getWidth() > 0);
        assertTrue(log("cocos2dcpp").contains(
                "updateUIForBannerAdSize: " + banner.getWidth() + "x" + banner.getHeight()));
    }

    @Test
    public void interstitialShowsWhenLoadedAfterTheDelayAndNotWhileShowing() throws Exception
    {
        launch();
        // The interstitial is reached through the static "me" instance, because the test calls
        // GoogleAds' static methods.
        InterstitialAd interstitial = field(field(GoogleAds.class, "me"), "_interstitialAd");
        assertFalse(GoogleAds.static_showInterstitialAdIfReady());
        interstitial.getAdListener().onAdLoaded();
        // Loaded but still inside the delay, so the ad is not shown and the game is not told.
        assertFalse(GoogleAds.static_showInterstitialAdIfReady());
        assertFalse(log("cocos2dcpp").contains("startedShowingInterstitialAd"));

        GoogleAds.updateInterstitialAdDelay(0);
        // With a zero delay, the short sleep lets the delay pass, so a loaded ad is shown now.
        Thread.sleep(5);
        assertTrue(GoogleAds.static_showInterstitialAdIfReady());
        assertTrue(log("cocos2dcpp").contains("startedShowingInterstitialAd"));

        interstitial.getAdListener().onAdOpened();
        Thread.sleep(5);
        // While an ad is open no second one is shown; closing it and loading again makes showing
        // possible.
        assertFalse(GoogleAds.static_showInterstitialAdIfReady());
        interstitial.getAdListener().onAdClosed();
        interstitial.getAdListener().onAdLoaded();
        Thread.sleep(5);
        assertTrue(GoogleAds.static_showInterstitialAdIfReady());
    }

    @Test
    public void disabledAdsHideTheBannerAndShowNoInterstitial() throws Exception
    {
        AdView banner = banner(launch().get());
        InterstitialAd interstitial = field(field(GoogleAds.class, "me"), "_interstitialAd");
        interstitial.getAdListener().onAdLoaded();
        GoogleAds.updateInterstitialAdDelay(0);

        // Disabling must hide and disable the banner and block an interstitial that is already
        // loaded and past its delay.
        GoogleAds.disableAds();
        assertEquals(View.GONE, banner.getVisibility());
        assertFalse(banner.isEnabled());
        assertFalse(GoogleAds.static_showInterstitialAdIfReady());
        assertFalse(log("cocos2dcpp").contains("startedShowingInterstitialAd"));
    }

    @Test
    public void openUrlStartsAViewIntentAndLogsTheEvent()
    {
        AppActivity activity = launch().get();
        // openURL is static, so it is expected to start the view intent from the launched
        // activity.
        GameActivity.openURL("https://example.com/rally");
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, started.getAction());
        assertEquals(Uri.parse("https://example.com/rally"), started.getData());
        assertTrue(log("FlurryAgent").contains("event gamestudio.example"));
    }
}
