/*
 * Holds one stat's classification path, from domain and kingdom down to form, plus a timestamp
 * string. The constructor requires a non-empty domain, kingdom and date, and accepts the date only
 * if DuckTypeConvertor parses it as a Date. The remaining levels are filled later through chaining
 * setters that return this. No setter validates its value, so setDate can replace the date without
 * the format check.
 */
package com.dalsavia.games.storage;

import com.dalsavia.games.util.ducktype.DuckTypeConvertor;

import java.util.Date;

import org.apache.commons.lang.StringUtils;

public class StatsObject {
	String domain;
	String kingdom;
	String phylum;
	String classification;
	String order;
	String family;
	String tribe;
	String genus;
	String species;
	String variety;
	String form;
	String date;

	/**
	 * The date must be in the format yyyy-MM-dd HH:mm:ss.
	 */
	public StatsObject(String domain, String kingdom, String date)
	throws StorageException
	{
		// Emptiness is checked before the format, so a null or empty date reports "Date
		// empty/null" rather than a format error.
		if (StringUtils.isEmpty(domain))
			throw new StorageException("Domain empty/null");
		if (StringUtils.isEmpty(kingdom))
			throw new StorageException("Kingdom empty/null");
		if (StringUtils.isEmpty(date))
			throw new StorageException("Date empty/null");

		if (!isValidDate(date))
			throw new StorageException(
					"Date is not in required format yyyy-MM-dd HH:mm:ss");

		this.setDomain(domain);
		this.setKingdom(kingdom);
		this.setDate(date);
	}

	/**
	 * A string counts as valid only when DuckTypeConvertor returns a Date for it. Any other
	 * result, including null, fails.
	 */
	private boolean isValidDate(String strDate) {
		Object dt = DuckTypeConvertor.valueOf(strDate);
		if (!(dt instanceof Date))
			return false;
		return true;
	}

	public String getDomain() {
		return domain;
	}

	public StatsObject setDomain(String domain) {
		this.domain = domain;
		return this;
	}

	public String getKingdom() {
		return kingdom;
	}

	public StatsObject setKingdom(String kingdom) {
		this.kingdom = kingdom;
		return this;
	}

	public String getPhylum() {
		return phylum;
	}

	public StatsObject setPhylum(String phylum) {
		this.phylum = phylum;
		return this;
	}

	public String getClassification() {
		return classification;
	}

	public StatsObject setClassification(String classification) {
		this.classification = classification;
		return this;
	}

	public String getOrder() {
		return order;
	}

	public StatsObject setOrder(String order) {
		this.order = order;
		return this;
	}

	public String getFamily() {
		return family;
	}

	public StatsObject setFamily(String family) {
		this.family = family;
		return this;
	}

	public String getTribe() {
		return tribe;
	}

	public StatsObject setTribe(String tribe) {
		this.tribe = tribe;
		return this;
	}

	public String getGenus() {
		return genus;
	}

	public StatsObject setGenus(String genus) {
		this.genus = genus;
		return this;
	}

	public String getSpecies() {
		return species;
	}

	public StatsObject setSpecies(String species) {
		this.species = species;
		return this;
	}

	public String getVariety() {
		return variety;
	}

	public StatsObject setVariety(String variety) {
		this.variety = variety;
		return this;
	}

	public String getForm() {
		return form;
	}

	public StatsObject setForm(String form) {
		this.form = form;
		return this;
	}

	public String getDate() {
		return date;
	}

	public StatsObject setDate(String date) {
		this.date = date;
		return this;
	}
}
