/*
 * Plain data holder for a reward tier: a list of reward types, a list of reward quantities and a
 * percentage kept as a string. The setters store the given list references and the getters return
 * them, so callers share those lists.
 */
package com.tms.zenmevel.coop;

import java.util.List;

class Tires {

	private List<String> RewardType;
	private List<String> RewardQuantity;

	private String Percentage;

	public List<String> getRewardTypes() {
		return RewardType;
	}

	public void setRewardTypes(List<String> rewardTypes) {
		RewardType = rewardTypes;
	}

	public List<String> getRewardQuantity() {
		return RewardQuantity;
	}

	public void setRewardQuantity(List<String> rewardQuantity) {
		RewardQuantity = rewardQuantity;
	}

	public String getPercentage() {
		return Percentage;
	}

	public void setPercentage(String percentage) {
		Percentage = percentage;
	}

}
