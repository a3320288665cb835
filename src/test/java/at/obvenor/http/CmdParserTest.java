/*
 * Calls the static CmdParser methods on three message shapes: comma-separated key=value pairs with
 * Cmd=group, ampersand-separated pairs with a User key, and plain text.
 */
package at.obvenor.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The chat notification's parser: the sender and group of a group or stamp message. */
public class CmdParserTest {
    @Test
    public void groupMessageGivesSenderAndGroupName() {
        String m = "Cmd=group,Id=bob,Gname=trip,Time=1";
        assertEquals("bob", CmdParser.parseId(m));
        assertEquals("trip", CmdParser.parseGroupName(m));
    }

    @Test
    public void stampMessageGivesItsUserAndNoGroup() {
        // Here the sender comes from User, not Id, and the absence of a Gname key gives a null
        // group name.
        String m = "Time=1&Stamp=2&User=carol&Other=x";
        assertEquals("carol", CmdParser.parseId(m));
        assertNull(CmdParser.parseGroupName(m));
    }

    @Test
    public void plainTextGivesNothing() {
        assertNull(CmdParser.parseId("hello"));
    }
}
