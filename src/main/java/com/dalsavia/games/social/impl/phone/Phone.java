/*
 * Authenticates a player by phone number through a one-time-password dialog, stores the derived
 * user in UserStorage and reports the outcome through the SocialNetworkListener. login() first
 * looks for a saved nid under NETWORK_ID and reports onLogin at once if one exists. Otherwise it
 * needs an Activity context to show EnterOTPDialog, which calls back onOTPEnter. On success,
 * onOTPEnter keeps the verified number, derives and saves the user, passes the OTP details to
 * PromoSingleton and only then calls onLogin. getCurrentUser requires that saved login and caches
 * the user in mCurrentUser, while getContacts separately reads the device address book into a JSON
 * map keyed by contact id.
 */
package com.dalsavia.games.social.impl.phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.util.Log;

import com.dalsavia.games.Promotion.PromoSingleton;
import com.dalsavia.games.otp_ttr.EnterOTPDialog;
import com.dalsavia.games.social.SocialNetwork;
import com.dalsavia.games.social.SocialNetworkID;
import com.dalsavia.games.social.SocialNetworkListener;
import com.dalsavia.games.social.SocialUser;
import com.dalsavia.games.social.SocialUserAttribute;
import com.dalsavia.games.social.exceptions.IllegalLoginStateException;
import com.dalsavia.games.social.exceptions.IncompleteConfigException;
import com.dalsavia.games.social.exceptions.MethodNotSupportedException;
import com.dalsavia.games.social.util.Logger;
import com.dalsavia.games.social.util.UserKey;
import com.dalsavia.games.storage.StorageException;
import com.dalsavia.games.storage.StorageSpaceException;
import com.dalsavia.games.storage.UserStorage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.json.JSONObject;

/**
 * Implementation of Phone Module for contact number based authentication
 * 
 */
public class Phone implements SocialNetwork, EnterOTPDialog.OnOTPEnterListener {
	/**
	 * Both constants hold the phone network's name; NETWORK_ID is also the key under which
	 * UserStorage keeps the logged-in nid.
	 */
	private static final String TAG = SocialNetworkID.SNID_PHONE.getName();
	private static final String NETWORK_ID = SocialNetworkID.SNID_PHONE.getName();
	/**
	 * Prefills the OTP dialog when set before login(); onOTPEnter replaces it with the verified
	 * number, and the user's nid is derived from it.
	 */
	private String mContactNumber;
	private SocialNetworkListener mSocialNetworkListener = null;
	/**
	 * Cache filled by getCurrentUser or saveCurrentUser so that storage is read at most once per
	 * instance.
	 */
	private SocialUser mCurrentUser = null;
	private UserStorage mLocalUserStorage = null;
	private Context mContext;

	// JSONObject format to hold phone book contact details
	private JSONObject mContacts;

	/**
	 * Phone constructor to initialise instance variables
	 * @param context			: Context to be used for initialisation
	 * @param networkListener	: SocialNetworkListener for callback
	 * @throws IncompleteConfigException
	 */
	public Phone(Context context, SocialNetworkListener networkListener) throws IncompleteConfigException {
		mContext = context;
		mSocialNetworkListener = networkListener;
		mContacts = new JSONObject();
		mLocalUserStorage = new UserStorage(context);
	}

	/**
	 * Must be called before login() to take effect; a blank value makes login() open the dialog
	 * without a prefilled number.
	 */
	public void setContactNumber(String contact){
		this.mContactNumber = contact;
	}
	
	/**
	 * Returns a new, empty list on each call.
	 */
	private List<String> getFriends() {
		List<String> friendsNumber = new ArrayList<String>();
		return friendsNumber;
	}

	/**
	 * Returns full phone book with contact Name, Number, Email 
	 * It is in JSONObject format as String, ID
	 * Name: display_name
	 * Phone List: phone_numbers
	 * Email List: emails 
	 */
	@SuppressWarnings("unchecked")
	private JSONObject getContacts() {
		// Each contact row becomes a JSON record holding its display name, a "phone_numbers" list
		// and an "emails" list, stored in mContacts under the contact's _ID. Records build up in
		// the field across calls, and a later call overwrites entries that share an id.
		try {
			Cursor phones = mContext.getContentResolver().query(
					ContactsContract.Contacts.CONTENT_URI, null, null, null,
					null);
			while (phones.moveToNext()) {
				// Fetch name and ID, create JSONObject for individual record
				JSONObject innerJson = new JSONObject();
				String contactId = phones.getString(phones
						.getColumnIndex(ContactsContract.Contacts._ID));
				String contactName = phones
						.getString(phones
								.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
				innerJson.put(ContactsContract.Contacts.DISPLAY_NAME,
						contactName);
				// Check if there are phone numbers and fetch
				String hasPhone = phones.getString(phones
						.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER));
				// HAS_PHONE_NUMBER is read as a string and parsed, so the numbers query runs only
				// for 1 or more, and a non-numeric value ends in the catch block. The "emails"
				// key, by contrast, is always written, even as an empty list.
				if (Integer.parseInt(hasPhone) >= 1) {
					// The selection matches phone rows by owner, e.g. contact id 42 gives
					// CONTACT_ID = 42, so only that contact's numbers are collected.
					Cursor phoneNumbers = mContext
							.getContentResolver()
							.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
									null,
									ContactsContract.CommonDataKinds.Phone.CONTACT_ID
											+ " = " + contactId, null, null);
					ArrayList<String> numbers = new ArrayList<String>();
					while (phoneNumbers.moveToNext()) {
						String phoneNumber = phoneNumbers
								.getString(phoneNumbers
										.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
						numbers.add(phoneNumber);
					}
					innerJson.put("phone_numbers",
							numbers);
					phoneNumbers.close();
				}
				// Check if there are email and fetch
				Cursor emailList = mContext
						.getContentResolver()
						.query(ContactsContract.CommonDataKinds.Email.CONTENT_URI,
								null,
								ContactsContract.CommonDataKinds.Email.CONTACT_ID
										+ " = " + contactId, null, null);
				ArrayList<String> emails = new ArrayList<String>();
				while (emailList.moveToNext()) {
					String emailID = emailList.getString(emailList
							.getColumnIndex(ContactsContract.CommonDataKinds.Email.DATA));
					emails.add(emailID);
				}
				innerJson.put("emails",
						emails);
				emailList.close();
				// put inner JSONObject in outer JSON object
				mContacts.put(contactId, innerJson);
			}
			phones.close();
		} catch (Exception e) {
			// On any failure the whole map is replaced by null, so the caller gets null rather
			// than a partial phone book.
			mContacts = null;
			Log.v(TAG, "Exception in accessing phone book : "+e.getMessage());
		}
		if (mContacts != null) {
			Log.v(TAG, mContacts.toString());
		}
		return mContacts;
	}

	/**
	 * Method to create and return PhoneUser object from given nid and userattributes
	 * @param nid				: id of user
	 * @param userAttributes	: attributes of user
	 */
	public static SocialUser getUser(String nid,
			Map<SocialUserAttribute, Object> userAttributes) {
		// Every field comes from userAttributes, including the nid read from USER_NID. Missing
		// keys give null fields, and a value of the wrong type throws ClassCastException here.
		return new PhoneUser(
				(String) userAttributes.get(SocialUserAttribute.USER_NID),
				(String) userAttributes.get(SocialUserAttribute.USER_FNAME),
				(String) userAttributes.get(SocialUserAttribute.USER_MNAME),
				(String) userAttributes.get(SocialUserAttribute.USER_LNAME),
				(String) userAttributes.get(SocialUserAttribute.USER_NICK),
				(String) userAttributes.get(SocialUserAttribute.USER_BIRTHDATE),
				(String) userAttributes.get(SocialUserAttribute.USER_GENDER),
				(String) userAttributes.get(SocialUserAttribute.USER_EMAIL),
				(List<String>) userAttributes
						.get(SocialUserAttribute.USER_FRIENDS),
				(List<String>) userAttributes
						.get(SocialUserAttribute.USER_TOKEN),
				(String) userAttributes.get(SocialUserAttribute.USER_IMAGE_URL),
				(List<String>) userAttributes.get(SocialUserAttribute.USER_ALIASES));
	}

	/**
	 * Logged in means storage holds a non-blank nid for NETWORK_ID; with no storage the answer is
	 * always false.
	 */
	private boolean isLoggedIn(){
		boolean isLoggedIn = false;
		String nid = null;
	
		if(mLocalUserStorage != null){
			nid = mLocalUserStorage.getNid(NETWORK_ID);
			if( !(StringUtils.isBlank(nid)) ) isLoggedIn = true;
		}
		return isLoggedIn;
	}

	@Override
	public boolean login() {
			// A saved login is reported through onLogin synchronously, and no dialog is shown.
			if( isLoggedIn() ){
				mSocialNetworkListener.onLogin(this);			
				return true;
			}		
			
			// A context that is not an Activity (or none) cannot show the dialog and is reported
			// as an error.
			Activity activity = mContext instanceof Activity ? (Activity) mContext : null;
			if (activity == null) {
				mSocialNetworkListener
						.onError(
								this,
								new IllegalLoginStateException(
										"The context doesnot have any activity associated with it"));
				return false;
			}
			EnterOTPDialog enterOTPDialog;
			// A blank number opens the dialog without a number; otherwise the stored number is
			// passed to the prefilling constructor.
			if(StringUtils.isBlank(mContactNumber)){
				enterOTPDialog = new EnterOTPDialog(activity, this);	
			}
			else{
				enterOTPDialog = new EnterOTPDialog(mContactNumber, activity, this, false);					
			}
			
			// show() does not wait for the user, so true here means the dialog was shown; the real
			// result arrives later through onOTPEnter.
			enterOTPDialog.show();
			
			return true;
		}

	@Override
	public boolean logout() {
		// Returns false and clears nothing, so the stored nid stays and isLoggedIn keeps returning
		// true.
		return false;
	}

	@Override
	public SocialUser getCurrentUser() throws IllegalLoginStateException {
		
		// Callers must complete login first; without a stored nid this throws instead of returning
		// null.
		if( isLoggedIn() == false ){
			throw new IllegalLoginStateException("Login is not complete");
		}		
		
		if( mCurrentUser != null ){
			return mCurrentUser;
		}
		
		if(mLocalUserStorage != null ){
			String nid = mLocalUserStorage.getNid(NETWORK_ID);
			
			//		get from local storage
			if(nid != null){
				Logger.logi(TAG, "Returning Current User from local storage");
				// The stored user is cached, so later calls return the same object without another
				// storage read.
				mCurrentUser = mLocalUserStorage.get(nid);
				return mCurrentUser;
			}
		 }

		//derive the nid from the contact number
		String nid = UserKey.getUserNidFromUserId(mContactNumber, SocialNetworkID.SNID_PHONE.toString() );
		PhoneUser phUser = new PhoneUser(nid, null, null, null, null, null, null, null, null, null, null, null );
		
		mCurrentUser = phUser;
		return mCurrentUser;
	}

	/**
	 * Derives the nid with the same UserKey call that getCurrentUser uses, then caches the user
	 * and writes it to storage. The cache is updated before the write, and storage failures
	 * propagate to onOTPEnter.
	 */
	private void saveCurrentUser() throws StorageException, StorageSpaceException{
		//derive the nid from the contact number
		String nid = UserKey.getUserNidFromUserId(mContactNumber, SocialNetworkID.SNID_PHONE.toString() );
		PhoneUser phUser = new PhoneUser(nid, null, null, null, null, null, null, null, null, null, null, null );

		//update 
		mCurrentUser = phUser;
				
		// save current user
		mLocalUserStorage.set(phUser);
	}

	
	
	@Override
	public String getNetworkId() {
		return NETWORK_ID;
	}
	
	

	/**
	 * Unsupported method
	 * */
	@Override
	public List<SocialUser> getUsers(List<String> ids) {
		return null;
	}

	/**
	 * Unsupported method
	 * */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * Unsupported method
	 * */
	@Override
	public void onDestroy() {
	}

	/**
	 * Unsupported method
	 * */
	@Override
	public void postStory(Bundle storyBundle) throws MethodNotSupportedException {
		throw new MethodNotSupportedException("post story method is not supported");
	}

	/**
	 * Unsupported method
	 * */
	@Override
	public void sendChallenge(Bundle challengeBundle) throws MethodNotSupportedException {
		throw new MethodNotSupportedException("send challenge method is not supported");
	}

	/**
	 * Callback from EnterOTPDialog; only isSuccess decides between the login and error paths.
	 */
	@Override
	public void onOTPEnter(boolean isSuccess, String msisdnString,
			String operator, String circle, boolean isPrepaid) {
		Logger.logi(TAG, "onOTPEnter: "+isSuccess+"  " + msisdnString +"  "+ operator + "  " +circle + "  "+isPrepaid  );
		if (isSuccess == true) {

			// Must be assigned before saveCurrentUser, because that method derives the nid from
			// mContactNumber.
			mContactNumber = msisdnString;
			// PromoSingleton is told only after the save succeeds; either storage exception goes
			// to onError and returns early, so onLogin is skipped.
			try {
				saveCurrentUser();
				
//				send the msisdn, operator, circle and prepay info to PromoSingleton
				PromoSingleton.setOTPInfo(mContext, msisdnString, operator, circle, isPrepaid);
				
			} catch (StorageException e) {
				e.printStackTrace();
				mSocialNetworkListener.onError(this, e);
				return;
			} catch (StorageSpaceException e) {
				e.printStackTrace();
				mSocialNetworkListener.onError(this, e);
				return;
			}				
			mSocialNetworkListener.onLogin(this);

		} else {
			// A failed verification is reported as an IllegalLoginStateException that carries the
			// number entered, and nothing is stored.
			mSocialNetworkListener.onError(this, 
					new IllegalLoginStateException("There is problem in verifying msisdn: " + msisdnString));
		}
		
	}
}
