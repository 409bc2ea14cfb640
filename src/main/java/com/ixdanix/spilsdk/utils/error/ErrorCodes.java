/*
 * Fixed set of error codes reported to the game. Each constant carries a numeric id, a name string
 * and a human-readable message, and the three getters read them back.
 */
package com.ixdanix.spilsdk.utils.error;

/**
 * Errors reported to the game, each with an id, a name and a message.
 */
public enum ErrorCodes {

	/**
	 * Ids run from 1 to 7 in declaration order, and each name string equals its constant's name.
	 */
	LoadFailed(1, "LoadFailed", "Data container is empty!"),
	CurrencyNotFound(2, "CurrencyNotFound", "Currency not found!"),
	CurrencyOperation(3, "CurrencyOperation", "Error adding currency!"),
	ItemOperation(4, "ItemOperation", "Error adding item!"),
	BundleOperation(5, "BundleOperation", "Error adding bundle!"),
	WalletNotFound(6, "WalletNotFound", "No wallet data stored!"),
	InventoryNotFound(7, "InventoryNotFound", "No inventory data stored!");

	private int id;
	private String name;
	private String message;

	ErrorCodes(int id, String name, String message) {

		this.id = id;
		this.name = name;
		this.message = message;
	}

	public int getId() {

		return id;
	}

	public String getName() {

		return name;
	}

	public String getMessage() {

		return message;
	}
}
