/*
 * Writes and reads a String in DataOutputStream's modified UTF-8 form with a two-byte length
 * prefix.
 */
package com.zalritro.dv8.project.metadata.converter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class StringMetadataConverter implements MetadataConverter<String> {

	@Override
	public Class<String> getMetadataType() {
		return String.class;
	}

	@Override
	public void serialize(final Object value, final DataOutputStream out) throws IOException {
		// Strings whose encoding exceeds 65535 bytes throw UTFDataFormatException.
		out.writeUTF((String) value);
	}

	@Override
	public String deserialize(final DataInputStream in) throws IOException {
		return in.readUTF();
	}
}
