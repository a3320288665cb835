/*
 * Wraps text to a pixel width by inserting newlines. Regex matches are found once in the text with
 * carriage returns removed, and then each line is measured. Lines narrower than width are copied
 * whole; others are copied character by character. A match starting at the current position is
 * copied in one piece and counted as spaceSize + spaceSize / 3. The result is rebuilt from plain
 * text, so spans on strBuilder are not carried over.
 */
package at.obvenor.util;

import android.graphics.Paint;
import android.text.SpannableStringBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TextWrapper {
    /**
     * 文字自动换行
     * 变量说明：
     * width--换行后每行的长度
     * paint---画笔
     * strBuilder-----要换行的字符串
     * spaceSize-----匹配到的片段按 spaceSize + spaceSize / 3 计算宽度
     * pattern-----匹配整体保留片段的正则（去掉最后一个字符后使用）
     */
    public static SpannableStringBuilder wrapText(int width, Paint paint, SpannableStringBuilder strBuilder, int spaceSize, String pattern) {
        List<int[]> changePos = new ArrayList<>();
        String originStr = strBuilder.toString().replaceAll("\r", "");
        Pattern p = Pattern.compile(pattern.substring(0, pattern.length() - 1));
        Matcher m = p.matcher(originStr);
        while (m.find()) {
            changePos.add(new int[]{m.start(), m.end()});
        }
        // Carriage returns are already removed from originStr, so match offsets and lines agree.
        // Each line is wrapped on its own, with a newline appended after every line.
        String[] strArray = originStr.split("\n");
        StringBuilder sbNewStr = new StringBuilder();
        int lineStart = 0;
        for (String str : strArray) {
            // Match offsets refer to the whole text, and lineStart counts one extra for each
            // removed newline; in "ab\ncd" the second line starts at 3. Matches starting before
            // the current line are discarded.
            while (changePos.size() != 0 && changePos.get(0)[0] < lineStart) {
                changePos.remove(0);
            }
            float bubbleLen = paint.measureText(str);
            if (bubbleLen < width) {
                sbNewStr.append(str);
            } else {
                float dawLen = 0;
                for (int top = 0; top < str.length(); ) {
                    int changeStart = -1, changeEnd = -1;
                    if (changePos.size() != 0) {
                        changeStart = changePos.get(0)[0] - lineStart;
                        changeEnd = changePos.get(0)[1] - lineStart;
                        // A match that runs past the end of this line cannot be cut from str, so
                        // it is dropped and its characters are measured one by one.
                        if (changeStart == top && changeEnd > str.length()) {
                            changePos.remove(0);
                            changeStart = -1;
                        }
                    }
                    // 行首的内容即使放不下也要放入，否则会无限换行
                    boolean lineEmpty = dawLen == 0;
                    if (changeStart == top) {
                        // Integer division applies here: a spaceSize of 30 counts as 40 pixels,
                        // whatever the matched text is.
                        dawLen += (spaceSize + spaceSize/3);
                    } else {
                        float width1 = paint.measureText(String.valueOf(str.charAt(top)));
                        dawLen += width1;
                    }
                    // Example: with width 100 and characters 30 wide, three fit at 30, 60 and 90.
                    // The fourth reaches 120, so a newline is written and the same character is
                    // retried on the empty line, where it is accepted.
                    if (dawLen < width || lineEmpty) {
                        if (changeStart == top) {
                            sbNewStr.append(str.substring(changeStart, changeEnd));
                            top = top + (changeEnd - changeStart);
                            changePos.remove(0);
                        } else {
                            sbNewStr.append(String.valueOf(str.charAt(top)));
                            top++;
                        }
                    } else {
                        sbNewStr.append("\n");
                        dawLen = 0;
                    }
                }
            }
            sbNewStr.append("\n");
            lineStart += str.length() + 1;
        }
        if(sbNewStr.toString().endsWith("\n")){
            sbNewStr.deleteCharAt(sbNewStr.length()-1);
        }
        return new SpannableStringBuilder(sbNewStr);
    }

}
