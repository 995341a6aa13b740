/*
 * Reads and writes a dependency matrix in a compact binary layout. The layout is a header holding
 * the non-empty row count and the non-empty cell count, then the dependency types, then the
 * variable names, then a dependency section that each subclass defines. readMatrix and saveMatrix
 * walk these sections in the same order, so a subclass's loadDependencies must consume exactly
 * what its saveDependencies writes. Variables are loaded before dependencies, which lets a
 * subclass look up row and column names from the builder.
 */
package com.zalritro.dv8.matrix.internal.simpleparser;

import com.zalritro.dv8.io.CompactDataInputStream;
import com.zalritro.dv8.io.CompactDataOutputStream;
import com.zalritro.dv8.license.Licensed;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.DependencyMatrixBuilder;
import com.zalritro.dv8.matrix.DependencyMatrixBuilderFactory;
import com.zalritro.dv8.matrix.DependencyType;
import com.zalritro.dv8.matrix.internal.SimpleDependencyMatrixBuilder;

import java.io.IOException;
import java.util.Collection;
import java.util.List;

import org.springframework.stereotype.Service;

@Service
@Licensed("dv8.core")
public abstract class AbstractSimpleDependencyMatrixParser {

	/**
	 * Supplies a fresh SimpleDependencyMatrixBuilder on each readMatrix call, so no builder state
	 * is shared between reads.
	 */
	protected final DependencyMatrixBuilderFactory<String> builderFactory = SimpleDependencyMatrixBuilder<String>::new;

	public String getVersionString() {
		// For example, major 3 and minor 0 give "3.0".
		return String.format("%d.%d", getMajorVersion(), getMinorVersion());
	}

	public abstract int getMajorVersion();

	public abstract int getMinorVersion();

	/**
	 * The matrix size comes from the caller, not the stream. The second header value is the
	 * non-empty cell count and is passed on as the cell count for loadDependencies.
	 */
	public DependencyMatrix<String> readMatrix(CompactDataInputStream ds, int size) throws IOException {
		int rowCount = ds.readVarInt();
		int depCount = ds.readVarInt();
		DependencyMatrixBuilder<String> builder = builderFactory.newBuilder(size, rowCount, depCount);
		loadDependencyTypes(ds, builder);
		loadVariables(ds, builder);
		loadDependencies(ds, depCount, builder);
		return builder.build();
	}

	/**
	 * Each record is a varint id, a boolean weighted flag, a UTF name and a nullable UTF
	 * description. The stream order differs from the DependencyType constructor's argument order.
	 */
	protected void loadDependencyTypes(CompactDataInputStream in, DependencyMatrixBuilder<?> builder) throws IOException {
		int count = in.readVarInt();
		for (int i = 0; i < count;++i) {
			int id = in.readVarInt();
			boolean weighted = in.readBoolean();
			String name = in.readUTF();
			String desc = in.readNullableUTF();
			DependencyType type = new DependencyType(id, name, weighted, desc);
			builder.addDependencyType(type);
		}
	}

	protected void loadVariables(CompactDataInputStream in, DependencyMatrixBuilder<String> builder) throws IOException {
		int count = in.readVarInt();
		for (int i = 0; i < count;++i)
			builder.addVariable(in.readUTF());
	}

	protected abstract void loadDependencies(CompactDataInputStream in, int cellCount, DependencyMatrixBuilder<String> builder) throws IOException;

	public void saveMatrix(final CompactDataOutputStream out, DependencyMatrix<String> matrix) throws IOException {
		out.writeVarInt(matrix.getNonEmptyRowCount());
		out.writeVarInt(matrix.getNonEmptyCellCount());
		saveDependencyTypes(out, matrix.getDependencyTypes());
		saveVariables(out, matrix.getVariables());
		saveDependencies(out, matrix);
		// Flushes so that buffered bytes reach the underlying stream before the method returns.
		out.flush();
	}

	protected void saveDependencyTypes(CompactDataOutputStream out, Collection<DependencyType> depTypes) throws IOException {
		out.writeVarInt(depTypes.size());
		for (DependencyType type : depTypes) {
			out.writeVarInt(type.getId());
			out.writeBoolean(type.isWeighted());
			out.writeUTF(type.getName());
			out.writeNullableUTF(type.getDescription());
		}
	}

	protected void saveVariables(CompactDataOutputStream out, List<String> variables) throws IOException {
		out.writeVarInt(variables.size());
		for (String var : variables)
			out.writeUTF(var);
	}

	protected abstract void saveDependencies(final CompactDataOutputStream out, DependencyMatrix<String> matrix) throws IOException;

}
