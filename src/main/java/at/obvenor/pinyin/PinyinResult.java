/*
 * Carries the outcome of one PinyinSearcher.search call: the source text, a copy with matched
 * characters replaced, the matched words and pinyin as comma-terminated lists, the highest
 * surviving weight and whether any match survived.
 */
package at.obvenor.pinyin;

public class PinyinResult {
    private Double score;
    /**
     * 高亮文本
     */
    private String highlightedText;
    /**
     * 原文本
     */
    private String source;
    /**
     * Stays false unless highlight finds at least one surviving match from the highlight
     * dictionary.
     */
    private Boolean matched = false;
    private String matchedPinyin;

    public void setMatchedWords(String matchedWords) {
        this.matchedWords = matchedWords;
    }

    private String matchedWords;

    /**
     * 最高分数
     *
     * @param score score
     */
    public void setScore(Double score) {
        this.score = score;
    }


    /**
     * 替换后的文本
     *
     * @return 高亮文本
     */
    public String getHighlightedText() {
        return highlightedText;
    }


    public void setHighlightedText(String highlightedText) {
        this.highlightedText = highlightedText;
    }


    /**
     * 原文本
     *
     * @param source source
     */
    public void setSource(String source) {
        this.source = source;
    }

    public void setMatchedPinyin(String matchedPinyin) {
        this.matchedPinyin = matchedPinyin;
    }


    public void setMatched(Boolean matched) {
        this.matched = matched;
    }
}
