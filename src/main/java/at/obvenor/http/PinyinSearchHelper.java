/*
 * Masks dictionary words in a text by asking PinyinSearcher for a search with '*' as the
 * replacement character and returning the masked copy.
 */
package at.obvenor.http;

import android.content.Context;

import at.obvenor.pinyin.PinyinSearcher;

/**
 * 封装对 {@link PinyinSearcher} 的调用。
 */
public class PinyinSearchHelper {

    /**
     * 将文本中命中词典的字符替换为 '*'。
     */
    public static String highlightMatch(Context context, String source) {
        PinyinSearcher searcher = PinyinSearcher.getInstance(context);
        return searcher.search(source, '*').getHighlightedText();
    }
}
