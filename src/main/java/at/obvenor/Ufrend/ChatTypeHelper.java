/*
 * Maps a message to its type code: "0" when not a file, otherwise "2" for video, "5" for audio,
 * "1" for image and "3" for anything else.
 */
package at.obvenor.Ufrend;

import at.obvenor.LCustomClass.media.MediaFiles;

class ChatTypeHelper {
    static String chatType(boolean isFile, String atmcfile) {
        if (!isFile) {
            return "0";
        } else {
            return MediaFiles.isVideoFile(atmcfile) ? "2" : (MediaFiles.isAudioFile(atmcfile) ? "5" : (MediaFiles.isImageFile(atmcfile) ? "1" : "3"));
        }
    }
}
