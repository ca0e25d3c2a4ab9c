/*
 * Stores a game stat as one JSON row in the STATS table, using the database controller inherited
 * from BaseStorage. set checks that it was given a StatsObject and that the database has space. It
 * then unpacks the object's twelve string fields and passes them to add. add serializes them and
 * asks getStatKey for a row key before inserting. Rows written here are later read back and
 * uploaded by SyncService.syncStatsStorage.
 */
package com.dalsavia.games.storage;

import android.content.Context;

import com.dalsavia.games.social.exceptions.IncompleteConfigException;
import com.dalsavia.games.util.ducktype.DuckTypeConvertor;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.sql.Timestamp;
import java.util.Date;
import java.util.HashMap;
import java.util.Random;

import org.apache.commons.lang.StringUtils;

/**
 * This is a StorageEntity that deals with specific issues related to the Stats
 * SQLITE storage.
 *
 */
public class StatsStorage extends BaseStorage {
	private static final String KEY_PREFIX = "S_";

	/**
	 * 
	 * @param ctx
	 *            Application context
	 */
	public StatsStorage(Context ctx) throws IncompleteConfigException {
		super(ctx, KEY_PREFIX);

	}

	/**
	 * The JSON field names must stay equal to the names SyncService.syncStatsStorage reads back
	 * with map_stats.get, or those fields upload as null. Returns whatever insertKey reports.
	 */
	private boolean add(String domain, String kingdom, String phylum,
			String classification, String order, String family, String tribe,
			String genus, String species, String variety, String form, String date, boolean is_encrypted)
			throws StorageException {

		ObjectMapper objectMapper = new ObjectMapper();
		String jsonobj_stats = null;

		HashMap<String, String> mapObject = new HashMap<String, String>();
		mapObject.put("domain", domain);
		mapObject.put("kingdom", kingdom);
		mapObject.put("phylum", phylum);
		mapObject.put("classification", classification);
		mapObject.put("order", order);
		mapObject.put("family", family);
		mapObject.put("tribe", tribe);
		mapObject.put("genus", genus);
		mapObject.put("species", species);
		mapObject.put("variety", variety);
		mapObject.put("form", form);
		mapObject.put("date", date);

		try {

			jsonobj_stats = objectMapper.writeValueAsString(mapObject);

		} catch (Exception e) {
			e.printStackTrace();
			// Any serialization failure becomes a StorageException that carries only the original
			// message.
			throw new StorageException(e.getMessage());
		}

		// When the date cannot be parsed, getStatKey returns null, and that null key is passed on
		// to insertKey unchanged.
		String key = getStatKey(domain, phylum, date);

		return getDBController().insertKey(key, jsonobj_stats,
				DataTable.STATS, is_encrypted);
	}

	/**
	 * Builds domain|phylum|millis|random; for example domain "d", phylum "p", a date of 1000 ms
	 * and a random 42 give "d|p|1000|42". The random suffix lets stats with the same domain,
	 * phylum and date get separate keys. A null domain or phylum is written as the text "null".
	 */
	private String getStatKey(String domain, String phylum, String date)
			throws StorageException {
		Random randomGenerator = new Random();
		// Any non-null result that is not a Date makes this cast throw ClassCastException.
		Date d = (Date) DuckTypeConvertor.valueOf(date);
		if (d == null)//Invalid date passed in.
			return null;
		Timestamp ts = new Timestamp(d.getTime());
		// The date is checked first, so an unparseable date returns null even when both parts are
		// empty. A key is refused only when both domain and phylum are null or empty.
		if (StringUtils.isEmpty(phylum) && StringUtils.isEmpty(domain)) {
			throw new StorageException("Key not valid");
		}

		String key = new StringBuilder(String.valueOf(domain)).append("|").append(phylum)
				.append("|").append((ts.getTime())).append("|")
				.append(randomGenerator.nextInt()).toString();

		return key;
	}

	@Override
	public boolean set(Object object, boolean is_encrypted) throws StorageException,
			StorageSpaceException {
		if (!(object instanceof StatsObject)) {
			throw new StorageException("Illegal StatsObject.");
		}
		StatsObject statsObject = (StatsObject) object;
		// The space check runs before any serialization, so a full database stores nothing and
		// throws StorageSpaceException.
		if (!getDBController().isSpaceAvailable()) {
			throw new StorageSpaceException("Space Not Available");
		}
		String domain = statsObject.getDomain();
		String kingdom = statsObject.getKingdom();
		String phylum = statsObject.getPhylum();
		String classification = statsObject.getClassification();
		String order = statsObject.getOrder();
		String family = statsObject.getFamily();
		String tribe = statsObject.getTribe();
		String genus = statsObject.getGenus();
		String species = statsObject.getSpecies();
		String variety = statsObject.getVariety();
		String form = statsObject.getForm();
		String date = statsObject.getDate();
		return add(domain, kingdom, phylum, classification, order, family,
				tribe, genus, species, variety, form, date, is_encrypted);
	}

	@Override
	public boolean set(Object object) throws StorageException,
			StorageSpaceException {
		// Stats are stored unencrypted unless the two-argument form is called.
		return set(object, false);
	}


}
