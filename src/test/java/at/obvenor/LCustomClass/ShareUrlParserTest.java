/*
 * Checks how ShareUrlParser splits stamp links and group links into fields, and how it builds a
 * file name from them.
 */
package at.obvenor.LCustomClass;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A stamped file's share link: its parts, and the file name built from them. */
public class ShareUrlParserTest {
    /**
     * Fields Time, Stamp, User and Other are joined by &, followed by a trailing ?P kind marker
     * that the Other value stops before.
     */
    private static final String PHOTO = "https://host/s?Time=20260101120000&Stamp=abc&User=alice&Other=note?P";

    @Test
    public void partsOfAStampLinkComeOutInTheirOrder() {
        assertEquals("20260101120000", ShareUrlParser.parseTime(PHOTO));
        assertEquals("abc", ShareUrlParser.parseStamp(PHOTO));
        assertEquals("alice", ShareUrlParser.parseUser(PHOTO));
        assertEquals("note", ShareUrlParser.parseOther(PHOTO));
    }

    @Test
    public void displayNameTakesItsExtensionFromTheKindMarker() {
        // The name is user, underscore, time, and the marker picks the extension: P gives JPG, V
        // gives MP4, A gives m4a.
        assertEquals("alice_20260101120000.JPG", ShareUrlParser.buildDisplayName(PHOTO));
        assertEquals("alice_20260101120000.MP4", ShareUrlParser.buildDisplayName(PHOTO.replace("?P", "?V")));
        assertEquals("alice_20260101120000.m4a", ShareUrlParser.buildDisplayName(PHOTO.replace("?P", "?A")));
    }

    @Test
    public void groupLinkGivesIdAndNameUpToTheNextField() {
        // Group fields are comma-separated, so each value ends at the next comma.
        String group = "Cmd=group,Id=42,Gname=trip,Time=1";
        assertEquals("42", ShareUrlParser.parseId(group));
        assertEquals("trip", ShareUrlParser.parseGroupName(group));
        assertEquals("7", ShareUrlParser.parseGroupId("https://share/details.html?GroupId=7"));
    }

    @Test
    public void aLinkWithoutItsFieldsGivesEmptyParts() {
        // A missing field yields an empty string rather than null.
        assertEquals("", ShareUrlParser.parseUser("nothing here"));
        assertEquals("", ShareUrlParser.parseGroupId("nothing here"));
    }
}
