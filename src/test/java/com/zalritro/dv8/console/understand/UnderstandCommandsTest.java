package com.zalritro.dv8.console.understand;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.zalritro.dv8.DeviateException;
import com.zalritro.dv8.console.internal.Shell;
import com.zalritro.dv8.matrix.Dependency;
import com.zalritro.dv8.matrix.DependencyDetail;
import com.zalritro.dv8.matrix.DependencyMatrix;
import com.zalritro.dv8.matrix.internal.SimpleDependencyMatrixFileService;
import com.zalritro.dv8.understand.ErrorCodeRegistry;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.context.support.ClassPathXmlApplicationContext;

/**
 * understand:convert-matrix and understand:extract-metric through the shell. The Understand host is
 * replaced by the stand-in in stubs/understand, which the build puts first on the PATH of the test
 * JVM; its "database" is a JSON file. plugins.dir is set so the scripts in scripts/understand are
 * found.
 */
class UnderstandCommandsTest {

	private static final String UDB = "{\"files\":["
			+ "{\"name\":\"src/A.java\",\"kind\":\"Java File\",\"CountLineCode\":12},"
			+ "{\"name\":\"src/B.java\",\"kind\":\"Java File\",\"CountLineCode\":7},"
			+ "{\"name\":\"src/C.java\",\"kind\":\"Java File\",\"CountLineCode\":3}],"
			+ "\"refs\":["
			+ "{\"file\":\"src/A.java\",\"line\":4,\"kind\":\"Call\",\"scope\":\"A.run\",\"ent\":\"B.go\",\"entFile\":\"src/B.java\",\"entLine\":3},"
			+ "{\"file\":\"src/A.java\",\"line\":5,\"kind\":\"Call\",\"scope\":\"A.run\",\"ent\":\"B.go\",\"entFile\":\"src/B.java\",\"entLine\":3},"
			+ "{\"file\":\"src/A.java\",\"line\":1,\"kind\":\"Import\",\"scope\":\"src/A.java\",\"ent\":\"C\",\"entFile\":\"src/C.java\",\"entLine\":1},"
			+ "{\"file\":\"src/B.java\",\"line\":2,\"kind\":\"Extend Couple\",\"scope\":\"B\",\"ent\":\"C\"},"
			+ "{\"file\":\"src/C.java\",\"line\":1,\"kind\":\"Define\",\"scope\":\"src/C.java\",\"ent\":\"C\"},"
			+ "{\"file\":\"src/C.java\",\"line\":2,\"kind\":\"Use\",\"scope\":\"C\",\"ent\":\"String\"}]}";

	private static ClassPathXmlApplicationContext context;
	private static Shell shell;
	private static String pluginsDir;

	@TempDir
	Path dir;

	@BeforeAll
	static void setUp() {
		pluginsDir = System.setProperty("plugins.dir", Paths.get("plugins").toAbsolutePath().toString());
		context = new ClassPathXmlApplicationContext("classpath:/META-INF/applicationConsoleContext.xml");
		shell = context.getBean("console:shell", Shell.class);
	}

	@AfterAll
	static void tearDown() {
		context.close();
		if (pluginsDir == null) {
			System.clearProperty("plugins.dir");
		} else {
			System.setProperty("plugins.dir", pluginsDir);
		}
	}

	@Test
	void convertMatrixWritesTheFileDependencies() throws IOException {
		assertEquals(List.of("src/A.java>src/B.java Call 2.0", "src/A.java>src/C.java Import 1.0",
				"src/B.java>src/C.java Extend 1.0"), cells(convert(false)));
	}

	@Test
	void extractMetricWritesLinesOfCodePerFile() throws IOException {
		final Path udb = Files.writeString(dir.resolve("project.udb"), UDB);
		shell.execute("understand:extract-metric", "-outputFile", dir.resolve("loc").toString(), udb.toString());
		assertEquals(List.of("\"Kind\",\"File\",\"CountLineCode\"", "\"Java File\",\"src/A.java\",\"12\"",
				"\"Java File\",\"src/B.java\",\"7\"", "\"Java File\",\"src/C.java\",\"3\""),
				Files.readAllLines(dir.resolve("loc.csv")));
	}

	@Test
	void detailKeepsTheReferencesOfEachDependency() throws IOException {
		final List<String> details = new ArrayList<>();
		for (final DependencyDetail<String> d : convert(true).get(0, 1).iterator().next().getDetails()) {
			details.add(d.getSource() + ":" + d.getSourceLine() + ">" + d.getTarget() + ":" + d.getTargetLine());
		}
		assertEquals(List.of("A.run:4>B.go:3", "A.run:5>B.go:3"), details);
	}

	@Test
	void anUnreadableDatabaseFailsWithTheUnderstandError() {
		final DeviateException ex = assertThrows(DeviateException.class, () -> shell.execute("understand:convert-matrix",
				"-outputFile", dir.resolve("dep").toString(), dir.resolve("missing.udb").toString()));
		assertEquals(ErrorCodeRegistry.UNDERSTAND_ERROR, ex.getErrorCode());
	}

	/** Runs understand:convert-matrix, then core:convert-matrix on its JSON, and loads the matrix file. */
	private DependencyMatrix<String> convert(final boolean detail) throws IOException {
		final Path udb = Files.writeString(dir.resolve("project.udb"), UDB);
		final String out = dir.resolve("dep").toString();
		if (detail) {
			shell.execute("understand:convert-matrix", "-detail", "-outputFile", out, udb.toString());
		} else {
			shell.execute("understand:convert-matrix", "-outputFile", out, udb.toString());
		}
		shell.execute("core:convert-matrix", "-outputFile", out, out + ".json");
		return new SimpleDependencyMatrixFileService().load(Paths.get(out + ".dv8-dsm"));
	}

	private static List<String> cells(final DependencyMatrix<String> matrix) {
		final List<String> cells = new ArrayList<>();
		for (int row = 0; row < matrix.getSize(); row++) {
			for (int col = 0; col < matrix.getSize(); col++) {
				for (final Dependency<String> dep : matrix.get(row, col)) {
					cells.add(dep.getSource() + ">" + dep.getTarget() + " " + dep.getType().getName() + " " + dep.getWeight());
				}
			}
		}
		return cells;
	}
}
