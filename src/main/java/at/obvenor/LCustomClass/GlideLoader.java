package at.obvenor.LCustomClass;

import java.util.regex.Pattern;

public class GlideLoader {
    // The same emoji ranges that NickNameDialog's input filter refuses.
    private static final Pattern EMOJI = Pattern.compile("[\ud83c\udc00-\ud83c\udfff]|[\ud83d\udc00-\ud83d\udfff]|[\u2600-\u27ff]");

    public static boolean containsEmoji(String text) {
        return EMOJI.matcher(text).find();
    }
}
