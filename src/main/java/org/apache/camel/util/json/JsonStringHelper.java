/*
 * Checks JSON text with a single pass over its tokens, tracking an explicit automaton state plus a
 * stack of open containers instead of building any parse tree. isValid and compact both delegate
 * to scan, which walks from token to token, skipping whitespace between them. At each token, scan
 * hands strings, numbers and keywords to the scanX helpers, which return the index just past the
 * token or -1 on malformed input. When a builder is supplied, each accepted token's exact text is
 * appended, so the compacted output keeps string contents and whitespace inside strings unchanged.
 */
package org.apache.camel.util.json;

/**
 * Light-weight helper to syntax-check and minimally normalize JSON text
 * without fully parsing it. Will not accept trailing commas or other relaxed-mode
 * extensions.
 */
public final class JsonStringHelper {

    //automaton states - containers are discovered dynamically and stored on a stack
    private static final int VALUE = 0;             //ex. {a: _
    private static final int FIRST_VALUE_OR_END = 1;//ex. {a: [ _ ]}
    private static final int FIRST_KEY_OR_END = 2;  //ex. {_ }
    private static final int KEY = 3;               //ex. {a: 2, _:
    private static final int COLON = 4;             //ex. {a _
    private static final int AFTER_VALUE = 5;       //ex. {a: 12 _, b: [10, 20_] }

    private JsonStringHelper() {
    }

    /**
     * Is this whole (non-null) string valid JSON?
     *
     * @return true if the string was legal JSON
     */
    public static boolean isValid(String json) {
        // Null short-circuits to false before scan, so scan never sees null; an empty or
        // all-whitespace string leaves scan in VALUE and is also rejected.
        return json != null && scan(json, null);
    }
    
    /**
     * Return a version of the passed JSON string with all whitespace between tokens removed.
     *
     * @return the compacted string, or null if the string was null or not valid JSON
     */
    public static String compact(String json) {
        if (json == null) {
            return null;
        }
        // Compacting only ever drops characters, so the input length is an upper bound on the
        // builder's size.
        StringBuilder compacted = new StringBuilder(json.length());
        // On failure the builder may already hold a prefix of tokens, but it is discarded and null
        // returned. For example, "{ \"a\" : [1, 2] }" yields {"a":[1,2]}.
        return scan(json, compacted) ? compacted.toString() : null;
    }
    
    //validates the text token by token, appending each token to compacted when it is given
    private static boolean scan(String json, StringBuilder compacted) {
        
        //stack holds the currently open containers
        StringBuilder stack = new StringBuilder();
        // A document must start with exactly one value, so scanning begins as if after a colon.
        int state = VALUE;
        int start = 0;
        int end = 0;
        while (end < json.length()) {
            // start and end only move forward; each branch below sets end past the token just
            // read, so the loop never revisits a character.
            if (!isWhitespace(json.charAt(end))) {
                
                //move to the start of the token
                start = end;
                char token = json.charAt(start);
                switch (state) {
                case VALUE:
                case FIRST_VALUE_OR_END:
                    // An immediate ']' is only legal right after '[', which keeps "[1,]" invalid:
                    // after a comma the state is VALUE and ']' falls through to scanValue, which
                    // returns -1.
                    if (token == ']' && state == FIRST_VALUE_OR_END) {
                        // The top of the stack here is always the '[' pushed one token earlier, so
                        // popping it cannot underflow.
                        stack.setLength(stack.length() - 1);
                        end = start + 1;
                        state = AFTER_VALUE;
                    } else if (token == '{' || token == '[') {
                        stack.append(token);
                        end = start + 1;
                        state = (token == '{') ? FIRST_KEY_OR_END : FIRST_VALUE_OR_END;
                    } else {
                        end = scanValue(json, start);
                        state = AFTER_VALUE;
                    }
                    break;
                    
                case FIRST_KEY_OR_END:
                case KEY:
                    if (token == '}' && state == FIRST_KEY_OR_END) {
                        stack.setLength(stack.length() - 1);
                        end = start + 1;
                        state = AFTER_VALUE;
                    } else {
                        // Keys must be strings; anything else sets end to -1, and the check after
                        // the switch rejects it before the COLON state matters.
                        end = (token == '\"') ? scanString(json, start) : -1;
                        state = COLON;
                    }
                    break;
                    
                case COLON:
                    // A missing colon, as in {"a" 1}, yields -1 and is rejected below.
                    end = (token == ':') ? start + 1 : -1;
                    state = VALUE;
                    break;
                    
                case AFTER_VALUE:
                    // A zero char marks top level, where neither a comma nor a closing bracket is
                    // allowed, so any token after a complete top-level value fails.
                    char container = stack.isEmpty() ? 0 : stack.charAt(stack.length() - 1);
                    // Comma state depends on the enclosing container: in an object the next token
                    // must be a key, in an array a value.
                    if (token == ',' && container != 0) {
                        state = (container == '{') ? KEY : VALUE;
                    } else if ((token == '}' && container == '{') || (token == ']' && container == '[')) {
                        stack.setLength(stack.length() - 1);
                    } else {
                        return false;
                    }
                    // Every AFTER_VALUE token is one character wide, whichever branch accepted it.
                    end = start + 1;
                    break;
                    
                }
                
                // All -1 results from the helpers funnel here, so no token text is appended for a
                // rejected token.
                if (end == -1) {
                    return false;
                }
                
                //compact by removing extra whitespace
                if (compacted != null) {
                    compacted.append(json, start, end);
                }
            } else {
                // Whitespace is only skipped between tokens; inside strings it is consumed by
                // scanString.
                end = end + 1;
            }
        }
        
        //valid only if a complete value was read and all containers are closed
        return (state == AFTER_VALUE && stack.isEmpty());
        
    }
    
    /**
     * Keywords are matched by prefix only, so "trueX" returns the index after "true" and the stray
     * 'X' is then rejected in AFTER_VALUE.
     */
    private static int scanValue(String json, int start) {
        char token = json.charAt(start);
        
        //string or number
        if (token == '\"') {
            return scanString(json, start);
        } else if (token == '-' || isDigit(token)) {
            return scanNumber(json, start);
        }
        
        //exact match on keyword
        for (String key : new String[] { "true", "false", "null" }) {
            if (json.startsWith(key, start)) {
                return start + key.length();
            }
        }
        return -1;
    }
    
    /**
     * Starts one past the opening quote and returns the index after the closing quote, or -1 if
     * the text ends first.
     */
    private static int scanString(String json, int start) {
        for (int i = start + 1; i < json.length();) {
            char ch = json.charAt(i);
            if (ch == '\"') {
                return i + 1;
            } else if (ch < ' ') { //thus, carriage returns not allowed
                return -1;
            } else if (ch == '\\') {
                
                //verify that we have at least one char for esc type
                if (i + 1 == json.length()) {
                    return -1;
                }
                
                //read four hexadecimal digits to unicode esc
                char esc = json.charAt(i + 1);
                if (esc == 'u') {
                    // Needs the backslash, the 'u' and four hex digits, i.e. six characters from
                    // i.
                    if (i + 6 > json.length()) {
                        return -1;
                    }
                    for (int k = i + 2; k < i + 6; k++) {
                        if (!isHex(json.charAt(k))) {
                            return -1;
                        }
                    }
                    i += 6;
                } else if ("\"\\/bfnrt".indexOf(esc) != -1) {
                    i += 2;
                } else {
                    return -1;
                }
            } else {
                i++;
            }
        }
        return -1;
    }
    
    /**
     * Follows the JSON number grammar step by step; "-0.5e+10" advances past '-', '0', '.5', 'e',
     * '+', '10' and returns 8.
     */
    private static int scanNumber(String json, int start) {
        
        int i = start;
        
        //optional minus sign indicates negative number
        if (json.charAt(i) == '-') {
            i++;
        }
        
        //leading zero does not lead to an octal number
        if (i < json.length() && json.charAt(i) == '0') {
            // After a leading zero no more integer digits are read, so "01" returns 1 and the '1'
            // is rejected as an unexpected token.
            i++;
        } else {
            int nextDigit = skipDigits(json, i);
            if (nextDigit == i) {
                //didn't find any!
                return -1;
            }
            i = nextDigit;
        }
        
        //optionally skip fraction part if we meet a leading dot character
        if (i < json.length() && json.charAt(i) == '.') {
            // At least one digit must follow the dot, so "1." is rejected.
            int nextDigit = skipDigits(json, i + 1);
            if (nextDigit == i + 1) {
                //nothing after the dot, incorrect format!
                return -1;
            }
            i = nextDigit;
        }
        
        //optionally read exponent part if we meet e or E
        if (i < json.length() && (json.charAt(i) == 'e' || json.charAt(i) == 'E')) {
            i++;
            
            //optional sign after exponent character
            if (i < json.length() && (json.charAt(i) == '+' || json.charAt(i) == '-')) {
                i++;
            }
            
            //read literal integer in exponent part
            int nextDigit = skipDigits(json, i);
            if (nextDigit == i) {
                //nothing after e, incorrect format!
                return -1;
            }
            i = nextDigit;
        }
        
        // No check is made on the character after the number; scan's state machine rejects
        // anything that cannot follow a value.
        return i;
    }
    
    /**
     * Returns start unchanged when no digit is present, which callers use to detect a missing
     * digit run.
     */
    private static int skipDigits(String json, int start) {
        int index = start;
        while (index < json.length() && isDigit(json.charAt(index))) {
            index++;
        }
        return index;
    }

    private static boolean isDigit(char ascii) {
        return ascii >= '0' && ascii <= '9';
    }

    /**
     * Only the four JSON whitespace characters count; other Unicode spaces end up as invalid
     * tokens.
     */
    private static boolean isWhitespace(char ascii) {
        return ascii == ' ' || ascii == '\t' || ascii == '\n' || ascii == '\r';
    }
    
    private static boolean isHex(char ascii) {
        return isDigit(ascii) || (ascii >= 'a' && ascii <= 'f') || (ascii >= 'A' && ascii <= 'F');
    }

}
