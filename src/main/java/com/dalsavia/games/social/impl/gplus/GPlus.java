/*
 * Puts Google+ behind the SocialNetwork interface, using a PlusClient built from the config's
 * scopes. login starts an asynchronous connect. The client then calls back onConnected, or
 * onConnectionFailed, which starts a resolution activity; the host must pass that activity's
 * result to onActivityResult, which reconnects. On the first connection, onConnected loads one
 * page of visible people into friendsMap and then calls the listener's onLogin. getCurrentUser and
 * getUserfromPersonObject turn a Person into a GPlusUser through an attribute map and getUser.
 * mConnectionResult carries the last failure from onConnectionFailed to login and
 * onActivityResult. postStory writes a Moment built from a Bundle.
 */
package com.dalsavia.games.social.impl.gplus;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.util.Log;

import com.dalsavia.games.social.SocialNetwork;
import com.dalsavia.games.social.SocialNetworkID;
import com.dalsavia.games.social.SocialNetworkListener;
import com.dalsavia.games.social.SocialUser;
import com.dalsavia.games.social.SocialUserAttribute;
import com.dalsavia.games.social.exceptions.IllegalLoginStateException;
import com.dalsavia.games.social.exceptions.MethodNotSupportedException;
import com.dalsavia.games.social.exceptions.StoryArgumentMissingException;
import com.dalsavia.games.social.util.UserKey;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesClient;
import com.google.android.gms.plus.PlusClient;
import com.google.android.gms.plus.model.moments.ItemScope;
import com.google.android.gms.plus.model.moments.Moment;
import com.google.android.gms.plus.model.people.Person;
import com.google.android.gms.plus.model.people.PersonBuffer;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GPlus implements SocialNetwork, GooglePlayServicesClient.ConnectionCallbacks,
        GooglePlayServicesClient.OnConnectionFailedListener {

    public static final String TAG = SocialNetworkID.SNID_GPLUS.getName();
    private static final String NETWORK_ID = SocialNetworkID.SNID_GPLUS.getName();
    //request code to place a new activity to handle sign-in failures.
    private static final int REQUEST_CODE_RESOLVE_ERR = 9000;
    /**
     * Held as a string, unlike the int request code above.
     */
    protected static final String REQUEST_CODE_TOKEN_AUTH = "1000";
    // The Google Plus client object
    private PlusClient mPlusClient;
    // A ProgressDialog to display when the connection in progress.
    private ProgressDialog mConnectionProgressDialog;
    // The connection result
    private ConnectionResult mConnectionResult;

    // Activity context, used to launch Intent etc.
    private Context mContext;
    // Listener for network callbacks
    private SocialNetworkListener mSNListener;
    /**
     * Must be set before the builder in the three-argument constructor reads its scopes.
     */
    private GPlusConfig mGPlusConfig = null;
    /**
     * Friends keyed by the nid that UserKey derives from each Google+ id; emptied by logout.
     */
    private Map<String, SocialUser> friendsMap = new HashMap<String, SocialUser>();


    /**
     * Leaves the client, context, listener and dialog unset; methods that use them need the
     * three-argument constructor.
     */
    public GPlus() {
    }

    public GPlus(Context context, SocialNetworkListener snListener, GPlusConfig gpConfig) {
        // Set first because the scopes passed to the builder below come from this config.
        setGPlusConfig(gpConfig);
        mContext = context;
        mSNListener = snListener;
        mConnectionProgressDialog = new ProgressDialog(mContext);
        // This object is passed twice: as the connection callbacks and as the failure listener.
        PlusClient.Builder plusClientBuilder = new PlusClient.Builder(mContext, this, this);
        // setScopes replaces the scopes given before, so all scopes go in one call.
        plusClientBuilder.setScopes(mGPlusConfig.getScopes().toArray(new String[0]));
        for (GPlusActivity activity : mGPlusConfig.getPlusActivies()) {
        }
        mPlusClient = plusClientBuilder.build();
    }

    @Override
    public boolean login() {
        Log.v(TAG, "Logging in to google plus");
        if (isLoggedin()) {
            // Already connected: onLogin is called right away, with no dialog and no friend
            // reload.
            mSNListener.onLogin(this);
            return true;
        }
        mPlusClient.connect();
        if (!mPlusClient.isConnected()) {
            // With no failure seen yet, a progress dialog is shown until onConnected, or a failure
            // that nothing can resolve, dismisses it.
            // If a failure was saved, its resolution is started instead.
            if (mConnectionResult == null) {
                mConnectionProgressDialog.setMessage("Signing in...");
                mConnectionProgressDialog.show();
            } else {
                try {
                    // The context must be an Activity here; the result comes back through
                    // onActivityResult with REQUEST_CODE_RESOLVE_ERR.
                    mConnectionResult.startResolutionForResult((Activity) mContext, REQUEST_CODE_RESOLVE_ERR);
                } catch (IntentSender.SendIntentException e) {
                    // Try connecting again.
                    mConnectionResult = null;
                    mPlusClient.connect();
                }
            }
        }
        return true;
    }

    public boolean isLoggedin() {
        if (mPlusClient.isConnected()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean logout() {
        if (mPlusClient.isConnected()) {
            mPlusClient.clearDefaultAccount();
            mPlusClient.disconnect();
        }
        friendsMap.clear();
        mSNListener.onLogout(this);
        return true;
    }

    /**
     * Returns null for a null person, a person without gender, or any value other than the three
     * mapped here.
     */
    private String getGender(Person p) {
        String gender = null;
        if (p == null) {
            return gender;
        }
        if (p.hasGender()) {
            if (p.getGender() == Person.Gender.MALE) {
                gender = "male";
            } else if (p.getGender() == Person.Gender.FEMALE) {
                gender = "female";
            } else if (p.getGender() == Person.Gender.OTHER) {
                gender = "other";
            }
        }
        return gender;
    }

    /**
     * Returns a new list of friend nids on each call, in HashMap order, which has no fixed
     * sequence.
     */
    public List<String> getFriends() {
        List<String> friendIds = new ArrayList<String>();
        for (String id : friendsMap.keySet()) {
            friendIds.add(id);
        }
        return friendIds;
    }

    //Fetch the friends from Google plus
    private void loadPeople() {
        if (!mPlusClient.isConnected()) {
            Log.i(TAG, "PlusClient is not connetced Can not fetch friends Login Failed");
            return;
        }
        //This line fetches all the people visible to the logged in user
        // Only one page is loaded; nextPageToken is ignored. onLogin fires here, after the friend
        // cache is filled, even when the load fails.
        mPlusClient.loadPeople(new PlusClient.OnPeopleLoadedListener() {
            @Override
            public void onPeopleLoaded(ConnectionResult status, PersonBuffer personBuffer, String nextPageToken) {
                Log.i(TAG, "People Loaded !!!");
                if (status.isSuccess()) {
                    SocialUser socialUser;
                    for (Person p : personBuffer) {
                        socialUser = getUserfromPersonObject(p);
                        // A repeated nid replaces the earlier entry.
                        friendsMap.put(socialUser.getNid(), socialUser);
                    }
                    // The buffer is closed only on success, after every person has been copied out
                    // of it.
                    personBuffer.close();
                }
                mSNListener.onLogin(GPlus.this);
            }
        });
    }

    /**
     * Each getter sits in its own try, so a failure such as a missing name throwing leaves only
     * that field null while the rest are still filled. Email stays null for friends;
     * getCurrentUser fills it from the account name.
     */
    private SocialUser getUserfromPersonObject(Person p) {
        String id = p.getId();
        String nid =UserKey.getUserNidFromUserId(id,NETWORK_ID);
        String firstName = null;
        try {
            firstName = p.getName().getGivenName();
        } catch (Exception e) {
            /* ignore */
        }
        String middleName = null;
        try {
            middleName = p.getName().getMiddleName();
        } catch (Exception e) {
        	/* Ignore */
        }
        String lastName = null;
        try {
            lastName = p.getName().getFamilyName();
        } catch (Exception e) {
        	/* Ignore */
        }
        String gender = getGender(p);
        String nick = null;
        try {
            nick = p.getNickname();
        } catch (Exception e) {
        	/* Ignore */
        }
        String imageUrl = null;
        try {
            imageUrl = p.getImage().getUrl();
        } catch (Exception e) {
        	/* Ignore */
        }
        String birthdate = null;
        try {
            birthdate = p.getBirthday();
        } catch (Exception e) {
        	/* Ignore */
        }

        String email = null;

        Map<SocialUserAttribute, Object> userAttributes = new HashMap<SocialUserAttribute, Object>();
        userAttributes.put(SocialUserAttribute.USER_FNAME, firstName);
        userAttributes.put(SocialUserAttribute.USER_MNAME, middleName);
        userAttributes.put(SocialUserAttribute.USER_LNAME, lastName);
        userAttributes.put(SocialUserAttribute.USER_GENDER, gender);
        userAttributes.put(SocialUserAttribute.USER_EMAIL, email);
        userAttributes.put(SocialUserAttribute.USER_BIRTHDATE, birthdate);
        userAttributes.put(SocialUserAttribute.USER_NICK, nick);
        userAttributes.put(SocialUserAttribute.USER_NID, nid);
        // Friends of a friend are not loaded; the list starts empty.
        userAttributes.put(SocialUserAttribute.USER_FRIENDS, new ArrayList<SocialUser>());
        userAttributes.put(SocialUserAttribute.USER_IMAGE_URL, imageUrl);
        SocialUser user = getUser(nid, userAttributes);
        return user;
    }

    @Override
    public SocialUser getCurrentUser() throws IllegalLoginStateException {
        if (!mPlusClient.isConnected()) {
            return null;
        }
        Person p = mPlusClient.getCurrentPerson();
        if (p == null) {
            Log.v(TAG, "The current person is null");
            throw new IllegalLoginStateException("GooglePlus Login was not completed.");
        }
        String id = p.getId();
        String nid =UserKey.getUserNidFromUserId(id,NETWORK_ID);
        // A missing name or image leaves those fields null, as in getUserfromPersonObject.
        String firstName = p.getName() != null ? p.getName().getGivenName() : null;
        String middleName = p.getName() != null ? p.getName().getMiddleName() : null;
        String lastName = p.getName() != null ? p.getName().getFamilyName() : null;
        String gender = getGender(p);
        // The email is the signed-in account name, not a field of the Person.
        String email = mPlusClient.getAccountName();
        String nick = p.getNickname();
        String imageUrl = p.getImage() != null ? p.getImage().getUrl() : null;
        String birthdate = p.getBirthday();

        Map<SocialUserAttribute, Object> userAttributes = new HashMap<SocialUserAttribute, Object>();
        userAttributes.put(SocialUserAttribute.USER_FNAME, firstName);
        userAttributes.put(SocialUserAttribute.USER_MNAME, middleName);
        userAttributes.put(SocialUserAttribute.USER_LNAME, lastName);
        userAttributes.put(SocialUserAttribute.USER_GENDER, gender);
        userAttributes.put(SocialUserAttribute.USER_EMAIL, email);
        userAttributes.put(SocialUserAttribute.USER_BIRTHDATE, birthdate);
        userAttributes.put(SocialUserAttribute.USER_NICK, nick);
        userAttributes.put(SocialUserAttribute.USER_NID, nid);
        userAttributes.put(SocialUserAttribute.USER_FRIENDS, new ArrayList<SocialUser>());
        userAttributes.put(SocialUserAttribute.USER_IMAGE_URL, imageUrl);
        return getUser(nid, userAttributes);
    }

    @Override
    public void onConnectionFailed(ConnectionResult result) {
        if (result.hasResolution()) {
            try {
                result.startResolutionForResult((Activity) mContext, REQUEST_CODE_RESOLVE_ERR);
            } catch (IntentSender.SendIntentException e) {
                mPlusClient.connect();
            }
        } else {
            // Nothing can resolve it, so the login ends here with an error.
            mConnectionProgressDialog.dismiss();
            mSNListener.onError(this, new IllegalLoginStateException("GooglePlus connection failed."));
        }
        // Save the intent so that we can start an activity when the user clicks
        // the sign in button.
        mConnectionResult = result;
    }

    @Override
    public void onActivityResult(int requestCode, int responseCode, Intent intent) {
        if (requestCode == REQUEST_CODE_RESOLVE_ERR && responseCode == Activity.RESULT_OK) {
            mConnectionResult = null;
            mPlusClient.connect();
        }
    }

    @Override
    public void onDisconnected() {
        Log.d(TAG, "disconnected");
        mSNListener.onLogout(this);
    }

    @Override
    public void onDestroy() {
        if (mPlusClient.isConnected()) {
            mPlusClient.disconnect();
        }
    }

    public String getConfig() {
        // Serializes the whole config on each call; a null config gives the string "null".
        Gson gson = new Gson();
        // convert java object to JSON format,
        String json = gson.toJson(mGPlusConfig);
        return json;
    }

    @Override
    public String getNetworkId() {
        return NETWORK_ID;
    }

    /**
     * The user's nid is taken from the USER_NID entry; both callers here pass that same nid as
     * userId. The callers here never set USER_TOKEN or USER_ALIASES, so those arrive as null. A
     * value of the wrong type under a String key throws ClassCastException.
     */
    public static SocialUser getUser(String userId,
            Map<SocialUserAttribute, Object> attributes) {
        return new GPlusUser(((String) attributes.get(SocialUserAttribute.USER_NID)),
                ((String) attributes.get(SocialUserAttribute.USER_FNAME)),
                ((String) attributes.get(SocialUserAttribute.USER_MNAME)),
                ((String) attributes.get(SocialUserAttribute.USER_LNAME)),
                ((String) attributes.get(SocialUserAttribute.USER_NICK)),
                ((String) attributes.get(SocialUserAttribute.USER_BIRTHDATE)),
                ((String) attributes.get(SocialUserAttribute.USER_GENDER)),
                ((String) attributes.get(SocialUserAttribute.USER_EMAIL)),
                (List) attributes.get(SocialUserAttribute.USER_FRIENDS),
                (List) attributes.get(SocialUserAttribute.USER_TOKEN),
                ((String) attributes.get(SocialUserAttribute.USER_IMAGE_URL)),
                ((List) attributes.get(SocialUserAttribute.USER_ALIASES)));
    }

    @Override
    public List<SocialUser> getUsers(List<String> usersIdsList) {
        return null;
    }

    @Override
    public void onConnected(Bundle connectionHint) {
        Log.v(TAG, "onConnected");
        mConnectionProgressDialog.dismiss();
        // Friends are loaded on the first connection after a login (logout empties the map);
        // later reconnects keep the cached map and call onLogin at once.
        if (mPlusClient.isConnected() && friendsMap.isEmpty()) {
            Log.i(TAG, "Loading people connected");
            loadPeople();
        } else if (mPlusClient.isConnected()) {
            mSNListener.onLogin(this);
        }
    }

    public GPlusConfig getGPlusConfig() {
        return mGPlusConfig;
    }

    public void setGPlusConfig(GPlusConfig mGPlusConfig) {
        this.mGPlusConfig = mGPlusConfig;
    }

    /**
     * Checks keys in a fixed order and throws on the first one missing: a bundle lacking both name
     * and imageUrl reports 'name'. getString also gives null for a key that holds a non-String
     * value.
     */
    private void validateStoryBundle(Bundle bundle) throws StoryArgumentMissingException {
        if (bundle == null) {
            throw new StoryArgumentMissingException("Bundle cannot be null");
        }
        if (bundle.getString("id") == null) {
            throw new StoryArgumentMissingException("Missing Argument 'id'");
        } else if (bundle.getString("name") == null) {
            throw new StoryArgumentMissingException("Missing Argument 'name'");
        } else if (bundle.getString("description") == null) {
            throw new StoryArgumentMissingException("Missing Argument 'description'");
        } else if (bundle.getString("imageUrl") == null) {
            throw new StoryArgumentMissingException("Missing Argument 'imageUrl'");
        } else if (bundle.getString("targetType") == null) {
            throw new StoryArgumentMissingException("Missing Argument 'targetType'");
        } else if (bundle.getString("storyType") == null) {
            throw new StoryArgumentMissingException("Missing Argument 'storyType'");
        }
    }

    @Override
    public void postStory(Bundle bundle) throws StoryArgumentMissingException {
        // Validation comes before the connection check, so missing arguments throw even when
        // nothing would be written.
        validateStoryBundle(bundle);
        String targetId = bundle.getString("id");
        String targetName = bundle.getString("name");
        String targetDescription = bundle.getString("description");
        String targetImageUrl = bundle.getString("imageUrl");
        String targetType = bundle.getString("targetType");
        String storyType = bundle.getString("storyType");
        ItemScope target = new ItemScope.Builder()
                .setId(targetId)
                .setName(targetName)
                .setDescription(targetDescription)
                .setImage(targetImageUrl)
                .setType(targetType)
                .build();
        Moment moment = new Moment.Builder()
                .setType(storyType)
                .setTarget(target)
                .build();

        // When the client is not connected, nothing is written and no error is reported.
        if (mPlusClient.isConnected()) {
            Log.i(TAG, "Writing moments");
            mPlusClient.writeMoment(moment);
        }
    }

    @Override
    public void sendChallenge(Bundle bundle) throws MethodNotSupportedException {
        // Always throws; Google+ has no challenge here.
        throw new MethodNotSupportedException("Send Challenge Method is not supported for Google Plus");
    }

}
