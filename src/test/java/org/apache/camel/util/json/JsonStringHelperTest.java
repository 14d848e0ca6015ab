/*
 * Checks that isValid accepts a complete JSON value with surrounding whitespace and rejects
 * malformed text. It also checks that compact drops whitespace between tokens and returns null for
 * bad or null input.
 */
package org.apache.camel.util.json;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.NullAndEmptySource;
import org.junit.jupiter.params.provider.ValueSource;

class JsonStringHelperTest {

    @Test
    void isValidChecksWholeDocument() {
        assertTrue(JsonStringHelper.isValid(" {\"a\": [1, {\"b\": null}, [], {}], \"c\": [true, false]}\n"));
        // The closing brace is missing, so a valid prefix alone must fail.
        assertFalse(JsonStringHelper.isValid("{\"a\": [1, {\"b\": null}]"));
    }

    @Test
    void compactRemovesWhitespaceBetweenTokens() {
        assertEquals("{\"a\":[1,2]}", JsonStringHelper.compact("{ \"a\" : [1, 2] }"));
        // The space inside the string literal survives.
        assertEquals("[\"a b\"]", JsonStringHelper.compact("[ \"a b\" ]"));
        // A missing colon yields null rather than partial output.
        assertNull(JsonStringHelper.compact("{\"a\" 1}"));
        assertNull(JsonStringHelper.compact(null));
    }

    @ParameterizedTest
    @ValueSource(strings = {
        "-0.5e+10",
        "\"\\\"\\\\\\/\\b\\f\\n\\r\\t\"",
        "\"\\u00aF\""
    })
    void acceptsNumbersAndEscapes(String json) {
        assertTrue(JsonStringHelper.isValid(json));
    }

    /**
     * Null, empty and blank text are invalid. Each other case breaks one rule, such as a leading
     * zero, a trailing comma, a raw tab in a string or trailing tokens.
     */
    @ParameterizedTest
    @NullAndEmptySource
    @ValueSource(strings = {
        " \t\r\n",
        // numbers
        "01", "1.", "1e", "-",
        // strings
        "\"\\x\"", "\"\\u12G4\"", "\"a\tb\"", "\"abc",
        // structure and keywords
        "[1,]", "{\"a\":1,}", "{\"a\" 1}", "{1:2}", "[}", "[[1]", "1 2", "trueX"
    })
    void rejectsMalformedText(String json) {
        assertFalse(JsonStringHelper.isValid(json));
    }
}
