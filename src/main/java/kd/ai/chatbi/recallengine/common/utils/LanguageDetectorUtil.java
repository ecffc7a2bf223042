/*
 * Rough language check of a string by regex search. Any CJK ideograph in U+4E00 to U+9FA5 marks it
 * Chinese; otherwise any ASCII letter or listed punctuation mark marks it English.
 */
package kd.ai.chatbi.recallengine.common.utils;

import java.util.regex.Pattern;

public class LanguageDetectorUtil {
    // 定义中文字符的正则表达式模式
    private static final Pattern CHINESE_PATTERN = Pattern.compile("[\u4E00-\u9FA5]");
    // 定义英文字符以及常见标点符号的正则表达式模式
    private static final Pattern ENGLISH_PATTERN = Pattern.compile("[a-zA-Z,.?!;:'\"()\\[\\]{}<>-]");

    /**
     * 检测字符串是否包含中文字符
     * @param text 需要检测的字符串
     * @return 如果字符串中包含中文字符，返回true；否则返回false
     */
    public static boolean isChinese(String text) {
        return CHINESE_PATTERN.matcher(text).find();
    }

    /**
     * 检测字符串是否不含中文字符且包含英文字符或常见标点符号
     * @param text 需要检测的字符串
     * @return 如果字符串中不含中文字符且至少包含一个英文字符或常见标点符号，返回true；否则返回false
     */
    public static boolean isEnglish(String text) {
        // A string of only digits or spaces is neither, so both methods return false for "123".
        return !CHINESE_PATTERN.matcher(text).find() && ENGLISH_PATTERN.matcher(text).find();
    }
}
