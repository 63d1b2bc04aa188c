package com.google.android.gms.games;

/**
 * Stand-in for the games service's player (part of the games-service stand-in, see GamesClient).
 */
public class Player
{
    private final String mDisplayName;

    Player(String displayName)
    {
        mDisplayName = displayName;
    }

    public String getDisplayName()
    {
        return mDisplayName;
    }
}
