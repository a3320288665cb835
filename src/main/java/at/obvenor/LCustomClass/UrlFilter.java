/*
 * Classifies scanned or received text by substring checks for query-style markers, without parsing
 * a URL, so the markers may appear in any order and anywhere in the text.
 */
package at.obvenor.LCustomClass;

import at.obvenor.usetting.UrlUtils;

/**
 * @Description: ur地址过滤
 */
public class UrlFilter {
    /**
     * True if the text is a group, stamp or add-user message, contains the allowLogin address, or
     * counts as an app URL by UrlUtils.
     */
    public static boolean matchesAnyFilter(String text) {
        return isGroupMessage(text) || isStampMessage(text) || isAddUserMessage(text) ||
                (text.contains("https://www.photo-cloud.example:8080/allowLogin") || UrlUtils.isAppUrl(text));
    }

    /**
     * All three patterns need Cmd=group, Id= and Gname=. The first also needs Time= and so is
     * covered by the third; together they amount to those three markers plus either Time= or
     * From=. The "Id=" check is also satisfied by the "GroupId=" marker.
     */
    public static boolean isGroupMessage(String text) {
        if (text.contains("Cmd=group") && text.contains("Id=") && text.contains("Gname=")
                && text.contains("Time=") && text.contains("GroupId=")) return true;
        if (text.contains("Cmd=group") && text.contains("Id=") && text.contains("Gname=")
                && text.contains("From=")) return true;
        return text.contains("Cmd=group") && text.contains("Id=") && text.contains("Gname=")
                && text.contains("Time=");
    }

    public static boolean isAddUserMessage(String text) {
        return text.contains("Cmd=adduser") && text.contains("Id=") && text.contains("Nick=") && text.contains("From=");
    }


    /**
     * Stamp, User and Other must be preceded by & while Time= need not be. So
     * "Time=1&Stamp=a&User=b&Other=c" matches, but a text whose only Stamp= is at the very start
     * does not.
     */
    public static boolean isStampMessage(String text) {
        return text.contains("Time=") && text.contains("&Stamp=")
                && text.contains("&User=") && text.contains("&Other=") ;

    }
}
