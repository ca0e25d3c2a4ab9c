/*
 * Holds the promotion actions that Gson maps from the "actions" key of the server config. It
 * offers lookup by action id and conversion back to JSON.
 */
package com.dalsavia.games.Promotion;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class PromoData {

	@SerializedName("actions")
	List<PromoAction> actions = new ArrayList<PromoAction>();

	public List<PromoAction> getActions() {
		return actions;
	}

	public void setActions(List<PromoAction> actions) {
		this.actions = actions;
	}
	@Override
	public String toString() {
		// For two actions the text starts with "actions2-", followed by the list's own text.
		return "actions" + this.actions.size() + "-" +actions.toString();
	}


	/**
	 * A linear search that returns the first action whose id equals actionId; it returns null for
	 * a null id or when nothing matches.
	 */
	public PromoAction getAction(String actionId) {
		if (actionId == null) {
			return null;
		}
		for (PromoAction ttrAction : this.actions) {
			if (ttrAction.getAid().equals(actionId)) {
				return ttrAction;
			}
		}
		return null;
	}
    /**
     * Serializes the argument, not this object, and returns null if Gson throws.
     */
    String getJsondata(PromoData ttdata) {
        try {
			Gson gson = new Gson();
			return gson.toJson(ttdata);
		}catch(Exception e) {
			e.printStackTrace();
			return null;
		}
    }

}
