/*
 * Stand-in for the in-app billing store, which does not run here: the purchases that it holds as bought.
 */
package jp.draralix.and.program.util;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Inventory {
	private final Map<String, Purchase> purchases;

	Inventory(Map<String, Purchase> purchases) {
		this.purchases = new HashMap<String, Purchase>(purchases);
	}

	public List<String> getAllOwnedSkus(String itemType) {
		List<String> skus = new ArrayList<String>();
		for (Purchase p : purchases.values()) {
			if (p.getItemType().equals(itemType)) {
				skus.add(p.getSku());
			}
		}
		return skus;
	}

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
