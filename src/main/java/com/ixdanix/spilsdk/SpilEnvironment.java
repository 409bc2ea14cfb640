package com.ixdanix.spilsdk;

/**
 * The backends that events can be sent to. The name is what the Unity activity stores to remember the choice, and
 * what names the backend's address setting.
 */
public enum SpilEnvironment {

	PRODUCTION("production"),
	STAGING("staging");

	/**
	 * getName gives this lowercase name, e.g. "production", while name() would give "PRODUCTION".
	 */
	private String name;

	SpilEnvironment(String name) {

		this.name = name;
	}

	public String getName() {

		return name;
	}
}
