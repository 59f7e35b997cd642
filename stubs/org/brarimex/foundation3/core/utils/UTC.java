/* Working replacement of the foundation UTC helper for this project: ISO-8601 timestamps in UTC. */
package org.brarimex.foundation3.core.utils;

import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.Date;

public final class UTC {

    private static final DateTimeFormatter FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss'Z'")
            .withZone(ZoneOffset.UTC);
    private static final DateTimeFormatter NO_SEPARATORS = DateTimeFormatter.ofPattern("yyyyMMdd'T'HHmmss'Z'");

    private UTC() {
    }

    /** The date as "yyyy-MM-ddTHH:mm:ssZ" in UTC; null for null. */
    public static String valueOf(Date date) {
        return date == null ? null : FORMAT.format(date.toInstant());
    }

    /** Parses an ISO-8601 date-time (offset or 'Z' optional, then UTC); null when s is null or unparseable. */
    public static Date parse(String s) {
        if (s == null) {
            return null;
        }
        s = s.trim();
        try {
            return Date.from(OffsetDateTime.parse(s, DateTimeFormatter.ISO_OFFSET_DATE_TIME).toInstant());
        } catch (DateTimeParseException e) {
            // no offset: read as UTC below
        }
        try {
            return Date.from(LocalDateTime.parse(s, DateTimeFormatter.ISO_LOCAL_DATE_TIME).toInstant(ZoneOffset.UTC));
        } catch (DateTimeParseException e) {
            return null;
        }
    }

    /** Parses "yyyyMMddTHHmmssZ" in UTC; null when s is null or unparseable. */
    public static Date parseNoSeparators(String s) {
        if (s == null) {
            return null;
        }
        try {
            return Date.from(LocalDateTime.parse(s.trim(), NO_SEPARATORS).toInstant(ZoneOffset.UTC));
        } catch (DateTimeParseException e) {
            return null;
        }
    }
}
