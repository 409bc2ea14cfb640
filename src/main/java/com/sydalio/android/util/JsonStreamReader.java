package com.sydalio.android.util;

import android.util.JsonReader;

import java.io.IOException;
import java.io.Reader;

/**
 * Reads a JSON stream token by token through the framework's JsonReader. A token other than
 * the one asked for is reported as an IOException, as the parsers catch only that.
 */
public final class JsonStreamReader {
	private final JsonReader reader;

	public JsonStreamReader(Reader in) {
		reader = new JsonReader(in);
	}

	/**
	 * Any token but BEGIN_OBJECT is treated as END_OBJECT.
	 */
	public final void expect(JsonToken token) throws IOException {
		try {
			if (token == JsonToken.BEGIN_OBJECT) {
				reader.beginObject();
			} else {
				reader.endObject();
			}
		} catch (IllegalStateException e) {
			// JsonReader's IllegalStateException for a wrong token becomes an IOException, which
			// the parsers catch.
			throw new IOException(e.getMessage());
		}
	}

	public final boolean hasNext() throws IOException {
		return reader.hasNext();
	}

	public final String nextName() throws IOException {
		try {
			return reader.nextName();
		} catch (IllegalStateException e) {
			throw new IOException(e.getMessage());
		}
	}

	public final int nextInt() throws IOException {
		try {
			return reader.nextInt();
		} catch (RuntimeException e) {
			throw new IOException(e.getMessage());
		}
	}

	public final String nextString() throws IOException {
		try {
			return reader.nextString();
		} catch (IllegalStateException e) {
			throw new IOException(e.getMessage());
		}
	}

	public final boolean nextBoolean() throws IOException {
		try {
			return reader.nextBoolean();
		} catch (IllegalStateException e) {
			throw new IOException(e.getMessage());
		}
	}

	public final void skipValue() throws IOException {
		reader.skipValue();
	}

	public final void close() throws IOException {
		reader.close();
	}
}
