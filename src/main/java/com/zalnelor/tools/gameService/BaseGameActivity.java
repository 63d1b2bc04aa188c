/*
 * Ties a GamesClient to the activity's lifecycle and reports each sign-in attempt to
 * onSignInSucceeded or onSignInFailed, which subclasses implement. mUserInitiatedSignIn records
 * whether the attempt in progress came from beginUserInitiatedSignIn. onStart, onConnected and
 * each failure path reset it, so an automatic connect at start never opens a resolution screen.
 */
package com.zalnelor.tools.gameService;

import android.accounts.AccountManager;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.games.GamesClient;

import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The engine's activity with a games-service client. It tries to sign in by itself at every
 * start and disconnects at stop. Only a sign-in that the user started may open the service's
 * resolution; the resolution's result comes back through onActivityResult.
 */
public abstract class BaseGameActivity extends Cocos2dxActivity implements GamesClient.ConnectionListener
{
    private static final String TAG = "BaseGameActivity";
    /**
     * onActivityResult acts only on this request code; other codes are left to the superclass
     * call.
     */
    static final int RC_RESOLVE = 9002;

    private GamesClient mGamesClient;
    private boolean mUserInitiatedSignIn = false;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The activity serves both as the client's context and as its connection listener.
        mGamesClient = new GamesClient(this, this);
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        // Reset before the automatic connect, so a flag left over from an earlier attempt can't
        // let it open a resolution.
        mUserInitiatedSignIn = false;
        mGamesClient.connect();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        mGamesClient.disconnect();
    }

    public void beginUserInitiatedSignIn()
    {
        mUserInitiatedSignIn = true;
        mGamesClient.connect();
    }

    public void signOut()
    {
        mGamesClient.signOut();
    }

    public boolean isSignedIn()
    {
        return mGamesClient.isConnected();
    }

    public GamesClient getGamesClient()
    {
        return mGamesClient;
    }

    @Override
    public void onConnected()
    {
        mUserInitiatedSignIn = false;
        onSignInSucceeded();
    }

    @Override
    public void onConnectionFailed(ConnectionResult result)
    {
        if (mUserInitiatedSignIn && result.hasResolution())
        {
            try
            {
                result.startResolutionForResult(this, RC_RESOLVE);
                // Returns without reporting failure; the outcome arrives later in
                // onActivityResult.
                return;
            }
            catch (IntentSender.SendIntentException e)
            {
                Log.w(TAG, "Could not start the sign-in resolution", e);
            }
        }
        // Reached when there is no resolution, the attempt was automatic, or sending the
        // resolution failed.
        mUserInitiatedSignIn = false;
        onSignInFailed();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != RC_RESOLVE)
        {
            return;
        }
        if (resultCode == RESULT_OK)
        {
            // Reconnects with the account chosen during resolution; the flag stays set, so a
            // further failure can open another resolution.
            mGamesClient.setAccountName(data.getStringExtra(AccountManager.KEY_ACCOUNT_NAME));
            mGamesClient.connect();
        }
        else
        {
            // A cancelled or failed resolution ends the user's attempt as a failure.
            mUserInitiatedSignIn = false;
            onSignInFailed();
        }
    }

    public abstract void onSignInSucceeded();

    public abstract void onSignInFailed();
}
