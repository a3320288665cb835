/*
 * Creates the fixed chat image cache directory on external storage when it does not already exist.
 */
package at.obvenor.Ufrend;

import java.io.File;

public class ChatImageDirectory {

    /**
     * 检查照片存放文件夹是否存在，如不存在则需创建
     */
    static void ensureChatImageDir() {
        File dir = new File("/storage/emulated/0/Android/data/at.obvenor/cache/chatImage");
        if (!dir.exists()) {
            dir.mkdirs();
        }
    }
}
