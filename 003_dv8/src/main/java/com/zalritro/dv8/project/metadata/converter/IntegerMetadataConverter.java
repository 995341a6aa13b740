/*
 * Writes and reads an Integer as the four big-endian bytes of DataOutputStream.writeInt.
 */
package com.zalritro.dv8.project.metadata.converter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class IntegerMetadataConverter implements MetadataConverter<Integer> {

	@Override
	public Class<Integer> getMetadataType() {
		return Integer.class;
	}

	@Override
	public void serialize(final Object value, final DataOutputStream out) throws IOException {
		// Anything but an Integer, including null, fails with a cast or unboxing exception.
		out.writeInt((Integer) value);
	}

	@Override
	public Integer deserialize(final DataInputStream in) throws IOException {
		return in.readInt();
	}
}
