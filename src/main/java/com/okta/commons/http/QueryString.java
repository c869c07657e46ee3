/*
 * Holds query parameters as a map sorted by key, so serializing gives the same parameter order
 * whatever order entries went in. Values come in through the constructor or put, where dates are
 * formatted and other objects turned into strings. toString joins the encoded pairs with '&'.
 * create parses a raw query string back into a map. buildHref attaches the serialized form to a
 * base path.
 */
package com.okta.commons.http;

import com.okta.commons.lang.Collections;
import com.okta.commons.lang.Strings;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.Map;
import java.util.TreeMap;

/**
 * Sortable QueryString Map (uses a TreeMap as parent to get the sorting for free):
 */
public class QueryString extends TreeMap<String, String> {

    private static final long serialVersionUID = 42L;

    public QueryString() {
        super();
    }

    /**
     * Each formatted value is a String, so this calls the map's own put rather than the
     * null-skipping overload below, and a null source value is stored as an entry with a null
     * value.
     */
    public QueryString(Map<String, ?> source) {
        if (!Collections.isEmpty(source)) {
            for (Map.Entry<String, ?> entry : source.entrySet()) {
                put(entry.getKey(), getFormattedValue(entry.getValue()));
            }
        }
    }

    /**
     * A null value is ignored: nothing is stored, any existing entry for the key stays, and null
     * is returned. Note that a call with a String value binds to the map's own put, not this one.
     */
    public String put(String key, Object value) {
        if (value != null) {
            return super.put(key, getFormattedValue(value));
        }
        return null;
    }

    private String getFormattedValue(Object value) {
        if (value != null) {
            // Dates go through the shared date formatter so they serialize in one format;
            // everything else uses String.valueOf.
            if (value instanceof Date) {
                return RequestUtils.getFormattedDate((Date)value);
            } else {
                return String.valueOf(value);
            }
        } else {
            return null;
        }
    }

    @Override
    public String toString() {
        return toString(false);
    }

    /**
     * Keys and values are each encoded separately, so a literal '&' or '=' inside them does not
     * break the pairing. plusEncoding is passed straight to the encoder for both.
     */
    public String toString(boolean plusEncoding) {
        // validate
        if (isEmpty()) {
            // An empty map gives "" rather than null, which is what lets buildHref skip the '?'.
            return "";
        }

        // serialize
        StringBuilder query = new StringBuilder();
        // Iteration follows the key ordering, so {b=2, a=1} serializes as a=1&b=2.
        for (Map.Entry<String, String> entry : entrySet()) {

            String encodedKey = RequestUtils.encodeUrl(entry.getKey(), false, plusEncoding);
            String encodedValue = RequestUtils.encodeUrl(entry.getValue(), false, plusEncoding);
            // Adds a separator only between pairs, never before the first one.
            if (query.length() > 0) {
                query.append('&');
            }
            query.append(encodedKey).append("=").append(encodedValue);
        }

        // return
        return query.toString();
    }

    @SuppressWarnings("ConstantConditions")
    public static QueryString create(String query) {
        // Returns null, not an empty map, for a null or empty query, so callers must check for
        // null.
        if (!Strings.hasLength(query)) {
            return null;
        }

        QueryString qs = new QueryString();
        for (String pair : Strings.tokenizeToStringArray(query, "&", false, false)) {
            applyKeyValuePair(qs, pair);
        }

        return qs;
    }

    private static void applyKeyValuePair(QueryString qs, String pair) {
        String[] kv = Strings.split(pair, "=");
        // When split gives no array, the whole token becomes a key with a null value, stored
        // through the map's own put because of the cast.
        if (kv != null) {
            String key = kv[0];
            // A missing right-hand side is stored as an empty string, not null.
            String val = kv[1] != null ? kv[1] : "";

            try {
                qs.put(URLDecoder.decode(key, "UTF-8"), URLDecoder.decode(val, "UTF-8"));
            } catch (UnsupportedEncodingException e) {
                // fall back to the raw, undecoded pair
                qs.put(key, val);
            }

        } else {
            qs.put(pair, (String)null);
        }
    }

    /**
     * Given "/events" and an empty map, this returns "/events" unchanged with no trailing '?'.
     */
    public static String buildHref(String href, QueryString queryString) {
        StringBuilder sb = new StringBuilder(href);
        String qs = queryString.toString();
        if (!Strings.isEmpty(qs)) {
            sb.append('?').append(qs);
        }
        return sb.toString();
    }
}
