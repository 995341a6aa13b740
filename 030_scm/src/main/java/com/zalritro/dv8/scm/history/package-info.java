/**
 * Registers OffsetDateTimeXmlAdapter for every OffsetDateTime in this package, so JAXB converts
 * history dates through it.
 */
@XmlJavaTypeAdapters(@XmlJavaTypeAdapter(type = OffsetDateTime.class, value = OffsetDateTimeXmlAdapter.class))
package com.zalritro.dv8.scm.history;

import com.zalritro.dv8.xml.time.OffsetDateTimeXmlAdapter;

import java.time.OffsetDateTime;

import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapter;
import javax.xml.bind.annotation.adapters.XmlJavaTypeAdapters;
