package com.dalsavia.games.storage;

import android.content.Context;

import com.dalsavia.games.social.exceptions.IncompleteConfigException;
import com.dalsavia.games.social.exceptions.UserStorageNotInitializedException;

/**
 * This is a Factory class which creates various StorageEntity objects.
 *
 */
public class StorageFactory {
    private static GameUserStorage userGameStorage = null;
    private static StatsStorage statsStorage = null;
    private static GameCommonStorage gameCommonStorage = null;

    private StorageFactory() {
        //this is a utility class. No instances allowed.
    }

    /**
     *
     * @param ctx
     *            Application Context
     * @return A User Storage Entity
     */
    public static GameUserStorage getUserGameStore(Context ctx,StorageListener listener)
            throws IncompleteConfigException,
            UserStorageNotInitializedException {

        if (userGameStorage!=null)
            return userGameStorage;

        userGameStorage = new GameUserStorage(ctx, listener);
        return userGameStorage;
    }

    /**
     *
     * @param ctx
     *            Application Context
     * @return A Stats Storage Entity
     */
    public static StatsStorage getStatsStorage(Context ctx)
            throws IncompleteConfigException {
        if(statsStorage!=null)
            return statsStorage;

        statsStorage = new StatsStorage(ctx);
        return statsStorage;
    }

    /**
     *
     * @param ctx
     *            Application Context
     * @return A Common Storage Entity
     */
    public static GameCommonStorage getGameCommonStorage(Context ctx,StorageListener listener)
            throws IncompleteConfigException


    {
        if (gameCommonStorage!=null)
            return gameCommonStorage;

        gameCommonStorage = new GameCommonStorage(ctx, listener);
        return gameCommonStorage;
    }
}
