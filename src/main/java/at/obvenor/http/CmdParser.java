/*
 * Pulls fields out of command strings by taking the substring between known markers. Any failure,
 * including a null message or markers out of the expected order, is printed and gives null.
 */
package at.obvenor.http;

public class CmdParser {
    public static String parseId(String message) {
        try {
            // Example: "Cmd=1,Id=42,Gname=abc,Time=9" yields "42", and
            // "Time=1&Stamp=2&User=bob&Other=x" yields "bob" through the second branch.
            if (message.contains("Cmd=") && message.contains("Id=") && message.contains("Gname=") && message.contains("Time=")) {
                //id
                return message.substring(message.indexOf("Id=") + 3, message.indexOf(",Gname"));
            }else if (message.contains("Time=") && message.contains("&Stamp=") && message.contains("&User=") && message.contains("&Other=")){
                return message.substring(message.indexOf("User=") + 5,message.indexOf("&Other="));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String parseGroupName(String message) {
        try {
            if (message.contains("Cmd=") && message.contains("Id=") && message.contains("Gname=") && message.contains("Time=")) {
                // The first example above gives "abc".
                return message.substring(message.indexOf("Gname=") + 6, message.indexOf(",Time"));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
