/*
 * Stand-in for the native core's key-value collection: the keys and values of one logged event.
 */
package com.prisatro.corefacade.logger;

import java.util.LinkedHashMap;
import java.util.Map;

public class KeyValueCollection {

	private final Map<String, String> m_values = new LinkedHashMap<String, String>();

	public static KeyValueCollection create() {
		return new KeyValueCollection();
	}

	public static void destroy(KeyValueCollection kv) {
		kv.m_values.clear();
	}

	public void add(String key, String value) {
		m_values.put(key, value);
	}

	@Override
	public String toString() {
		return m_values.toString();
	}
}
