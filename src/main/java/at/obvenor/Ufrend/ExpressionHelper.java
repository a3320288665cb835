/*
 * Turns emoji text tokens in a string into inline images. Each regex match is mapped through the
 * EmojiItem list to a drawable name, loaded, and attached as an ImageSpan sized a third larger
 * than the given height. buildExpressionString marks up a fresh SpannableString and returns null
 * on any failure. applyExpressions marks up an existing builder in place and stops silently at the
 * first failure.
 */
package at.obvenor.Ufrend;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.util.Log;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ExpressionHelper {

    public static SpannableString buildExpressionString(Context context, String str,
                                                        List<EmojiItem> emojis, String facePattern, int orgHeight) {
        SpannableString spannableString = null;
        try {
            spannableString = buildExpressionSpan(context, str, emojis, facePattern, orgHeight);
        } catch (Exception ex) {
            // Any exception leaves spannableString null, so callers get null rather than the plain
            // text.
            Log.e("dealExpression", ex.getMessage());
        }
        return spannableString;
    }

    private static SpannableString buildExpressionSpan(Context context, String str, List<EmojiItem> list, String facePattern, int org_height) {
        SpannableString spannableString = new SpannableString(str);
        // The last character of facePattern is cut off before compiling, so callers pass the regex
        // followed by one extra character.
        Pattern p = Pattern.compile(facePattern.substring(0, facePattern.length() - 1));
        Matcher m = p.matcher(str);
        while (m.find()) {
            int start = m.start();
            int end = m.end();
            String gif = m.group();
            // There is no break, so if several items share the text, the last one's resource name
            // wins; an unmatched token is used as a resource name itself.
            for (EmojiItem item : list) {
                if (gif.equals(item.getText())) {
                    gif = item.getResourceName();
                }
            }
            int rId = context.getResources().getIdentifier(gif, "drawable", context.getPackageName());
            // An unknown name gives id 0 and getDrawable throws, which ends the whole pass.
            Drawable emoji = context.getResources().getDrawable(rId);
            if (emoji != null) {
                // The bounds are square and a third larger than the text height; for example, 30
                // gives 30 + 10 = 40 pixels.
                emoji.setBounds(0, 0, org_height + (org_height / 3), org_height + (org_height / 3));
            }
            ImageSpan span = new ImageSpan(emoji);
            spannableString.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        }
        return spannableString;
    }

    public static void applyExpressions(Context context, SpannableStringBuilder builder, int orgHeight, List<EmojiItem> list, String facePattern) {
        try {
            String str = builder.toString();
            Pattern p = Pattern.compile(facePattern.substring(0, facePattern.length() - 1));
            Matcher m = p.matcher(str);
            while (m.find()) {
                int start = m.start();
                int end = m.end();
                String gif = m.group();
                for (EmojiItem item : list) {
                    if (gif.equals(item.getText())) {
                        gif = item.getResourceName();
                    }
                }
                int rId = context.getResources().getIdentifier(gif, "drawable", context.getPackageName());
                Drawable emoji = context.getResources().getDrawable(rId);
                if (emoji != null) {
                    emoji.setBounds(0, 0, orgHeight + (orgHeight / 3), orgHeight + (orgHeight / 3));
                }
                ImageSpan span = new ImageSpan(emoji);

                // Spans set before an exception stay on the builder, because the catch below
                // discards the error.
                builder.setSpan(span, start, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        } catch (Exception ex) {
        }
    }
}
