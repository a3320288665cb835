/*
 * Turns an incoming message string and its type code into a ChatMessage2 marked as received. Type
 * "0" is plain text. Other types are file messages whose bitmap is built here: "3" encodes the
 * text as a QR code, "1" and "5" load and scale a cached file named from the message, and types
 * ending in "2" add a play icon to the scaled image. The message id is stored as the time.
 */
package at.obvenor.Ufrend;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.google.zxing.WriterException;

import zxing.qrcode.QrCodeEncoder;

/**
 * Message builder
 */
class MessageBuilder {

    /**
     * Analyze message by type, and to build a message
     *
     * @param context   Context
     * @param message   Message
     * @param from      Sender's account
     * @param msgType   消息类型 ("0" 文字, "3" 二维码)
     * @param msgId     Message time
     * @return          Message
     */
    static ChatMessage2 buildMessage(Context context, String message, String from, String msgType, String msgId) {
        ChatMessage2 chatMessage2 = new ChatMessage2();
        chatMessage2.setMessage(message);
        chatMessage2.setFrom(from);
        chatMessage2.setMyChat(false);
        chatMessage2.setType(msgType);

        // msgType must not be null, since equals is called on it.
        if (!msgType.equals("0")) {
            //其它消息体
            chatMessage2.setFile(true);
            if (msgType.equals("3")) {
                //二维码
                chatMessage2.setFilePath("");
                Bitmap bitmap = null;
                try {
                    //消息内容转换为二维码
                    bitmap = QrCodeEncoder.encodeQrBitmap(message);
                } catch (WriterException e) {
                    e.printStackTrace();
                }
                chatMessage2.setFileBitmap(bitmap);
            } else if (msgType.equals("1") || msgType.equals("5")) {
                // The file name comes from ImageDownloader.getFileName on the message and is
                // looked up in the directory that ChatImageDirectory creates.
                String voicePath = "/storage/emulated/0/Android/data/at.obvenor/cache/chatImage/" + ImageDownloader.getFileName(message);
                chatMessage2.setFilePath(voicePath);
                Bitmap bitmap = BitmapScaler.scaleToAvatarSize(context, BitmapFactory.decodeFile("/storage/emulated/0/Android/data/at.obvenor/cache/chatImage/" + ImageDownloader.getFileName(message)));
                // A null result means the file is absent or could not be decoded; then no bitmap
                // is set and the message is flagged as downloaded.
                if (bitmap != null) {
                    chatMessage2.setFileBitmap(bitmap);
                } else {
                    chatMessage2.setFileBitmap(null);
                    chatMessage2.setDownloaded(true);
                }
            } else if (msgType.endsWith("2")) {
                //带播放图标的缩略图
                String imagePath = "/storage/emulated/0/Android/data/at.obvenor/cache/chatImage/" + ImageDownloader.getFileName(message);
                chatMessage2.setFilePath(imagePath);
                Bitmap decoded = BitmapFactory.decodeFile("/storage/emulated/0/Android/data/at.obvenor/cache/chatImage/" + ImageDownloader.getFileName(message));
                Bitmap scaled = BitmapScaler.scaleToAvatarSize(context, decoded);
                // When decoding gave nothing, the scaler passes null through and addPlayOverlay
                // returns null, so the message has no bitmap.
                Bitmap withPlayIcon = ImageUtils.addPlayOverlay(scaled, context);
                chatMessage2.setFileBitmap(withPlayIcon);
            }
        } else {
            chatMessage2.setFile(false);
        }
        chatMessage2.setTime(msgId);
        return chatMessage2;
    }
}
