/*
 * Converts text to toneless lowercase pinyin one character at a time, through pinyin4j and a
 * single shared instance. Characters pinyin4j cannot read are copied through unchanged.
 */
package com.synebex.chelingwang.widget;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

/** 汉字转拼音: each Chinese character becomes its pinyin (pinyin4j's), other characters stay as they are. */
public class CharacterParser {
    /**
     * Created eagerly and returned by getInstance; the constructor is private.
     */
    private static CharacterParser characterParser = new CharacterParser();
    private final HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();

    private CharacterParser() {
        // Lowercase and no tone marks, so that 张 gives "zhang" rather than "Zhāng" or "zhang1".
        format.setCaseType(HanyuPinyinCaseType.LOWERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
    }

    public static CharacterParser getInstance() {
        return characterParser;
    }

    /** "张三" gives "zhangsan"; "3m" stays "3m". */
    public String getSelling(String chs) {
        StringBuilder buffer = new StringBuilder();
        for (char c : chs.toCharArray()) {
            String[] pinyin = null;
            try {
                // For a character with several readings only the first in the array is used; a
                // non-Chinese character gives null.
                pinyin = PinyinHelper.toHanyuPinyinStringArray(c, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                e.printStackTrace();
            }
            // Falls back to the character itself when there is no reading or the format call
            // failed.
            buffer.append(pinyin == null || pinyin.length == 0 ? String.valueOf(c) : pinyin[0]);
        }
        return buffer.toString();
    }
}
