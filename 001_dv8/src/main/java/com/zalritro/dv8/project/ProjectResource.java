/*
 * Project resources carry keyed metadata, adding nothing beyond MetadataAccessor.
 */
package com.zalritro.dv8.project;

import com.zalritro.dv8.project.metadata.MetadataAccessor;

public interface ProjectResource extends MetadataAccessor {
}
