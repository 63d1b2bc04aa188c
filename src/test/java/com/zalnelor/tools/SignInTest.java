/*
 * Launches the app under Robolectric and drives GameActivity's static sign-in, sign-out, score,
 * achievement and screen calls, checking the results through toasts, the "GamesClient" log and the
 * activities started for a result. Sign-in is completed by answering the resolution that
 * signInUser starts, through the activity's recorded intent-sender request. A chosen account
 * outlives a launch, so each test signs out afterwards.
 */
package com.zalnelor.tools;

import static com.zalnelor.tools.GameHost.launch;
import static com.zalnelor.tools.GameHost.log;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Intent;

import com.zalnelor.cityrallyracing2014.AppActivity;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class SignInTest
{
    /** The user starts a sign-in; the service's resolution, Android's account chooser, answers. */
    private static void signIn(AppActivity activity, int resultCode)
    {
        // Clears earlier toasts so that only this sign-in's toasts are counted; the cancelled test
        // expects exactly one.
        ShadowToast.reset();
        GameActivity.signInUser();
        // The resolution is started for a result, so its request code is what routes the answer
        // back; if signInUser started no resolution, this is null and the result step throws.
        ShadowActivity.IntentSenderRequest resolution = shadowOf(activity).getLastIntentSenderRequest();
        // These extras are the ones Android's account chooser returns: the chosen account's name
        // and type.
        Intent chosen = new Intent().putExtra(AccountManager.KEY_ACCOUNT_NAME, "racer@example.com")
                .putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.google");
        // Delivers the answer to the activity's onActivityResult under the resolution's own
        // request code, as Android would.
        shadowOf(activity).callOnActivityResult(resolution.requestCode, resultCode, chosen);
    }

    @After
    public void signOutTheProcessWideAccount()
    {
        // Without this, the account chosen in one test would sign the next test's launch in by
        // itself.
        GameActivity.signOutUser();
    }

    @Test
    public void userSignsInThroughTheResolutionThenSignsOut()
    {
        AppActivity activity = launch().get();
        assertFalse(GameActivity.isUserSignedIn());
        // Before any sign-in the user's name reads "Anonymous".
        assertEquals("Anonymous", GameActivity.getUserName());

        signIn(activity, Activity.RESULT_OK);
        assertTrue(GameActivity.isUserSignedIn());
        assertEquals("racer@example.com", GameActivity.getPlayerId());
        assertEquals("racer", GameActivity.getUserName());
        // A successful sign-in shows no toast.
        assertNull(ShadowToast.getLatestToast());

        GameActivity.signOutUser();
        assertFalse(GameActivity.isUserSignedIn());
        // After sign-out the player id falls back to "Anonymous" as well.
        assertEquals("Anonymous", GameActivity.getPlayerId());
    }

    @Test
    public void cancelledSignInEndsInTheFailureToastOnce()
    {
        AppActivity activity = launch().get();
        signIn(activity, Activity.RESULT_CANCELED);
        assertFalse(GameActivity.isUserSignedIn());
        // Exactly one toast, because signIn reset the count before starting.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals("Not Logged into Google Play Game Services", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void chosenAccountSignsInByItselfAtTheNextStart()
    {
        signIn(launch().get(), Activity.RESULT_OK);
        ShadowToast.reset();
        // A second launch in the same process, where no resolution is answered, yet the user ends
        // up signed in.
        launch();
        assertTrue(GameActivity.isUserSignedIn());
        assertNull(ShadowToast.getLatestToast());
    }

    @Test
    public void scoresAchievementsAndScreensReachTheServiceOnlyWhenSignedIn()
    {
        AppActivity activity = launch().get();
        GameActivity.postScore("leaderboard_best_lap", 4200);
        GameActivity.showLeaderboards();
        // Signed out, neither the score nor the screen reaches the service: nothing is logged and
        // no activity is started.
        assertTrue(log("GamesClient").isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        signIn(activity, Activity.RESULT_OK);
        GameActivity.postScore("leaderboard_best_lap", 4200);
        // 3900 is lower than 4200, so the best score stays 4200 and no log line ever reports 3900.
        GameActivity.postScore("leaderboard_best_lap", 3900);
        GameActivity.postAchievement("achievement_first_win", "First win!");
        assertTrue(log("GamesClient").contains("leaderboard leaderboard_best_lap best score 4200"));
        assertFalse(log("GamesClient").contains("leaderboard leaderboard_best_lap best score 3900"));
        assertTrue(log("GamesClient").contains("achievement achievement_first_win unlocked"));

        GameActivity.showLeaderboards();
        GameActivity.showAchievements();
        // Both screens are started for a result with request code 5001 and are read in the order
        // started, leaderboards first.
        assertEquals(5001, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertEquals(5001, shadowOf(activity).getNextStartedActivityForResult().requestCode);
    }
}
