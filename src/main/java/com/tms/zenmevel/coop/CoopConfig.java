/*
 * Holds the campaign config as one shared instance, which Gson fills from JSON by field name and
 * writes back out for the cache file. CoopConfigBuilder swaps the public instance field directly.
 * isPresent marks whether a config was loaded, and CoopBridge checks it before any server call.
 */
package com.tms.zenmevel.coop;

import java.util.List;

public class CoopConfig {
	/**
	 * Public so that CoopConfigBuilder can put a freshly parsed config in place of the current
	 * one.
	 */
	public static CoopConfig instance;
	/**
	 * Id forms the last part of the server key that CoopBridge.getKey builds.
	 */
	private String Id;
	private String TaskType;
	private String TaskQuantity;
	private String subKey = "";
	private String TaskUserQuantity;
	/**
	 * Dates are text in dd-MM-yyyy form, the pattern CoopBridge parses them with; a value that
	 * won't parse makes isCoopPresent false.
	 */
	private String StartDate;
	private String EndDate;
	private List<Tires> Tires;
	/**
	 * CoopConfigBuilder.coopDownloader fetches these two URLs into the plist and image files.
	 */
	private String PlistUrl;
	private String SpriteUrl;
	private String CoopText;
	private Popup IntroPopup;
	private Popup DefeatPopup;
	private Popup VictoryPopup;
	private Popup RegularPopup;
	/**
	 * Gson also writes this into the cache file; buildCoopCofigFromString sets it again after each
	 * parse.
	 */
	private boolean isPresent = false;
	public Popup getRegularPopup() {
		return RegularPopup;
	}

	public void setRegularPopup(Popup regularPopup) {
		RegularPopup = regularPopup;
	}

	public Popup getVictoryPopup() {
		return VictoryPopup;
	}

	public void setVictoryPopup(Popup victoryPopup) {
		VictoryPopup = victoryPopup;
	}

	public Popup getDefeatPopup() {
		return DefeatPopup;
	}

	public void setDefeatPopup(Popup defeatPopup) {
		DefeatPopup = defeatPopup;
	}

	public Popup getIntroPopup() {
		return IntroPopup;
	}

	public void setIntroPopup(Popup introPopup) {
		IntroPopup = introPopup;
	}

	/**
	 * subKey starts empty in each new config and keeps a value set through setSubKey.
	 */
	public static synchronized CoopConfig getInstance() {
		if (instance == null) {
			instance = new CoopConfig();
		}
		return instance;
	}
	
	
	public boolean isPresent() {
		return isPresent;
	}

	public void setPresent(boolean isPresent) {
		this.isPresent = isPresent;
	}

	public String getId() {
		return Id;
	}

	public void setId(String id) {
		Id = id;
	}

	public String getTaskType() {
		return TaskType;
	}

	public void setTaskType(String taskType) {
		TaskType = taskType;
	}

	public String getTaskQuantity() {
		return TaskQuantity;
	}

	public void setTaskQuantity(String taskQuantity) {
		TaskQuantity = taskQuantity;
	}

	
	public String getStartDate() {
		return StartDate;
	}

	public void setStartDate(String startDate) {
		StartDate = startDate;
	}

	public String getEndDate() {
		return EndDate;
	}

	public void setEndDate(String endDate) {
		EndDate = endDate;
	}

	
	/**
	 * Leaves out TaskUserQuantity, subKey, the URLs, CoopText and the popups.
	 */
	@Override
	public String toString() {
		return "CoopConfig [Id=" + Id + ", TaskType=" + TaskType
				+ ", TaskQuantity=" + TaskQuantity + ", Tiers=" + Tires
				+ ", StartDate=" + StartDate
				+ ", EndDate=" + EndDate + ", isPresent=" + isPresent + "]";
	}

	public List<Tires> getTires() {
		return Tires;
	}

	public void setTires(List<Tires> tires) {
		Tires = tires;
	}

	public String getPlistUrl() {
		return PlistUrl;
	}

	public void setPlistUrl(String plistUrl) {
		PlistUrl = plistUrl;
	}

	public String getSpriteUrl() {
		return SpriteUrl;
	}

	public void setSpriteUrl(String spriteUrl) {
		SpriteUrl = spriteUrl;
	}

	public String getCoopText() {
		return CoopText;
	}

	public void setCoopText(String coopText) {
		CoopText = coopText;
	}

	public String getTaskUserQuantity() {
		return TaskUserQuantity;
	}

	public void setTaskUserQuantity(String taskUserQuantity) {
		TaskUserQuantity = taskUserQuantity;
	}


	public String getSubKey() {
		return subKey;
	}

	public void setSubKey(String subKey) {
		this.subKey = subKey;
	}
}
