/*
 * Converts between ISO-8601 offset date-time text and OffsetDateTime for JAXB binding. Null or
 * empty text becomes null, and null becomes null.
 */
package com.zalritro.dv8.xml.time;

import java.time.OffsetDateTime;

import javax.xml.bind.annotation.adapters.XmlAdapter;

import org.apache.commons.lang3.StringUtils;

public class OffsetDateTimeXmlAdapter extends XmlAdapter<String, OffsetDateTime> {

    @Override
    public OffsetDateTime unmarshal(String v) throws Exception {
        if (StringUtils.isEmpty(v)) {
            return null;
        }
        // Malformed text throws a DateTimeParseException, which propagates to the caller.
        return OffsetDateTime.parse(v);
    }

    @Override
    public String marshal(OffsetDateTime v) throws Exception {
        if (v == null) {
            return null;
        }
        return v.toString();
    }

}
