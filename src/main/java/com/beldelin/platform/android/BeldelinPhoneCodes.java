/*
 * Builds the list of calling-code labels offered for phone input from a fixed table of two-letter
 * country codes. Each label is the country's flag followed by "+" and the code. The entry matching
 * the user's location is moved to the front. The class keeps no state beyond its constant table.
 */
package com.beldelin.platform.android;

import java.util.ArrayList;
import java.util.List;

/**
 * Country calling codes for the phone input, labelled with the country's flag: "🇲🇾+60".
 */
public class BeldelinPhoneCodes {
    private static final BeldelinPhoneCodes INSTANCE = new BeldelinPhoneCodes();
    private static final String[][] CODES = {{"MY", "60"}, {"TH", "66"}, {"SG", "65"}, {"ID", "62"},
            {"PH", "63"}, {"VN", "84"}, {"TW", "886"}, {"HK", "852"}, {"MO", "853"}, {"CN", "86"},
            {"KR", "82"}, {"JP", "81"}, {"US", "1"}};

    public static BeldelinPhoneCodes getInstance() {
        return INSTANCE;
    }

    /**
     * Every code, the location's own country first.
     */
    public String[] getPhonecodes(String location) {
        List<String> codes = new ArrayList<String>();
        for (String[] code : CODES) {
            String label = flag(code[0]) + "+" + code[1];
            // A case-insensitive prefix match, so location "my" puts "+60" first; the others keep
            // the table's order.
            if (location != null && location.toUpperCase().startsWith(code[0])) {
                codes.add(0, label);
            } else {
                codes.add(label);
            }
        }
        return codes.toArray(new String[0]);
    }

    private static String flag(String country) {
        // Maps each letter onto the Unicode regional indicators starting at U+1F1E6 for 'A'. "MY"
        // gives U+1F1F2 and U+1F1FE, a pair that renders as a flag.
        return new String(Character.toChars(0x1F1E6 + country.charAt(0) - 'A'))
                + new String(Character.toChars(0x1F1E6 + country.charAt(1) - 'A'));
    }
}
