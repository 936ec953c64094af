/*
 * Stand-in for the in-app billing store, which does not run here: the result of a call to the store.
 */
package jp.draralix.and.program.util;

public class IabResult {
	public static final int OK = 0;
	public static final int USER_CANCELED = 1;
	public static final int ITEM_ALREADY_OWNED = 7;

	private final int response;

	public IabResult(int response) {
		this.response = response;
	}

	public int getResponse() {
		return response;
	}

	public boolean isFailure() {
		return response != OK;
	}

	@Override
	public String toString() {
		String name = response == OK ? "OK"
				: response == USER_CANCELED ? "User canceled"
						: response == ITEM_ALREADY_OWNED ? "Item already owned" : "Unknown";
		return "IabResult: " + name + " (response " + response + ")";
	}
}
