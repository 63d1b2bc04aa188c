/*
 * Loads the native cocos2dcpp library and hosts the game, tying its lifecycle to an ad helper, a
 * billing helper and Flurry analytics sessions. onCreate stores the instance in the static fields
 * mContext and me, and every static helper reaches the activity through them, so those helpers
 * work only after onCreate. Sign-in, sign-out and the leaderboard and achievement screens are
 * posted to the UI thread. Score, achievement and screen calls do nothing while signed out, and
 * the player queries then return "Anonymous".
 */
package com.zalnelor.tools;

import android.app.ActivityManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.GamesClient;
import com.google.android.gms.games.Player;
import com.zalnelor.tools.gameService.BaseGameActivity;

public class GameActivity extends BaseGameActivity
{
    /**
     * Holds the same instance as mContext. It is read only by openURL and stays null until
     * onCreate runs.
     */
    private static GameActivity me = null;
    /**
     * Request code handed to the Play services error dialog so its result comes back through
     * onActivityResult.
     */
    private static final int GPS_ERRORDIALOG_REQUEST = 9001;
    /**
     * Each static helper casts this back to GameActivity. Only onCreate assigns it, always with
     * this.
     */
    static Context mContext;
    private GoogleAds googleAds = null;
    private InAppBilling inAppBilling = null;

    /**
     * Runs once when the class loads, before any onCreate, so native methods such as
     * getFlurryLicenseKey are bound before onResume calls them.
     */
    static
    {
        System.loadLibrary("cocos2dcpp");
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        mContext = this;
        me = this;
        // Both helpers are built after super.onCreate. Later callbacks null-check them because
        // onDestroy clears them.
        googleAds = new GoogleAds(this, mFrameLayout);
        inAppBilling = new InAppBilling(this);
    }

    @Override
    protected void onPause()
    {
        if (googleAds != null)
        {
            googleAds.pause();
            // keep the analytics session open while an interstitial is covering the activity
            if (  ! googleAds.isShowingInterstitialAd())
            {
                FlurryAgent.onEndSession(mContext);
            }
        }
        else
        {
            // Without an ad helper there is no interstitial to wait for, so the session always
            // ends here.
            FlurryAgent.onEndSession(mContext);
        }
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        if (googleAds != null)
        {
            googleAds.resume();
        }
        // The analytics key comes from native code. The session opened here is closed in onPause.
        FlurryAgent.onStartSession(mContext, getFlurryLicenseKey());

          // Check that google play services is available
        int resultCode = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        if (ConnectionResult.SUCCESS != resultCode)
        {
              //google play services is missing or update is required
            Dialog errorDialog = GooglePlayServicesUtil.getErrorDialog(resultCode, this, GPS_ERRORDIALOG_REQUEST);
            // getErrorDialog returns null when the user cannot resolve the error, and then nothing
            // is shown.
            if (errorDialog != null)
            {
                errorDialog.show();
            }
        }
    }

    @Override
    public void onStart()
    {
        super.onStart();
    }


    @Override
    public void onStop()
    {
        super.onStop();
    }

    @Override
    public void onRestart()
    {
        super.onRestart();
    }


    @Override
    public void onDestroy()
    {
        // Billing is released before ads. Both references are nulled so that later lifecycle calls
        // skip them.
        if (inAppBilling != null)
        {
            inAppBilling.destroy();
            inAppBilling = null;
        }
        if (googleAds != null)
        {
            googleAds.destroy();
            googleAds = null;
        }

        super.onDestroy();
    }



    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        Log.d("In App Billing","onActivityResult(" + requestCode + "," + resultCode + "," + data);
        // The billing helper sees each result first, and only results it does not claim reach the
        // superclass. When mHelper is null, the result is not passed on at all.
        if (inAppBilling.mHelper != null)
        {
            if (!inAppBilling.mHelper.handleActivityResult(requestCode, resultCode, data))
            {
                super.onActivityResult(requestCode, resultCode, data);
            }
            else
            {
                Log.d("In App Billing", "onActivityResult handled by IABUtil.");
            }
        }
    }

    /**
     * Implemented in the cocos2dcpp library loaded by the static block.
     */
    protected static native String getFlurryLicenseKey();

    //used to determine if the device supports opengles 2.0
    private boolean detectOpenGLES20()
    {
        ActivityManager am = (ActivityManager) getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo info = am.getDeviceConfigurationInfo();
        // reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 means 2.0. For
        // example, 0x30000 (3.0) passes. Builds whose fingerprint starts with "generic" pass
        // regardless.
        return info.reqGlEsVersion >= 0x20000 || Build.FINGERPRINT.startsWith("generic");
    }


    /**
     * Posting to the UI thread lets callers on any thread start sign-in.
     */
    public static void signInUser()
    {
        ((GameActivity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((GameActivity)mContext).beginUserInitiatedSignIn();            }
        });
    }

    public static void signOutUser()
    {
        ((GameActivity)mContext).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ((GameActivity)mContext).signOut();            }
        });
    }

    /**
     * Unlike the sign-in calls, this runs on the caller's thread.
     */
    public static boolean isUserSignedIn()
    {
        return ((GameActivity)mContext).isSignedIn();
    }

    /**
     * While signed out the score is dropped without any report back to the caller.
     */
    public static void postScore(String leaderboardName,long score)
    {
        if (isUserSignedIn())
        {
            ((GameActivity)mContext).getGamesClient().submitScore(leaderboardName,score);
        }
    }
    public static void postAchievement(String achievementName,String userMsgString)
    {
        if (isUserSignedIn())
        {
            ((GameActivity)mContext).getGamesClient().unlockAchievement(achievementName);
        }
    }

    /**
     * Leaderboards and achievements share request code 5001, and its result goes through
     * onActivityResult like any other.
     */
    public static void showLeaderboards()
    {
        if (  isUserSignedIn() )
        {
            ((GameActivity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((GameActivity)mContext).startActivityForResult(((GameActivity)mContext).getGamesClient().getAllLeaderboardsIntent(),5001);
                }
            });
        }
    }

    public static void showAchievements()
    {
        if (  isUserSignedIn() )
        {
            ((GameActivity)mContext).runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    ((GameActivity)mContext).startActivityForResult(((GameActivity)mContext).getGamesClient().getAchievementsIntent(),5001);

                }
            });
        }
    }

    public static String getPlayerId()
    {
        String retString = "Anonymous";
        // The result is "Anonymous" when signed out. When signed in, it is an empty string if the
        // client or its id is null, and otherwise the id.
        if (isUserSignedIn())
        {
            GamesClient gameClient = ((GameActivity)mContext).getGamesClient();
            if (gameClient == null)
            {
                retString = "";
            }
            else
            {

                retString = gameClient.getCurrentPlayerId();
                if (retString == null)
                {
                    retString = "";
                }
            }
        }
        return retString;
    }

    public static String getUserName()
    {
        String retString = "Anonymous";
        // Follows the same rules as getPlayerId, except that a missing Player object yields the
        // empty string.
        if (isUserSignedIn())
        {
            GamesClient gameClient = ((GameActivity)mContext).getGamesClient();
            if (gameClient == null)
            {
                retString = "";
            }
            else
            {
                Player p = gameClient.getCurrentPlayer();
                if (p == null)
                {
                    retString = "";
                }
                else
                {
                    retString = p.getDisplayName();
                }
            }
        }
        return retString;
    }


    @Override
    public void onSignInSucceeded()
    {

    }

    @Override
    public void onSignInFailed()
    {
        // Shown on every failed attempt. A successful sign-in shows nothing.
        Toast.makeText(this, "Not Logged into Google Play Game Services", Toast.LENGTH_SHORT).show();
    }
    public static void openURL(String urlString)
    {
        // The analytics event is logged before the browser intent is sent, so it is recorded even
        // if starting the activity fails.
        FlurryAgent.logEvent("gamestudio.example");
        Intent i = new Intent(Intent.ACTION_VIEW);
        i.setData(Uri.parse(urlString));
        me.startActivity(i);
    }
}
