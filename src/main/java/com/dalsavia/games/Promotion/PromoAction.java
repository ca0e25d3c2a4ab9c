package com.dalsavia.games.Promotion;

import com.google.gson.annotations.SerializedName;

import java.util.List;

/**
 * One promo action of the server config, read and written with Gson. count and redeemed are not
 * sent by the server; they are filled for this user when the actions are validated.
 */
public class PromoAction {

	@SerializedName("aid")
	String aid;
	@SerializedName("info")
	String info;
	@SerializedName("data")
	String data;
	@SerializedName("start_date")
	String start_date;
	@SerializedName("end_date")
	String end_date;
	@SerializedName("geo")
	List<String> geo;
	@SerializedName("count")
	Integer count;
	@SerializedName("redeemed")
	Boolean redeemed;

	public String getAid() {
		return aid;
	}

	public String getInfo() {
		return info;
	}

	public String getData() {
		return data;
	}

	public String getStart_date() {
		return start_date;
	}

	public String getEnd_date() {
		return end_date;
	}

	public List<String> getGeo() {
		return geo;
	}

	public Integer getCount() {
		return count;
	}

	public void setCount(Integer count) {
		this.count = count;
	}

	public Boolean getRedeemed() {
		return redeemed;
	}

	public void setRedeemed(Boolean redeemed) {
		this.redeemed = redeemed;
	}

	@Override
	public String toString() {
		return aid + ":" + info + ":" + count + ":" + redeemed;
	}
}
