/**
 * Registers OffsetDateTimeXmlAdapter for every OffsetDateTime bound by JAXB in this package, so
 * those values convert through it.
 */
@XmlJavaTypeAdapters(@XmlJavaTypeAdapter(type = OffsetDateTime.class, value = OffsetDateTimeXmlAdapter.class))
package com.zalritro.dv8.scm.history.svn;

import com.zalritro.dv8.xml.time.OffsetDateTimeXmlAdapter;

import java.time.OffsetDateTime;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapters;
