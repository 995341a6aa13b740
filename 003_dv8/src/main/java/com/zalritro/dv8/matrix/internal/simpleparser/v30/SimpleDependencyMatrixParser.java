/*
 * Defines the version 3.0 dependency section. It extends the 2.0 cell layout: after each type id
 * and weight comes a varint detail count, then each detail as a UTF source, an int source line, a
 * UTF target and an int target line. On load, each detail gets its row and column variable names
 * from the builder rather than from the stream, so it depends on the base readMatrix loading
 * variables first. A dependency with zero details uses the plain addDependency overload.
 */
package com.zalritro.dv8.matrix.internal.simpleparser.v30;

import com.zalritro.dv8.io.CompactDataInputStream;
import com.zalritro.dv8.io.CompactDataOutputStream;
import com.zalritro.dv8.license.Licensed;
import com.zalritro.dv8.matrix.Dependency;
import com.zalritro.dv8.matrix.DependencyDetail;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrixBuilder;
import com.zalritro.dv8.matrix.internal.SimpleDependencyDetail;
import com.zalritro.dv8.matrix.internal.simpleparser.AbstractSimpleDependencyMatrixParser;
import com.zalritro.dv8.util.Location;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

import org.springframework.stereotype.Service;

@Service
@Licensed("dv8.core")
public class SimpleDependencyMatrixParser extends AbstractSimpleDependencyMatrixParser {

	protected static final int MAJOR_VERSION = 3;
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
		for (int i = 0; i < cellCount;++i) {
			int row = in.readVarInt();
			int col = in.readVarInt();
			int depCount = in.readVarInt();
			for (int j = 0; j < depCount;++j) {
				int typeId = in.readVarInt();
				double weight = in.readDouble();
				// A count of zero selects the overload without details; any positive count
				// collects that many details into a list.
				int detailSize = in.readVarInt();
				if (0 < detailSize) {
					List<DependencyDetail<String>> details = new ArrayList<>();
					for (int k = 0; k < detailSize;++k) {
						String source = in.readUTF();
						// Line numbers are fixed-width ints, not varints, to match writeInt in
						// saveDependencies.
						int sourceLine = in.readInt();
						String target = in.readUTF();
						int targetLine = in.readInt();
						// Row and column index the variables already added to the builder. For
						// example, row 2 names the third variable read by loadVariables.
						details.add(new SimpleDependencyDetail(builder.getVariable(row), source, sourceLine, builder.getVariable(col), target, targetLine));
					}
					builder.addDependency(row, col, typeId, weight, details);
				} else
					builder.addDependency(row, col, typeId, weight);
			}
		}
	}

	@Override
	protected void saveDependencies(CompactDataOutputStream out, DependencyMatrix<String> matrix) throws IOException {
		// A zero-size matrix writes no cell records.
		if (matrix.getSize() == 0)
			return;
		Location pos = new Location(0, 0);
		pos = matrix.nextNonEmptyCell(pos);
		while (pos != null) {
			out.writeVarInt(pos.getRow());
			out.writeVarInt(pos.getColumn());
			Collection<Dependency<String>> cell = matrix.get(pos);
			out.writeVarInt(cell.size());
			for (Dependency<String> dep : cell) {
				out.writeVarInt(dep.getType().getId());
				out.writeDouble(dep.getWeight());
				// This count must equal the number of details iterated just below, or the reader
				// loses alignment.
				out.writeVarInt(dep.getDetails().size());
				for (DependencyDetail detail : dep.getDetails()) {
					// A null source or target is written as an empty string, so it reads back as
					// "" rather than null.
					out.writeUTF(Optional.ofNullable((String) detail.getSource()).orElse(""));
					out.writeInt(detail.getSourceLine());
					out.writeUTF(Optional.ofNullable((String) detail.getTarget()).orElse(""));
					out.writeInt(detail.getTargetLine());
				}
			}
			// Moves past the cell just written before searching for the next non-empty one. A null
			// from either call ends the loop.
			pos = matrix.nextCell(pos);
			if (pos != null)
				pos = matrix.nextNonEmptyCell(pos);
		}
	}

}
