/*
 * Stand-in for the in-app billing store, which does not run here: one item bought.
 */
package jp.draralix.and.program.util;

public class Purchase {
	private final String itemType;
	private final String sku;
	private final String developerPayload;

	/**
	 * Takes the SKU and payload as given; the real one parses the store's JSON.
	 */
	public Purchase(String itemType, String sku, String developerPayload) {
		this.itemType = itemType;
		this.sku = sku;
		this.developerPayload = developerPayload;
	}

	public String getItemType() {
		return itemType;
	}

	public String getSku() {
		return sku;
	}

	public String getDeveloperPayload() {
		return developerPayload;
	}

	@Override
	public String toString() {
		return "Purchase(" + itemType + "): " + sku + " payload=" + developerPayload;
	}
}
