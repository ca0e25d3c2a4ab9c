package com.dalsavia.games.storage;

import android.content.Context;
import android.content.res.Resources;

import com.dalsavia.games.social.SocialNetworkID;
import com.dalsavia.games.social.exceptions.IncompleteConfigException;
import com.dalsavia.games.social.util.ConfigReader;

import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Base for key-value stores whose keys share one prefix. Each operation throws StorageException
 * until a subclass overrides it.
 */
public abstract class BaseStorage implements IBaseStorage {

	/**
	 * The prefix limit applies to the part before ";R", and the field limit to the part after it.
	 */
	private static final int MAX_KEY_PREFIX = 64;
	private static final int MAX_KEY_FIELD = 32;
	/**
	 * Maximum value length, counted in Java characters.
	 */
	private static final int MAX_VALUE_FIELD = 2048;
	private static final String REPLICA_SEPARATOR = ";R";
	private Context ctx = null;
	private DBController controller = null;
	private String storageKeyPrefix = null;
	protected String mBasePath = null;
	protected String mGameId = null;
	protected String mBSBId = null;

	/**
	 * Reads the storage configuration and sets up the database controller.
	 * 
	 * @param prefix
	 *            Prefix that every valid key of this storage must start with
	 * @throws IncompleteConfigException
	 *             if the storage base path or game id is not configured
	 * 
	 */
	public BaseStorage(Context context, String prefix)
			throws IncompleteConfigException {
		// Both settings must be present, or construction fails before the controller is touched.
		this.mBasePath = ConfigReader.getString(context, "BGS_storage_base_path");
		this.mGameId = ConfigReader.getString(context, "BGS_game_id");

		// ensure all required parameters are set
		if (StringUtils.isBlank(mBasePath) || StringUtils.isBlank(mGameId)) {
			throw new IncompleteConfigException(
					"game_id or storage_base_path not initizaled in configuration file");
		}

		this.storageKeyPrefix = prefix;
		setContext(context);
		// The context has to be set before any later calls through getResourceIdByName.
		this.controller = DBController.getInstance(context);
		// This reads the nid stored for the BSB network from the database, before sync is set up.
		this.mBSBId = getDBController().getNid(SocialNetworkID.SNID_BSB.getName());

		// Called from the constructor, so an override in a subclass runs before that subclass's
		// own fields are set.
		syncSetup();
	}

	/**
	 * Validates a particular key for valid key prefix and replica field sizes,
	 * and checks that it starts with the storage key prefix.
	 * 
	 * @param key
	 *            Key to validate
	 * @return <code>True</code> if the key is valid <code>False</code> if key
	 *         is invalid
	 */
	protected boolean isValidKey(String key) {
		if (key == null) {
			return false;
		}

		String keyPrefix = null, keyField = null;
		// split takes a regex, but ";R" has no special characters and so matches literally.
		// Trailing empty parts are dropped, so "x;R" yields one part.
		String[] keyValues = key.split(REPLICA_SEPARATOR);
		if (keyValues.length == 1) {
			keyPrefix = keyValues[0];
		} else if (keyValues.length == 2) {
			keyPrefix = keyValues[0];
			keyField = keyValues[1];
		} else {
			// More than one ";R" separator makes the key invalid.
			return false;
		}
		if (keyPrefix.length() > MAX_KEY_PREFIX)
			return false;
		if (keyField != null && keyField.length() > MAX_KEY_FIELD)
			return false;

		if (StringUtils.isEmpty(storageKeyPrefix) || StringUtils.isEmpty(key))
			return false;
		// The prefix check runs only after the length checks, so an overlong key is rejected
		// whatever its prefix.
		if (!key.startsWith(storageKeyPrefix))
			return false;

		return true;
	}

	/**
	 * Returns the resourceId of the client config variables
	 * 
	 * @param pkgName
	 *            - The package name of the given resource
	 * @param className
	 *            - The class name of the resource
	 * @param name
	 *            - The resource parameter name to fetch.
	 * @return The resourceId for the given resource name
	 */
	public int getResourceIdByName(String pkgName, String className, String name) {
		Resources r = ctx.getResources();
		int resId = r.getIdentifier(name, className, pkgName);
		return resId;

	}

	/**
	 * Validates the value parameter to set s as a value in key-value pair
	 * 
	 * @param value
	 *            value to validate
	 * @return True - if value is valid;False- Otherwise
	 */
	protected boolean isValidValue(String value) {
		// A null value throws NullPointerException here instead of returning false.
		if (value.length() > MAX_VALUE_FIELD)
			return false;
		return true;
	}

	@Override
	public boolean set(String key, String value, boolean is_encrypted)
			throws StorageException, StorageSpaceException {

		throw new StorageException("Method not implemented");
	}

	@Override
	public boolean set(String key, String value) throws StorageException,
			StorageSpaceException {

		// The unencrypted form delegates to the three-argument form, so a subclass only needs to
		// override that one.
		return set(key, value, false);
	}

	@Override
	public boolean mset(Map<String, String> keyValue, boolean is_encrypted)
			throws StorageException {

		throw new StorageException("Method not implemented");
	}

	@Override
	public boolean mset(Map<String, String> keyValue) throws StorageException {

		return mset(keyValue, false);
	}

	@Override
	public boolean set(Object object, boolean is_encrypted)
			throws StorageException, StorageSpaceException {

		throw new StorageException("Method not implemented");
	}

	@Override
	public boolean set(Object object) throws StorageException,
			StorageSpaceException {

		return set(object, false);
	}

	@Override
	public void delete(String key) throws StorageException {

		throw new StorageException("Method not implemented");
	}

	@Override
	public void mdelete(List<String> keys) throws StorageException {

		throw new StorageException("Method not implemented");
	}

	@Override
	public String get(String key, String default_value) throws StorageException {

		throw new StorageException("Method not implemented");
	}

	@Override
	public Map<String, String> mget(List<String> keys) throws StorageException {

		throw new StorageException("Method not implemented");
	}

	@Override
	public Map<String, String> mget(Map<String, String> defaultValues)
			throws StorageException {

		throw new StorageException("Method not implemented");
	}

	public Context getContext() {
		return ctx;
	}

	public void setContext(Context ctx) {
		this.ctx = ctx;
	}

	public DBController getDBController() {
		return controller;
	}

	public void setDBController(DBController controller) {
		this.controller = controller;
	}

	public void syncSetup() {
		getDBController().syncSetup(mBasePath);
	}
}
