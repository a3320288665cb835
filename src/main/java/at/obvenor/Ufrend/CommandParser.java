/*
 * Pulls a user id out of a command string in one of three text formats, returning an empty string
 * when no format matches or parsing fails.
 */
package at.obvenor.Ufrend;

class CommandParser {
    static String extractUserId(String command) {
        String userId = "";
        try {
            // Any command shorter than 11 characters throws here and is caught, so it yields an
            // empty string. For example, Cmd=adduser,Id=bob,Nick=B gives begin 15 and end 18,
            // hence bob.
            String prefix = command.substring(0, 11);
            if (prefix.equals("Cmd=adduser")) {
                int begin = command.indexOf("Id=") + "Id=".length();
                int end = command.indexOf(",Nick");
                userId = command.substring(begin, end);
            }
            else if (command.contains("&User=")) {
                int begin = command.indexOf("&User=") + "&User=".length();
                int end = command.indexOf("&Other=");
                if (begin >= 0 && end > 0) {
                    userId = command.substring(begin, end);
                }
            }
            else if (command.contains("Cmd=group")) {
                int begin = command.indexOf("Id=") + "Id=".length();
                int end = command.indexOf(",Gname=");
                if (begin >= 0 && end > 0) {
                    userId = command.substring(begin, end);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return userId;
    }
}
