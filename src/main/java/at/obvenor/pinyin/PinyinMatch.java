/*
 * Holds one dictionary hit from PinyinSearcher.findMatches: start and end are inclusive indexes
 * into the punctuation-stripped text, positions lists every index from start to end, text is the
 * matched lower-cased key and score is its weight.
 */
package at.obvenor.pinyin;

public class PinyinMatch {
    private int[] positions;
    private int start;
    private int end;
    private String text;
    private double score;

    public int[] getPositions() {
        return positions;
    }

    public void setPositions(int[] positions) {
        this.positions = positions;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public double getScore() {
        return score;
    }

    public void setScore(double score) {
        this.score = score;
    }

    public int getStart() {
        return start;
    }

    public void setStart(int start) {
        this.start = start;
    }

    public int getEnd() {
        return end;
    }

    public void setEnd(int end) {
        this.end = end;
    }
}
