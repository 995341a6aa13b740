/*
 * Defines the version 2.0 dependency section. For each non-empty cell it stores a varint row, a
 * varint column and a dependency count, then a varint type id and a double weight for each
 * dependency. The base class writes the cell count into the header, so the number of cell records
 * written must equal getNonEmptyCellCount.
 */
package com.zalritro.dv8.matrix.internal.simpleparser.v20;

import com.zalritro.dv8.io.CompactDataInputStream;
import com.zalritro.dv8.io.CompactDataOutputStream;
import com.zalritro.dv8.license.Licensed;
import com.zalritro.dv8.matrix.Dependency;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrixBuilder;
import com.zalritro.dv8.matrix.internal.simpleparser.AbstractSimpleDependencyMatrixParser;
import com.zalritro.dv8.util.Location;

import java.io.IOException;
import java.util.Collection;

import org.springframework.stereotype.Service;

@Service
@Licensed("dv8.core")
public class SimpleDependencyMatrixParser extends AbstractSimpleDependencyMatrixParser {

	protected static final int MAJOR_VERSION = 2;
	protected static final int MINOR_VERSION = 0;

	public SimpleDependencyMatrixParser() {
		super();
	}

	@Override
	public int getMajorVersion() {
		return MAJOR_VERSION;
	}

	@Override
	public int getMinorVersion() {
		return MINOR_VERSION;
	}

	@Override
	protected void loadDependencies(CompactDataInputStream in, int cellCount, DependencyMatrixBuilder<String> builder) throws IOException {
		// Reads exactly cellCount cell records, each with its own dependency count, so a wrong
		// header count misaligns every later read.
		for (int i = 0; i < cellCount;++i) {
			int row = in.readVarInt();
			int col = in.readVarInt();
			int depCount = in.readVarInt();
			for (int j = 0; j < depCount;++j) {
				int typeId = in.readVarInt();
				double weight = in.readDouble();
				builder.addDependency(row, col, typeId, weight);
			}
		}
	}

	@Override
	protected void saveDependencies(CompactDataOutputStream out, DependencyMatrix<String> matrix) throws IOException {
		// A zero-size matrix writes no cell records, and the cell search is never started.
		if (matrix.getSize() == 0)
			return;
		Location pos = new Location(0, 0);
		// Searches from (0, 0) for the first populated cell. A null result means there are none,
		// and the loop writes nothing.
		pos = matrix.nextNonEmptyCell(pos);
		while (pos != null) {
			out.writeVarInt(pos.getRow());
			out.writeVarInt(pos.getColumn());
			Collection<Dependency<String>> cell = matrix.get(pos);
			out.writeVarInt(cell.size());
			for (Dependency dep : cell) {
				out.writeVarInt(dep.getType().getId());
				out.writeDouble(dep.getWeight());
			}
			// Steps past the cell just written before searching again, so the next search starts
			// after it. A null from either call ends the loop.
			pos = matrix.nextCell(pos);
			if (pos != null)
				pos = matrix.nextNonEmptyCell(pos);
		}
	}

}
