/*
 * Writes and reads a Double as the eight-byte IEEE 754 form of DataOutputStream.writeDouble.
 */
package com.zalritro.dv8.project.metadata.converter;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public class DoubleMetadataConverter implements MetadataConverter<Double> {

	@Override
	public Class<Double> getMetadataType() {
		return Double.class;
	}

	@Override
	public void serialize(final Object value, final DataOutputStream out) throws IOException {
		// Anything but a Double throws ClassCastException.
		out.writeDouble((Double) value);
	}

	@Override
	public Double deserialize(final DataInputStream in) throws IOException {
		return in.readDouble();
	}
}
