/*
 * Writes and reads a Boolean as the single byte of DataOutputStream.writeBoolean, read back as
 * true for any nonzero byte.
 */
package com.zalritro.dv8.project.metadata.converter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class BooleanMetadataConverter implements MetadataConverter<Boolean> {

	@Override
	public Class<Boolean> getMetadataType() {
		return Boolean.class;
	}

	@Override
	public void serialize(final Object value, final DataOutputStream out) throws IOException {
		// A null value fails on unboxing.
		out.writeBoolean((Boolean) value);
	}

	@Override
	public Boolean deserialize(final DataInputStream in) throws IOException {
		return in.readBoolean();
	}
}
