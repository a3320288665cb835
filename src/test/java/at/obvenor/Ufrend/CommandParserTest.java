/*
 * Checks that CommandParser.extractUserId picks the user id out of comma-separated command
 * messages and ampersand-separated stamp messages, and returns an empty string for text it cannot
 * place.
 */
package at.obvenor.Ufrend;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The chat command parser: which user a command message names. */
public class CommandParserTest {
    @Test
    public void addUserCommandNamesTheUserBeforeNick() {
        assertEquals("alice", CommandParser.extractUserId("Cmd=adduser,Id=alice,Nick=Al"));
    }

    @Test
    public void stampMessageNamesTheUserBetweenUserAndOther() {
        assertEquals("bob", CommandParser.extractUserId("Time=1&Stamp=2&User=bob&Other=x"));
    }

    @Test
    public void groupCommandNamesTheSenderBeforeGroupName() {
        assertEquals("carol", CommandParser.extractUserId("Cmd=groupx,Id=carol,Gname=trip,Time=3"));
    }

    @Test
    public void shortOrUnknownMessageNamesNobody() {
        // A message too short or without any key the parser knows yields the empty string, not
        // null.
        assertEquals("", CommandParser.extractUserId("hi"));
        assertEquals("", CommandParser.extractUserId("plain text message"));
    }
}
