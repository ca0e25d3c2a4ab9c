/*
 * Starts a Google Play purchase for a product id and stores that id in zenmevel.skuid once the
 * purchase call returns.
 */
package com.zenmevel.payments;

import android.app.Activity;

import com.tms.zenmevel.gplay.GPlayPayments;
import com.tms.zenmevel.gplay.GPlayProducts;
import com.tms.zenmevel.zenmevel;

public class Payments {

	public void payProduct(Activity mainActivity,String skuid) {
		try {
			GPlayPayments.purchaseItem(mainActivity,
					GPlayProducts.valueOf(skuid).toString());
			// Set only when purchaseItem returns without throwing.
			zenmevel.skuid = skuid;

		} catch (Exception e) {
			// Any exception is printed and the method returns normally, leaving skuid unchanged.
			e.printStackTrace();
		}

	}
}
