/*
 * Loads maps from string keys to DependencyType out of JSON mapping files, read by a Jackson
 * mapper that has a custom DependencyType deserializer registered. A code is first looked up as
 * "<code>.mapping" in a "dependency-type" directory that the constructor creates two levels above
 * the location this class was loaded from; if that file exists, it is read from disk. Otherwise
 * the code must match a DependencyTypeCode constant: the bundled classpath resource is copied into
 * that directory when no copy is there yet, and the map is then read from the resource. If the
 * directory cannot be determined, the path stays null and only the bundled resources are used.
 */
package com.zalritro.dv8.matrix.internal;

import com.zalritro.dv8.DeviateExceptionBuilder;
import com.zalritro.dv8.license.LicenseEnforcementAspect;
import com.zalritro.dv8.license.Licensed;
import com.zalritro.dv8.matrix.DependencyType;
import com.zalritro.dv8.matrix.DependencyTypeCode;
import com.zalritro.dv8.matrix.DependencyTypeFileService;
import com.zalritro.dv8.matrix.ErrorCodeRegistry;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.module.SimpleModule;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.InvalidPathException;
import java.nio.file.NoSuchFileException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;
import java.util.Objects;

import org.apache.commons.lang3.EnumUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.stereotype.Service;

/**
 * An implementation of {@link DependencyTypeFileService}.
 *
 * @see DependencyTypeFileService
 */
@Service
@Licensed("dv8.core")
public class SimpleDependencyTypeFileService implements DependencyTypeFileService {
	
	private static final Logger logger = LogManager.getLogger(SimpleDependencyTypeFileService.class);
	
    /**
     * Shared TypeReference that tells Jackson to build a Map of String to DependencyType instead
     * of generic maps.
     */
    private final static DependencyTypeMapTypeReference MAP_TYPE_REFERENCE = new DependencyTypeMapTypeReference();
    public static final String DEPENDENCY_TYPE_DIR_NAME = "dependency-type";
	public static final String MAPPING_FILE_EXTENTION = ".mapping";
    private final ObjectMapper mapper;
	private final Path dependencyTypePath;

	/**
     * Constructor for SimpleDependencyTypeFileService.
     */
    public SimpleDependencyTypeFileService() {
    	super();

        final SimpleModule module = new SimpleModule();
        // Values of the map are built by DependencyTypeJsonDeserializer, while keys stay plain
        // JSON object field names.
        module.addDeserializer(DependencyType.class, new DependencyTypeJsonDeserializer());

        mapper = new ObjectMapper();
        mapper.registerModule(module);
        // Runs once per instance; a null result turns off both the on-disk lookup and the copying
        // of resources.
        dependencyTypePath = initDependencyTypePath();
    }

    public Map<String, DependencyType> loadDependencyType(final Path path) {
        try (BufferedReader breader = Files.newBufferedReader(path, StandardCharsets.UTF_8)) {
            return mapper.readValue(breader, MAP_TYPE_REFERENCE);
        } catch (NoSuchFileException ex) {
			// A missing file gets its own error code and is not logged, while every other read
			// failure is logged and reported as a read error.
			throw DeviateExceptionBuilder.build(ErrorCodeRegistry.DEPENDENCY_MAP_FILE_NOT_FOUND, ex, "file", path.toString());
        } catch (IOException ex) {
    		logger.info("Unable to read dependency type mapping file", ex);
        	throw DeviateExceptionBuilder.build(ErrorCodeRegistry.DEPENDENCY_MAP_READ_ERROR, ex, "file", path.toString());
        }
    };

    public Map<String, DependencyType> loadDependencyType(final DependencyTypeCode code) {
        // Uses the enum's value field as the file code, so the result matches loading by that
        // string.
        return loadDependencyType(code.value);
    }

    public Map<String, DependencyType> loadDependencyType(final String code) {
        final String fileName = code + MAPPING_FILE_EXTENTION;
        if (Objects.nonNull(dependencyTypePath)) {
			try {
	        	// resolve can throw InvalidPathException for a code that is not a legal file name;
	        	// the empty catch lets such codes still fall through to the enum and resource
	        	// lookup.
	        	Path mapPath = dependencyTypePath.resolve(fileName);
	        	if (isMappingFileExist(mapPath)) {
	        		return loadDependencyType(mapPath);
	        	}
			} catch (InvalidPathException e) {}
        }
        // Normalises the code to an enum constant name, e.g. "foo-bar" becomes "FOO_BAR";
        // EnumUtils returns null when no constant matches, which leads to the unsupported-type
        // error below.
        final DependencyTypeCode typeCode = EnumUtils.getEnum(DependencyTypeCode.class, code.toUpperCase().replace('-', '_'));
        if (Objects.nonNull(typeCode)) {
        	final String resourceName = typeCode.value + MAPPING_FILE_EXTENTION;
        	// The copy is made before the resource is read; its success or failure does not change
        	// the map returned here.
        	exposeDependencyTypeFile(resourceName);
        	return loadDependencyTypeFromResource(resourceName);
        }
        logger.info("Unsupported dependency type " + code);
    	throw DeviateExceptionBuilder.build(ErrorCodeRegistry.DEPENDENCY_TYPE_ERROR, "file", code);
	}

	private Map<String, DependencyType> loadDependencyTypeFromResource(String fileName) {
        // The name has no leading slash, so Class.getResourceAsStream resolves it relative to this
        // class's package.
        try (InputStream in = this.getClass().getResourceAsStream(fileName);
				InputStreamReader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
				BufferedReader breader = new BufferedReader(reader)) {
        	return mapper.readValue(breader, MAP_TYPE_REFERENCE);
        } catch (IOException ex) {
    		logger.info("Unable to read dependency type mapping file", ex);
        	throw DeviateExceptionBuilder.build(ErrorCodeRegistry.DEPENDENCY_MAP_READ_ERROR, ex, "file", fileName);
        }
	}

	private void exposeDependencyTypeFile(String fileName) {
		if (!Objects.nonNull(dependencyTypePath)) return;
		Path targetPath = dependencyTypePath.resolve(fileName);
		// An existing file is never overwritten, so a copy on disk takes precedence on later
		// loads, since loadDependencyType(String) checks the disk first.
		if (Files.exists(targetPath)) return;
        try (InputStream in = this.getClass().getResourceAsStream(fileName)) {
        	Files.copy(in, targetPath);
        } catch (IOException ex) {
    		// A failed copy is only logged; the caller still reads from the resource.
    		logger.info("Unable to create dependency type file", ex);
        }
	}

	private boolean isMappingFileExist(Path mapPath) {
		return Files.exists(mapPath);
	}

	private Path initDependencyTypePath() {
		try {
			// The code source location is the jar or classes directory this class came from; for
			// "/app/lib/dv8.jar" the two getParent calls give "/app", so the directory is
			// "/app/dependency-type".
			Path clazzPath = Paths
					.get(this.getClass().getProtectionDomain().getCodeSource().getLocation().toURI());
			if (!Objects.nonNull(clazzPath)) return null;

			Path parent = clazzPath.getParent();
			if (!Objects.nonNull(parent)) return null;

			parent = parent.getParent();
			if (!Objects.nonNull(parent)) return null;

			Path dependencyTypeDirPath = parent.resolve(DEPENDENCY_TYPE_DIR_NAME);
			// createDirectories succeeds if the directory already exists.
			Files.createDirectories(dependencyTypeDirPath);
			return dependencyTypeDirPath;
		} catch (URISyntaxException | IOException ex) {
			logger.info("Unable to init dependency type folder", ex);
			return null;
		}
	}

	private static class DependencyTypeMapTypeReference extends TypeReference<Map<String, DependencyType>> {
    }
}
