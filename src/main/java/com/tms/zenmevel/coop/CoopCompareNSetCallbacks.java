/*
 * Receives compare-and-set results, called on CoopCompareAndSetAsynctask's background thread.
 */
package com.tms.zenmevel.coop;

import com.dalsavia.games.client.model.KeyValueModel;

public interface CoopCompareNSetCallbacks {
	public void onSucess(KeyValueModel model);
	public void onFailure(errorCode FailCode);
}
