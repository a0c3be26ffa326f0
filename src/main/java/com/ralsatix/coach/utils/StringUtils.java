package com.ralsatix.coach.utils;

import java.util.regex.Pattern;

/**
 * String checks.
 */
public class StringUtils {

    /**
     * Mainland mobile numbers: 11 digits starting with 1 and then 3-9.
     */
    private static final Pattern PHONE_NUMBER = Pattern.compile("^1[3-9]\\d{9}$");

    public static boolean isPhoneNumber(String phone) {
        return phone != null && PHONE_NUMBER.matcher(phone).matches();
    }

    /**
     * True for a char that belongs to an emoji: either half of a surrogate pair (emoji outside
     * the basic plane), the symbol and dingbat blocks, and the joiner/variation marks emoji use.
     */
    public static boolean isEmojiCharacter(char c) {
        return Character.isSurrogate(c)
                || (c >= 0x2600 && c <= 0x27BF)
                || c == 0x200D
                || c == 0x20E3
                || c == 0xFE0F;
    }
}
