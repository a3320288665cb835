/*
 * Reads the emoji definitions from the uemotions.xml asset into a list of EmojiItem objects using
 * a pull parser. Each emotion element becomes one item: its resource name comes from the code
 * child and its text from the name child. Items are appended in document order.
 */
package at.obvenor.Ufrend;

import android.content.Context;
import android.util.Xml;

import at.obvenor.util.StreamWriter;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;

public class EmotionLoader {
	public static List<EmojiItem> loadEmotions(Context context){
        XmlPullParser xmlPullParser = Xml.newPullParser();
	    EmojiItem emoji = new EmojiItem();
	    List<EmojiItem> emojiList = new ArrayList<>();
	    String emojiJ = "uemotions.xml";

	    InputStream inputStream = null;
        try {
            inputStream = context.getAssets().open(emojiJ);
        } catch (IOException | NullPointerException e) {
            // A missing asset or a null context ends the load with an empty list instead of an
            // exception.
            e.printStackTrace();
            return emojiList;
        }
        try {
            xmlPullParser.setInput(inputStream, "UTF-8");
            int event = xmlPullParser.getEventType();
            while (event != XmlPullParser.END_DOCUMENT) {
                switch (event) {
                    case XmlPullParser.START_DOCUMENT:
                        break;
                    case XmlPullParser.START_TAG:
                        if ("emotion".equals(xmlPullParser.getName())) {
                            emoji = new EmojiItem();
                        }else if ("code".equals(xmlPullParser.getName())) {
							// emoji is set to null after each emotion element closes, so code or
							// name tags outside an emotion element are ignored.
							if (emoji != null) {
								emoji.setResourceName(xmlPullParser.nextText());
                            }
						}else if ("name".equals(xmlPullParser.getName())) {
							if (emoji != null)
								emoji.setText(xmlPullParser.nextText());
                        }
                        break;
                    case XmlPullParser.END_TAG:
                        if ("emotion".equals(xmlPullParser.getName())) {
                            emojiList.add(emoji);
                            emoji = null;
                        }
                        break;
                }
                event = xmlPullParser.next();
            }
        } catch (Exception e) {
            // A parse error stops the loop but keeps the items already completed, so a malformed
            // file returns a partial list.
            e.printStackTrace();
        } finally {
            StreamWriter.closeQuietly(inputStream);
        }
        return emojiList;
	}
}
