package com.google.firebase;

/**
 * Stand-in for Firebase's options: the project's ids and addresses.
 */
public class FirebaseOptions {

	private String applicationId;
	private String apiKey;
	private String gcmSenderId;
	private String databaseUrl;
	private String storageBucket;

	public String getApplicationId() {
		return applicationId;
	}

	public static class Builder {

		private final FirebaseOptions options = new FirebaseOptions();

		public Builder setApplicationId(String applicationId) {
			options.applicationId = applicationId;
			return this;
		}

		public Builder setApiKey(String apiKey) {
			options.apiKey = apiKey;
			return this;
		}

		public Builder setGcmSenderId(String gcmSenderId) {
			options.gcmSenderId = gcmSenderId;
			return this;
		}

		public Builder setDatabaseUrl(String databaseUrl) {
			options.databaseUrl = databaseUrl;
			return this;
		}

		public Builder setStorageBucket(String storageBucket) {
			options.storageBucket = storageBucket;
			return this;
		}

		public FirebaseOptions build() {
			if (options.applicationId == null || options.applicationId.isEmpty()) {
				throw new IllegalStateException("The application id must be set");
			}
			// build hands out this one object, which later setters still change; Firebase's build
			// makes a new immutable one.
			return options;
		}
	}
}
