/*
 * Builds SQL text for the local key/value tables. getQuery picks a template by QueryType and fills
 * in the table name and, when one is given, a second argument through String.format. Templates
 * with "?" leave the key to be bound as a parameter later. Templates with "in (%s)" take a
 * caller-built list in place of the key. The CREATE and DROP constants define and remove the five
 * tables. Instances also carry a table and a key through chaining setters.
 */
package com.dalsavia.games.storage;

public class Query {

	public enum QueryType {
		DELETE, GET_ALL, GET_KEY,  MULTI_DELETE, GET_DIRTY_ALL,DIRTY_UPDATE,DIRTY_UPDATE_KEYS, GET_MULTI_KEY,
		GET_NID, GET_FRIENDS_KEYS, GET_FRIENDS_VALUES 
	}

	private volatile DataTable table;
	private volatile String key;
	

	private final static String GET_KEY_QUERY = "SELECT  * FROM %s where key=?";
	private final static String GET_ALL_QUERY = "SELECT  * FROM %s";
	private final static String GET_DIRTY_QUERY = "SELECT  * FROM %s where is_dirty = 1";
	private final static String DELETE_KEY_QUERY = "DELETE FROM %s where key=?";
	private final static String DELETE_MULTI_KEY = "DELETE FROM %s where key in (%s)";
	private final static String UPDATE_DIRTY_QUERY = "UPDATE %s SET is_dirty = 0  where key = ?";
	private final static String UPDATE_KEYS_DIRTY_QUERY = "UPDATE %s SET is_dirty = 0  where key in (%s)";
	private final static String GET_MULTI_KEY = "SELECT * FROM %s where key in (%s)";
	/**
	 * In String.format, "%%" becomes a literal '%', so LIKE matches keys made of 'U_', the bound
	 * value and '|', and ending in '.nid'.
	 */
	private final static String GET_NID_QUERY = "SELECT value FROM %s WHERE key LIKE 'U_' || ? || '|%%.nid' ";
	/**
	 * Matches every key that starts with the bound value followed by '|'.
	 */
	private final static String GET_FRIENDS_KEYS_QUERY = "SELECT key FROM %s WHERE key LIKE ? || '|%%' ";
	private final static String GET_FRIENDS_VALUES_QUERY = "SELECT value FROM %s WHERE key in (%s)";
	
	/**
	 * ON CONFLICT REPLACE makes an insert of an existing key replace the row rather than fail.
	 */
	public final static String CREATE_USER_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ DataTable.USER
			+ " ( key TEXT PRIMARY KEY, value TEXT, created_on TEXT, is_dirty NUMERIC, is_encrypt NUMERIC, UNIQUE (key) ON CONFLICT REPLACE)";

	public final static String CREATE_USER_GAME_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ DataTable.USER_GAME
			+ " ( key TEXT PRIMARY KEY, value TEXT, created_on TEXT, is_dirty NUMERIC, is_encrypt NUMERIC, UNIQUE (key) ON CONFLICT REPLACE)";

	public final static String CREATE_GAME_COMMON_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ DataTable.GAME_COMMON
			+ " ( key TEXT PRIMARY KEY, value TEXT, created_on TEXT, is_dirty NUMERIC, is_encrypt NUMERIC, UNIQUE (key) ON CONFLICT REPLACE)";

	/**
	 * Unlike the other tables, this one has a tag column and no ON CONFLICT REPLACE clause, so a
	 * duplicate key hits SQLite's default conflict handling.
	 */
	public final static String CREATE_STATS_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ DataTable.STATS
			+ " ( key TEXT PRIMARY KEY, value TEXT, created_on TEXT, is_dirty NUMERIC, tag TEXT, is_encrypt NUMERIC)";

	public final static String CREATE_FRIENDS_TABLE = "CREATE TABLE IF NOT EXISTS "
			+ DataTable.FRIENDS
			+ " ( key TEXT PRIMARY KEY, value TEXT, is_dirty NUMERIC, is_encrypt NUMERIC, UNIQUE(key) ON CONFLICT REPLACE)";
	
	public final static String DROP_GAME_COMMON_TABLE = "DROP TABLE IF EXISTS "
			+ DataTable.GAME_COMMON;

	public final static String DROP_USER_TABLE = "DROP TABLE IF EXISTS "
			+ DataTable.USER;

	public final static String DROP_USER_GAME_TABLE = "DROP TABLE IF EXISTS "
			+ DataTable.USER_GAME;

	public final static String DROP_STATS_TABLE = "DROP TABLE IF EXISTS "
			+ DataTable.STATS;

	public final static String DROP_FRIENDS_TABLE = "DROP TABLE IF EXISTS "
			+ DataTable.FRIENDS;
	
	/**
	 * For single-%s templates such as GET_KEY, a non-null key is passed as an extra format
	 * argument and ignored by String.format. For example, GET_KEY on USER_GAME gives "SELECT  *
	 * FROM " plus the table name plus " where key=?".
	 */
	public static String getQuery(QueryType qType, DataTable table, String key) {
		String result_query = null;

		switch (qType) {
		case DELETE:
			result_query = formatQuery(DELETE_KEY_QUERY, table.toString(), key);
			break;
		case GET_ALL:
			result_query = formatQuery(GET_ALL_QUERY, table.toString(), null);
			break;
		case GET_KEY:
			result_query = formatQuery(GET_KEY_QUERY, table.toString(), key);
			break;
	
		case MULTI_DELETE:
			result_query = formatQuery(DELETE_MULTI_KEY, table.toString(), key);
			break;
		case GET_DIRTY_ALL:
			result_query = formatQuery(GET_DIRTY_QUERY, table.toString(), key);
			break;
		case DIRTY_UPDATE:
			result_query = formatQuery(UPDATE_DIRTY_QUERY, table.toString(), key);
		break;
		case DIRTY_UPDATE_KEYS:
			result_query = formatQuery(UPDATE_KEYS_DIRTY_QUERY, table.toString(), key);
		break;
		case GET_MULTI_KEY:
			result_query = formatQuery(GET_MULTI_KEY, table.toString(), key);
		break;
		
		case GET_NID:
			result_query = formatQuery(GET_NID_QUERY, table.toString(), key);
		break;
		
		case GET_FRIENDS_KEYS:
			result_query= formatQuery(GET_FRIENDS_KEYS_QUERY, table.toString(), key);
			break;
		case GET_FRIENDS_VALUES:
			result_query= formatQuery(GET_FRIENDS_VALUES_QUERY, table.toString(), key);
			break;
		}

		return result_query;
	}

	/**
	 * When key is null, only the table is passed. A template with two %s, such as MULTI_DELETE,
	 * would then throw MissingFormatArgumentException.
	 */
	private static String formatQuery(String query, String table,String key) {
		String result;
		if(key!=null)
			result=String.format(query, table,key);
		else
			result=String.format(query, table);
			
		return result;
		
	}

	public DataTable getTable() {
		return table;
	}

	public Query setTable(DataTable table) {
		this.table = table;
		return this;
	}

	public String getKey() {
		return key;
	}

	public Query setKey(String key) {
		this.key = key;
		return this;
	}

}
