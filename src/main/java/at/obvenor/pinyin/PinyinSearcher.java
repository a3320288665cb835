/*
 * Finds dictionary words inside a text and masks them. On the first getInstance call, two
 * properties resources are loaded into static tries. The input is then stripped of punctuation,
 * separator, symbol, mark and other-category characters, and the longest match is taken from each
 * start position. Highlight-trie matches overlapped by a higher-weight pinyin-trie match are
 * dropped. The characters of the remaining matches are replaced in the original text. The tries
 * and pattern are static and shared by every instance, so getInstance must run before search.
 */
package at.obvenor.pinyin;

import android.annotation.SuppressLint;
import android.content.Context;

import at.obvenor.R;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PinyinSearcher {
    /**
     * Null until loadDictionaries runs, which makes it the loaded flag. Its matches only block
     * highlight matches and fill matchedPinyin; they never mask text.
     */
    private static PinyinTrieNode pinyinTrie;
    private static Pattern punctuationPattern;
    /**
     * Created eagerly, so it is never null and its null check in getInstance never triggers a load
     * by itself; keys from the quanpin_dictionary resource are added to it.
     */
    private static PinyinTrieNode highlightTrie = new PinyinTrieNode();

    /**
     * Each resource is read as UTF-8 Java properties, with the key as the word and the value as
     * its weight parsed by Double.valueOf. A non-numeric value throws NumberFormatException out of
     * this method. An IOException is printed and leaves that trie partly filled.
     */
    private static void loadDictionaries(Context context) {
        InputStream inputStream = context.getApplicationContext().getResources().openRawResource(R.raw.quanpin_dictionary);
        try {
            InputStreamReader reader = null;
            if (null != inputStream) reader = new InputStreamReader(inputStream, "UTF-8");
            Properties properties = new Properties();
            properties.load(reader);
            Enumeration<?> enumFruits = properties.propertyNames();
            while (enumFruits.hasMoreElements()) {
                String key = (String) enumFruits.nextElement();
                insertWord(highlightTrie, key, Double.valueOf(properties.getProperty(key)));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != inputStream)
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }


        // Matches a single character in the Unicode categories punctuation, separator, symbol,
        // mark or other. It must be compiled before prepareText runs.
        punctuationPattern = Pattern.compile("[\\p{P}\\p{Z}\\p{S}\\p{M}\\p{C}]", Pattern.CASE_INSENSITIVE);

        // Assigned before its resource is read, so later getInstance calls treat the dictionaries
        // as loaded even if reading fails.
        pinyinTrie = new PinyinTrieNode();
        inputStream = context.getApplicationContext().getResources().openRawResource(R.raw.pinyin_dictionary);

        try {
            InputStreamReader reader = null;
            if (null != inputStream) reader = new InputStreamReader(inputStream, "UTF-8");
            Properties properties = new Properties();
            properties.load(reader);
            Enumeration<?> enumFruits = properties.propertyNames();
            while (enumFruits.hasMoreElements()) {
                String key = (String) enumFruits.nextElement();
                insertWord(pinyinTrie, key, Double.valueOf(properties.getProperty(key)));
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (null != inputStream)
                try {
                    inputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
        }
    }

    /**
     * Each call returns a new object, but all instances share the static tries. The dictionaries
     * are read only while pinyinTrie is null.
     */
    @SuppressLint("CommitPrefEdits")
    public static PinyinSearcher getInstance(Context context) {
        if (pinyinTrie == null || highlightTrie == null) {
            loadDictionaries(context);
        }
        return new PinyinSearcher();
    }

    /**
     * Walks or creates one node per character of the lower-cased key, then marks the last node
     * with the weight and the key. A duplicate key overwrites the weight. A key that prefixes
     * another shares its path, e.g. "zh" and "zhang" mark two nodes on one path. An empty key
     * marks the root, which findMatches never reports.
     */
    private static void insertWord(PinyinTrieNode root, String line, double weight) {
        PinyinTrieNode node = root;
        line = line.toLowerCase();
        for (int i = 0; i < line.length(); i++)
            node = node.getOrCreateChild(line.charAt(i));


        node.setWord(true);
        node.setWeight(weight);
        node.setText(line);
    }


    /**
     * prepareText passes one-character strings, so find() tells whether that single character
     * belongs to a stripped category.
     */
    private static boolean containsPunctuation(String text) {
        final Matcher m = punctuationPattern.matcher(text);
        return (m.find());
    }

    /**
     * Drops every character the pattern matches and records each kept character's original index,
     * so stripped position p maps back to indexes.get(p). Example: "a, b" keeps "ab" with indexes
     * [0, 3].
     */
    private static PreparedText prepareText(String text) {
        StringBuilder n = new StringBuilder();
        List<Integer> indexes = new ArrayList<>();
        for (int i = 0; i < text.length(); i++) {
            String s = text.charAt(i) + "";
            if (!containsPunctuation(s)) {
                n.append(s);
                indexes.add(i);
            }
        }
        PreparedText preparedText = new PreparedText();
        preparedText.setText(text);
        preparedText.setBuilder(n);
        preparedText.setIndexes((ArrayList<Integer>) indexes);
        return preparedText;
    }
    /**
     * Bundles the original text, its stripped copy and the index map, all three of which highlight
     * reads.
     */
    private static class PreparedText {
        private String text;
        private StringBuilder builder;
        private ArrayList<Integer> indexes;

        String getText() {
            return text;
        }

        void setText(String text) {
            this.text = text;
        }

        StringBuilder getBuilder() {
            return builder;
        }

        void setBuilder(StringBuilder builder) {
            this.builder = builder;
        }

        ArrayList<Integer> getIndexes() {
            return indexes;
        }

        void setIndexes(ArrayList<Integer> indexes) {
            this.indexes = indexes;
        }
    }

    /**
     * The stripped text n is only read by both trie scans. Masking is applied to o, a copy of the
     * original text, through the index map.
     */
    private static PinyinResult highlight(PreparedText text, char highReplaceChar) {
        StringBuilder n = text.getBuilder();
        StringBuilder o = new StringBuilder(text.getText());
        ArrayList<Integer> indexes = text.getIndexes();
        List<PinyinMatch> pinyinMatches = findMatches(n, pinyinTrie);
        List<PinyinMatch> zh = findMatches(n, highlightTrie);

        // 去掉与分数更高的拼音匹配重叠的命中
        for (Iterator<PinyinMatch> ts = zh.iterator(); ts.hasNext(); ) {
            PinyinMatch hs = ts.next();
            // Both lists are in ascending start order because findMatches scans starts left to
            // right; this loop skips leading pinyin matches that end before hs starts.
            int jst = 0;
            for (; jst < pinyinMatches.size(); jst++) {
                PinyinMatch js = pinyinMatches.get(jst);
                if (js.getEnd() < hs.getStart()) continue;
                break;
            }
            // Scanning stops at the first pinyin match starting after hs ends. hs is dropped when
            // a strictly higher-scoring match covers its start from the left, covers its end from
            // the right, or contains it. Example: hs 2..4 weight 1 and js 0..2 weight 2 gives 0 <
            // 2 and 2 >= 2, so hs goes. A match starting at or after hs and ending before it never
            // removes hs.
            for (; jst < pinyinMatches.size(); jst++) {
                PinyinMatch js = pinyinMatches.get(jst);
                if (js.getStart() > hs.getEnd()) break;
                if (js.getStart() < hs.getStart() && js.getEnd() >= hs.getStart() && js.getScore() > hs.getScore()) {
                    ts.remove();
                    break;
                }
                if (js.getStart() <= hs.getEnd() && js.getEnd() > hs.getEnd() && js.getScore() > hs.getScore()) {
                    ts.remove();
                    break;
                }
                if (js.getStart() <= hs.getStart() && js.getEnd() >= hs.getEnd() && js.getScore() > hs.getScore()) {
                    ts.remove();
                    break;
                }
            }
        }
        // Starts at 0.0, so when nothing survives, or every weight is zero or below, the reported
        // score is 0.0.
        Double maxScore=0.0;
        // Each entry is followed by a comma, e.g. "zhang,san,", and an empty list gives an empty
        // string.
        StringBuilder mwo=new StringBuilder();
        for (PinyinMatch zmQi : zh) {
            mwo.append(zmQi.getText());
            mwo.append(",");

           if (zmQi.getScore()>maxScore){
               maxScore=zmQi.getScore();//最高分数
           }
        }
        // Lists every pinyin-trie match, unfiltered by the overlap step.
        StringBuilder mpo=new StringBuilder();
        for (PinyinMatch zmQz : pinyinMatches) {
            mpo.append(zmQz.getText());
            mpo.append(",");
        }

        // Positions index the stripped text, so indexes maps each one back to the original
        // position. Swapping one character for one character keeps later indexes valid, and
        // overlapping survivors just mask the same character again.
        for (PinyinMatch zmQi : zh) {
            for (int i = 0; i < zmQi.getPositions().length; i++)
                o.replace(indexes.get(zmQi.getPositions()[i]),indexes.get(zmQi.getPositions()[i])+1,highReplaceChar+"");
        }


        PinyinResult result=new PinyinResult();
        result.setMatchedWords(mwo.toString());
        result.setMatchedPinyin(mpo.toString());
        result.setHighlightedText(o.toString());
        result.setSource(text.getText());
        result.setScore(maxScore);
        result.setMatched(!zh.isEmpty());
        return result;
    }

    /**
     * For each start i, follows children while characters match, with ASCII letters lower-cased,
     * and remembers the last node marked as a word, giving the longest match from i. Matches from
     * neighbouring starts can overlap: with keys "ab" and "bc", the text "abc" yields 0..1 and
     * 1..2.
     */
    private static List<PinyinMatch> findMatches(StringBuilder haystack, PinyinTrieNode trie) {
        List<PinyinMatch> matches = new LinkedList<>();
        for (int i = 0; i < haystack.length(); i++) {
            //Find longest match: naive O(n^2)
            PinyinTrieNode currentNode = trie;
            PinyinTrieNode finalWord = null;
            int finalIndex = i;
            for (int j = i; j < haystack.length(); j++) {
                //add rest of current string to match
                currentNode = currentNode.getChild(toLowerChar(haystack.charAt(j)));
                if (currentNode == null) break;
                if (currentNode.isWord()) {
                    finalWord = currentNode;
                    finalIndex = j;
                }
            }
            // Requires at least two characters, so single-character words are never reported.
            // finalIndex only moves together with finalWord, so finalWord is set inside this
            // block.
            if (finalIndex > i) {
                int[] positions = new int[finalIndex - i + 1];
                for (int zIndex = 0; zIndex < positions.length; zIndex++)
                    positions[zIndex] = zIndex + i;
                PinyinMatch match = new PinyinMatch();
                match.setPositions(positions);
                match.setStart(i);
                match.setEnd(finalIndex);
                match.setScore(finalWord.getWeight());
                match.setText(finalWord.getText());
                matches.add(match);
            }
        }
        return matches;
    }

    /**
     * Relies on the static tries and pattern that getInstance loads.
     */
    public PinyinResult search(String text, char highReplaceChar) {
        return highlight(PinyinSearcher.prepareText(text), highReplaceChar);
    }

    /**
     * Lower-cases only ASCII A–Z by adding 32, e.g. 'Z' (90) becomes 'z' (122). Non-ASCII
     * upper-case letters stay as they are and so do not meet keys lower-cased by insertWord.
     */
    private static char toLowerChar(char c) {
        return (c >= 'A' && c <= 'Z') ? (char) (c + 32) : c;
    }
}
