/*
 * Checks QueryString, a map from keys to string values used to build URL queries. Each test makes
 * its own instances and checks the map constructor, put, the two toString encodings, parsing with
 * create, and buildHref.
 */
package com.okta.commons.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.Test;

public class QueryStringTest {

    @Test
    public void mapSourceFormatsDatesWithRequestUtilsAndOtherValuesWithValueOf() {
        Map<String, Object> source = new LinkedHashMap<>();
        // Date(0) is the epoch, so its formatted value must begin with 1970-01-01.
        Date date = new Date(0);
        source.put("when", date);
        source.put("count", 42);
        // Through the map constructor a null value keeps its key, unlike put with null below, and
        // a null map gives an empty QueryString.
        source.put("none", null);
        QueryString qs = new QueryString(source);

        assertEquals(RequestUtils.getFormattedDate(date), qs.get("when"));
        assertTrue(qs.get("when").startsWith("1970-01-01"));
        assertEquals("42", qs.get("count"));
        assertTrue(qs.containsKey("none"));
        assertTrue(new QueryString(null).isEmpty());
    }

    @Test
    public void putWithNullValueStoresNothing() {
        QueryString qs = new QueryString();
        qs.put("a", (Object) 1);

        // A null put is ignored: it returns null and leaves "a" at "1" and no key "b".
        assertNull(qs.put("a", (Object) null));
        assertNull(qs.put("b", (Object) null));
        assertEquals("1", qs.get("a"));
        assertFalse(qs.containsKey("b"));
    }

    @Test
    public void toStringGivesEncodedEntriesInKeyOrder() {
        QueryString qs = new QueryString();
        qs.put("b", "x y");
        qs.put("a", "1/2*~");

        // Keys come out sorted although "b" went in first. Plain toString writes a space as + and
        // escapes slash and tilde but not the star; toString(true) escapes the star, keeps the
        // tilde and writes the space as %20.
        assertEquals("a=1%2F2*%7E&b=x+y", qs.toString());
        assertEquals("a=1%2F2%2A~&b=x%20y", qs.toString(true));
        assertEquals("", new QueryString().toString());
    }

    @Test
    public void createParsesAndDecodesPairs() {
        assertNull(QueryString.create(""));
        assertNull(QueryString.create(null));

        // "a=" gives an empty value, while a bare "c" keeps its key with a null value, which
        // toString writes back as "c=".
        QueryString qs = QueryString.create("b=x%20y&a=&c");
        assertEquals("x y", qs.get("b"));
        assertEquals("", qs.get("a"));
        assertTrue(qs.containsKey("c"));
        assertNull(qs.get("c"));
        assertEquals("a=&b=x+y&c=", qs.toString());
    }

    @Test
    public void buildHrefAddsQuestionMarkOnlyWithEntries() {
        assertEquals("/api/users", QueryString.buildHref("/api/users", new QueryString()));
        assertEquals("/api/users?q=a%26b", QueryString.buildHref("/api/users", QueryString.create("q=a%26b")));
    }
}
