package com.zalritro.dv8;

import java.util.Arrays;

/**
 * Enumeration available programming languages for Application code.
 */
public enum Language {

	JAVA("Java",    "java"),
	CPP("C/C++",   "cpp"),
	PYTHON("Python", "python"),
	RUBY("Ruby",    "ruby")
	;

    //<editor-fold defaultstate="collapsed" desc="Constructor, Fields, and Getters">
	private final String name;
	private final String parameter;

	/**
	 * The name is the display form matched by fromString; the parameter is the lowercase form used
	 * elsewhere.
	 */
	Language(String name, String param) {
		this.name = name;
		parameter = param;
	}

	public String getName() {
		return name;
	}

	public String getParameter() {
		return parameter;
	}

	/**
	 * Matches the display name exactly and case-sensitively. "C/C++" gives CPP, while "cpp",
	 * "java" or null throw IllegalArgumentException.
	 */
	public static Language fromString(String name) {
		// Return the language corresponding with the input string 'name'
		for (Language language : values()) {
			if (language.getName().equals( name )) {
				return language;
			}
		}
		throw new IllegalArgumentException();
	}

	/**
	 * Display names in declaration order, e.g. Java, C/C++, Python, Ruby.
	 */
	public static String[] all() {
		return Arrays.stream( values() ).map( Language::getName ).toArray( String[]::new );
	}

	//</editor-fold>
}
