/*
 * Posts one statistics record to the "stats" store's add endpoint. The record is eleven
 * classification levels, from domain down to form, plus a date, all sent as named parameters, and
 * the reply is read as a StoreResultModel.
 */
package com.dalsavia.games.client;

import com.dalsavia.games.client.model.StoreResultModel;
import com.wordnik.swagger.ApiException;

/**
 * The backend's statistics: adds one count under its classification levels and date.
 */
public class StatsApi extends BaseApi {

	public StatsApi() {
		super("stats");
	}

	/**
	 * All levels and the date are strings passed exactly as given; the method neither checks nor
	 * fills in empty levels.
	 */
	public StoreResultModel add(String domain, String kingdom, String phylum, String classification, String order,
			String family, String tribe, String genus, String species, String variety, String form, String date)
			throws ApiException {
		return (StoreResultModel) post("add", params("domain", domain, "kingdom", kingdom, "phylum", phylum,
				"classification", classification, "order", order, "family", family, "tribe", tribe, "genus", genus,
				"species", species, "variety", variety, "form", form, "date", date), StoreResultModel.class);
	}
}
