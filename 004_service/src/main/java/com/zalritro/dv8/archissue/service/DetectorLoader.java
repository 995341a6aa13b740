/*
 * Holds the name-to-detector map given at construction and returns that same map, which
 * ArchIssueService.process iterates to run each detector.
 */
package com.zalritro.dv8.archissue.service;

import com.zalritro.dv8.archissue.service.detector.AbstractDetector;

import java.util.Map;

public class DetectorLoader {
	private final Map<String, AbstractDetector> detectors;

	public DetectorLoader(Map<String, AbstractDetector> detectors) {
		super();
		this.detectors = detectors;

	}

	public Map<String, AbstractDetector> getDetectors() {
		return detectors;
	}

}
