/*
 * Runs a name through the injected pre-processors or post-processors as two separate chains.
 * afterPropertiesSet sorts each chain by getOrder. Each step receives the previous step's output.
 * An empty or null input, or any step returning empty or null, yields "" and skips the remaining
 * steps. The setters replace the lists without sorting or wrapping them, unless afterPropertiesSet
 * runs after them.
 */
package com.zalritro.dv8.naming;

import com.zalritro.dv8.DeviateException;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.springframework.beans.factory.InitializingBean;
import org.springframework.beans.factory.annotation.Autowired;

public class NameProcessors implements InitializingBean, NameProcessingService {

	@Autowired
	private List<NamePreProcessor> namePreProcessors;
	@Autowired
	private List<NamePostProcessor> namePostProcessors;

	@Override
	public void afterPropertiesSet() throws Exception {
		// A null list becomes an empty list, so the processing loops need no null checks.
		if (namePreProcessors == null)
			namePreProcessors = Collections.emptyList();
		else {
			// Sorts in place before wrapping. List.sort is stable, so processors with equal order,
			// such as the default of 1, keep their injected order.
			namePreProcessors.sort(Comparator.comparingInt(Ordered::getOrder));
			// Wraps the list in a read-only view, so callers of getNamePreProcessors cannot change
			// the chain.
			namePreProcessors =Collections.unmodifiableList(namePreProcessors);
		}
		if (namePostProcessors == null)
			namePostProcessors = Collections.emptyList();
		else {
			namePostProcessors.sort(Comparator.comparingInt(Ordered::getOrder));
			namePostProcessors =Collections.unmodifiableList(namePostProcessors);
		}
		Logger logger = LogManager.getLogger(NameProcessors.class);
		logger.info("Pre-Processors: {}", namePreProcessors);
		logger.info("Post-Processors: {}", namePostProcessors);
	}

	public List<NamePreProcessor> getNamePreProcessors() {
		return namePreProcessors;
	}

	public void setNamePreProcessors(List<NamePreProcessor> namePreProcessors) {
		this.namePreProcessors = namePreProcessors;
	}

	public List<NamePostProcessor> getNamePostProcessors() {
		return namePostProcessors;
	}

	public void setNamePostProcessors(List<NamePostProcessor> namePostProcessors) {
		this.namePostProcessors = namePostProcessors;
	}

	@Override
	public String preProcess(String originalName) throws DeviateException {
		// Null and "" both return "" without calling any processor.
		if (StringUtils.isEmpty(originalName))
			return "";
		String result = originalName;
		for (NamePreProcessor proc : namePreProcessors) {
			result = proc.preProcess(result);
			// A null or empty result, such as an affix filter rejecting the name, ends the chain.
			// The caller always receives "" in that case, never null.
			if (StringUtils.isEmpty(result)) {
				result = "";
				break;
			}
		}
		return result;
	}

	@Override
	public String postProcess(String originalName) throws DeviateException {
		if (StringUtils.isEmpty(originalName))
			return "";
		String result = originalName;
		for (NamePostProcessor proc : namePostProcessors) {
			result = proc.postProcess(result);
			if (StringUtils.isEmpty(result)) {
				result = "";
				break;
			}
		}
		return result;
	}

}
