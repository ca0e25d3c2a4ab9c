package com.dalsavia.games.social.experimental;

import android.content.Context;

import com.dalsavia.games.social.SocialNetwork;
import com.dalsavia.games.social.SocialNetworkListener;
import com.dalsavia.games.social.exceptions.IncompleteConfigException;
import com.dalsavia.games.social.impl.bsbprofile.BSB;
import com.dalsavia.games.social.impl.bsbprofile.BSBProfileUser;
import com.dalsavia.games.social.impl.facebook.FBConfig;
import com.dalsavia.games.social.impl.facebook.FBUser;
import com.dalsavia.games.social.impl.facebook.Facebook;
import com.dalsavia.games.social.impl.facebook.FacebookScope;
import com.dalsavia.games.social.impl.gplus.GPlus;
import com.dalsavia.games.social.impl.gplus.GPlusConfig;
import com.dalsavia.games.social.impl.gplus.GPlusUser;
import com.dalsavia.games.social.util.ConfigReader;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * <p>
 * BSBGamesSDK is the main class for accessing to social networks.
 * </p>
 * 
 */
public class BSBGamesSDK {

    /**
     * Static, so an error from one login stays set for every instance until the next Facebook
     * login.
     */
    private static Exception mBSBLoginException = null;
    private FBUser mFBUser = null;
    private static Facebook mFacebook = null;

    private List<String> mDefaultFacebookPermission = new ArrayList<String>();
    private String mFacebookAppId = null;
    private String mFacebookAppSecrete = null;
    private String mFacebookNamespace = null;

    private GPlusUser mGPlusUser = null;
    private static GPlus mGPlus = null;
    private String mGoogleClientId = null;
    private String mGoogleApiKey = null;
    private String mGoogleProjectId = null;

    private BSBProfileUser mBSBProfileUser = null;
    private static BSB mBSB = null;

    private Context mContext = null;
    private SocialNetworkListener mSocialNetworkListener = null;

    public BSBGamesSDK(Context ctx, SocialNetworkListener socialNetworkListener) {
        mContext = ctx;
        mSocialNetworkListener = socialNetworkListener;

        populateValueFromConfig();
    }

    /**
     * Reads the Facebook app's id, secret and namespace from the SDK settings.
     */
    private void populateValueFromConfig() {
        mFacebookAppId = ConfigReader.getString(mContext, "BGS_facebook_app_id");
        mFacebookAppSecrete = ConfigReader.getString(mContext, "BGS_facebook_app_secret");
        mFacebookNamespace = ConfigReader.getString(mContext, "BGS_facebook_app_namespace");
    }

    /**
     * Logs in to BSB games, reporting to the listener given to the constructor.
     * 
     * @throws IncompleteConfigException  if the config value is not correct.
     */
    public void doBSBLogin() throws IncompleteConfigException {
        // Replaces any earlier static BSB instance; results go only to the caller's listener.
        mBSB = new BSB(mContext, mSocialNetworkListener);
        mBSB.login();
    }

    /**
     * Logs in to BSB games, keeping any login error in mBSBLoginException.
     * 
     * @throws IncompleteConfigException  if the config value is not correct.
     */
    private void handleBSBLogin() throws IncompleteConfigException { 
    	
    	mBSBLoginException = null;
        // The listener only records errors; success callbacks are dropped on purpose.
        mBSB = new BSB(mContext, new SocialNetworkListener() {

            @Override
            public void onUpdateUser(SocialNetwork socialNetwork) {
            }

            @Override
            public void onNewPermission(SocialNetwork socialNetwork) {
            }

            @Override
            public void onLogout(SocialNetwork socialNetwork) {
            }

            @Override
            public void onLogin(SocialNetwork socialNetwork) {
            }

            @Override
            public void onError(SocialNetwork socialNetwork, Exception error) {
                mBSBLoginException = error;
            }
        });

        // Any error from this login lands in mBSBLoginException, which handleFacebookLogin checks
        // next.
        mBSB.login();
    }

    /**
     * Native facebook sdk login.
     * 
     * @throws IncompleteConfigException  for facebook or gplus config value is not correct.
     */
    public void doFacebookLogin(List<FacebookScope> scope) throws IncompleteConfigException {

        FBConfig fbConfig = new FBConfig(mFacebookAppId, mFacebookAppSecrete, scope);
        fbConfig.setNamespace(mFacebookNamespace);

        handleFacebookLogin(fbConfig);
    }

    /**
     * Logic for native facebook login.
     * 
     * @throws IncompleteConfigException  for facebook or gplus config value is not correct.
     */
    private void handleFacebookLogin(FBConfig fbConfig) throws IncompleteConfigException {
        mBSBLoginException = null;
        // Facebook login needs a logged-in BSB session first, so BSB login runs when absent or
        // expired.
        if (mBSB == null || mBSB.isLoggedIn() == false) {
            handleBSBLogin();
        }

        // This sees only errors reported before login returns; a later error is not caught here.
        if (mBSBLoginException != null) {
            mSocialNetworkListener.onError(mBSB, mBSBLoginException);
            return;
        }

        mFacebook = new Facebook(mContext, mSocialNetworkListener, fbConfig);

        mFacebook.login();
    }

    /**
     * gplus sdk login.
     */
    public void doGPlusLogin() {
        // Client id, key and project id stay null unless set elsewhere.
        GPlusConfig gPlusConfig = new GPlusConfig(mGoogleClientId, mGoogleApiKey, mGoogleProjectId);

        mGPlus = new GPlus(mContext, mSocialNetworkListener, gPlusConfig);

        mGPlus.login();
    }
}
