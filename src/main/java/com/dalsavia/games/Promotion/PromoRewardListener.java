/*
 * Callback for a reward action: success carries a quantity, failure carries nothing.
 */
package com.dalsavia.games.Promotion;

public interface PromoRewardListener {
	public void onActionSuccess(Integer quantity);
	public void onActionFailure();
}
