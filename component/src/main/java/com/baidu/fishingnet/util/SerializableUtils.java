/*
 * Measures an object by serializing it into an in-memory buffer and counting the bytes, stream
 * header included.
 */
package com.baidu.fishingnet.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public final class SerializableUtils {

	private SerializableUtils() {
	}

	/**
	 * The byte length of the object's Java serialization.
	 */
	public static int getObjectSize(Serializable object) {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try {
			ObjectOutputStream out = new ObjectOutputStream(bytes);
			out.writeObject(object);
			// Closing flushes the stream's internal buffer; reading bytes.size() before this could
			// undercount.
			out.close();
		} catch (IOException e) {
			// A field that cannot be serialized makes writeObject throw NotSerializableException,
			// an IOException, which surfaces here as IllegalArgumentException.
			throw new IllegalArgumentException("cannot serialize " + object.getClass().getName(), e);
		}
		return bytes.size();
	}
}
