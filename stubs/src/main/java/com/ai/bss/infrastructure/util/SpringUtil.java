// Stand-in for the platform's input helper: tells whether a text holds characters not allowed in names.
package com.ai.bss.infrastructure.util;

/**
 * Input validation helper.
 */
public final class SpringUtil {

    /** Characters not allowed in names: markup, quotes, SQL/URL specials and the label separator '&'. */
    private static final String ILLEGAL_CHARS = "<>'\"%;\\&`";

    private SpringUtil() {
    }

    /**
     * True when {@code text} holds an illegal character (one of {@code <>'"%;\&`} or a control
     * character); false for null, empty or clean text.
     */
    public static boolean validateIllegalChar(String text) {
        if (text == null) {
            return false;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (ILLEGAL_CHARS.indexOf(c) >= 0 || Character.isISOControl(c)) {
                return true;
            }
        }
        return false;
    }
}
