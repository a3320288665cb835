/*
 * A trie node whose children are keyed by one-character strings. A node marked as a word carries
 * the weight and lower-cased key set by PinyinSearcher.insertWord. Nodes that are only prefixes
 * keep weight 0 and null text.
 */
package at.obvenor.pinyin;

import java.util.HashMap;
import java.util.Map;

public class PinyinTrieNode {
    private String text;
    private Map<String, PinyinTrieNode> children = new HashMap<>(0);
    private boolean word = false;
    private double weight = 0;

    /**
     * Returns the existing child or adds an empty one, so keys sharing a prefix reuse the same
     * nodes.
     */
    public PinyinTrieNode getOrCreateChild(char charAt) {
        String key = String.valueOf(charAt);
        PinyinTrieNode child = children.get(key);
        if (child == null) {
            child = new PinyinTrieNode();
            children.put(key, child);
        }
        return child;
    }

    /**
     * Lookup only; it returns null when no stored key continues with this character, which ends
     * the walk in findMatches.
     */
    public PinyinTrieNode getChild(char currentChar) {
        String child = String.valueOf(currentChar);
        return children.get(child);
    }

    public boolean isWord() {
        return word;
    }

    public void setWord(boolean word) {
        this.word = word;
    }

    public double getWeight() {
        return weight;
    }

    public void setWeight(double weight) {
        this.weight = weight;
    }

    public String getText() {
        return text;
    }

    public void setText(String lowerText) {
        this.text = lowerText;
    }
}
