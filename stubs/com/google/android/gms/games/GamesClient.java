package com.google.android.gms.games;

import android.accounts.AccountManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.google.android.gms.common.ConnectionResult;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the Play games and sign-in service (com.google.android.gms.games is served
 * nowhere). It signs in the account that the user chose in its resolution, Android's account
 * chooser, and remembers it while the process runs, until signOut. It keeps each leaderboard's
 * best score and the unlocked achievements, and logs them under the tag "GamesClient". Its
 * leaderboard and achievement screens are not rebuilt.
 */
public class GamesClient
{
    public interface ConnectionListener
    {
        void onConnected();

        void onConnectionFailed(ConnectionResult result);
    }

    private static final String TAG = "GamesClient";
    private static String sAccountName = null;
    private static final Map<String, Long> sBestScores = new HashMap<String, Long>();
    private static final Set<String> sAchievements = new HashSet<String>();

    private final Context mContext;
    private final ConnectionListener mListener;
    private boolean mConnected = false;

    public GamesClient(Context context, ConnectionListener listener)
    {
        mContext = context;
        mListener = listener;
    }

    /** Takes the account name that the account chooser returned. */
    public void setAccountName(String accountName)
    {
        sAccountName = accountName;
    }

    public void connect()
    {
        if (sAccountName == null)
        {
            Intent chooser = AccountManager.newChooseAccountIntent(null, null,
                    new String[] { "com.google" }, null, null, null, null);
            PendingIntent resolution = PendingIntent.getActivity(mContext, 0, chooser,
                    PendingIntent.FLAG_IMMUTABLE);
            mListener.onConnectionFailed(new ConnectionResult(ConnectionResult.SIGN_IN_REQUIRED, resolution));
            return;
        }
        mConnected = true;
        Log.i(TAG, "signed in as " + sAccountName);
        mListener.onConnected();
    }

    public void disconnect()
    {
        mConnected = false;
    }

    public boolean isConnected()
    {
        return mConnected;
    }

    public void signOut()
    {
        sAccountName = null;
        disconnect();
        Log.i(TAG, "signed out");
    }

    public void submitScore(String leaderboardId, long score)
    {
        Long best = sBestScores.get(leaderboardId);
        if (best == null || score > best)
        {
            sBestScores.put(leaderboardId, score);
        }
        Log.i(TAG, "leaderboard " + leaderboardId + " best score " + sBestScores.get(leaderboardId));
    }

    public void unlockAchievement(String achievementId)
    {
        boolean unlocked = sAchievements.add(achievementId);
        Log.i(TAG, "achievement " + achievementId + (unlocked ? " unlocked" : " was already unlocked"));
    }

    public Intent getAllLeaderboardsIntent()
    {
        return new Intent("com.google.android.gms.games.VIEW_LEADERBOARDS").setPackage("com.google.android.gms");
    }

    public Intent getAchievementsIntent()
    {
        return new Intent("com.google.android.gms.games.VIEW_ACHIEVEMENTS").setPackage("com.google.android.gms");
    }

    public String getCurrentPlayerId()
    {
        return mConnected ? sAccountName : null;
    }

    public Player getCurrentPlayer()
    {
        if (!mConnected)
        {
            return null;
        }
        int at = sAccountName.indexOf('@');
        return new Player(at < 0 ? sAccountName : sAccountName.substring(0, at));
    }
}
