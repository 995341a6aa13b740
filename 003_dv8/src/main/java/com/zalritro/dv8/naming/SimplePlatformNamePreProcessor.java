/*
 * Rewrites a name's separators by replacing every literal occurrence of the source platform's
 * separator with the target platform's separator. Platforms are looked up by name, ignoring case,
 * in a fixed map. An unknown name fails with UNSUPPORTED_CONVERSION_PLATFORM when the setter is
 * called.
 */
package com.zalritro.dv8.naming;

import com.zalritro.dv8.DeviateException;
import com.zalritro.dv8.DeviateExceptionBuilder;

import java.util.Collections;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class SimplePlatformNamePreProcessor extends AbstractOrdered implements NamePreProcessor {

	private static final Map<String, String> PATTERN_MAP;

	static {
		Map<String, String> patternMap = new HashMap<>();
		patternMap.put("colon", ":");
		patternMap.put("dot", ".");
		patternMap.put("namespace", "::");
		patternMap.put("underscore", "_");
		patternMap.put("unix", "/");
		patternMap.put("windows", "\\");
		PATTERN_MAP = Collections.unmodifiableMap(patternMap);
	}

	private String fromPattern;
	private String toPattern;

	public void setConvertFrom(String platform) throws DeviateException {
		fromPattern = platformPattern(platform);
	}

	public void setConvertTo(String platform) throws DeviateException {
		toPattern = platformPattern(platform);
	}

	private String platformPattern(String platform) throws DeviateException {
		// Lowercasing with Locale.ENGLISH lets "UNIX" match "unix" regardless of the default
		// locale.
		String result = PATTERN_MAP.get(platform.toLowerCase(Locale.ENGLISH));
		if (result == null)
			throw DeviateExceptionBuilder.build(ErrorCodeRegistry.UNSUPPORTED_CONVERSION_PLATFORM, "platform", platform);
		return result;
	}

	@Override
	public String preProcess(String name) throws DeviateException {
		// Both setters must have been called first. For example, converting from "dot" to "unix"
		// turns "a.b.c" into "a/b/c".
		return name.replace(fromPattern, toPattern);
	}

	@Override
	public String toString() {
		return String.format("[pre-process-platform: %s -> %s]", fromPattern, toPattern);
	}

}
