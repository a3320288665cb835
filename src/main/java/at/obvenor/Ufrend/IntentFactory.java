package at.obvenor.Ufrend;

import android.content.Intent;

/**
 * Intent factory
 */
public class IntentFactory {

    public static Intent sendFileIntent(String fileType, String fileName, String recipient, String messageID) {
        Intent intent = new Intent();
        intent.setAction("com.xmpp.smack.sendfile");
        intent.putExtra("b_file_type", fileType);
        intent.putExtra("b_file_url", fileName);
        intent.putExtra("b_to", recipient);
        intent.putExtra("b_time", messageID);
        return intent;
    }

    static Intent sendMessageIntent(String message, String msgTo) {
        Intent intent = new Intent();
        intent.setAction("com.xmpp.smack.sendmessage");
        intent.putExtra("b_to", msgTo);
        intent.putExtra("b_body", message);
        return intent;
    }

    static Intent sendCodeIntent(String message, String recipient, String msgID) {
        Intent intent = new Intent();
        intent.setAction("com.xmpp.smack.sendcode");
        intent.putExtra("b_body", message);
        intent.putExtra("b_to", recipient);
        intent.putExtra("b_time", msgID);
        return intent;
    }

    /**
     * On request "delete a friend" result, send a broadcast
     *
     * @param recipient Recipient
     * @param confirmed Confirmed or not
     */
    static Intent deleteFriendsResultIntent(String recipient, String confirmed) {
        Intent intent = new Intent();
        intent.setAction("com.xmpp.smack.deletefriendsresult");
        intent.putExtra("b_to", recipient);
        intent.putExtra("com.xmpp.smack.deletefriendsresult", confirmed);
        return intent;
    }

    /**
     * On request "accept be friend" result
     *
     * @param recipient Recipient
     * @param confirmed Confirmed or not
     */
    static Intent acceptFriendResultIntent(String recipient, String confirmed) {
        Intent intent = new Intent();
        intent.setAction("com.xmpp.smack.accepttobefriendsresult");
        intent.putExtra("b_to", recipient);
        intent.putExtra("result", confirmed);
        return intent;
    }

    /**
     * On request "refuse be friend" result
     *
     * @param recipient Recipient
     * @param confirmed Confirmed or not
     */
    static Intent refuseFriendResultIntent(String recipient, String confirmed) {
        Intent intent = new Intent();
        intent.setAction("com.xmpp.smack.refusetobefriendsresult");
        intent.putExtra("b_to", recipient);
        intent.putExtra("result", confirmed);
        return intent;
    }

    /**
     * On request "add friend" result, we send this broadcast
     *
     * @param recipient Recipient
     * @param confirmed Confirmed or not
     */
    static Intent addFriendsResultIntent(String recipient, String confirmed) {
        Intent intent = new Intent();
        intent.setAction("com.xmpp.smack.addfriendsresult");
        intent.putExtra("b_to", recipient);
        intent.putExtra("com.xmpp.smack.deletefriendsresult", confirmed);
        return intent;
    }

    static Intent requestFriendsIntent(String from) {
        Intent intent = new Intent();
        intent.setAction("com.xmpp.smack.requestfriends");
        intent.putExtra("b_from", from);
        return intent;
    }

    /**
     * Friend's remarks has changed
     *
     * @param recipient Friend's name
     * @param confirmed New remarks
     */
    static Intent friendRemarksChangeIntent(String recipient, String confirmed) {
        Intent intent = new Intent();
        intent.setAction("com.friendremarkschange");
        intent.putExtra("f_name", recipient);
        intent.putExtra("f_remarks", confirmed);
        return intent;
    }

    /**
     * Online broadcast
     */
    static Intent onlineIntent() {
        Intent intent = new Intent();
        intent.setAction("at.obvenor.online");
        return intent;
    }

    /**
     * Offline broadcast
     */
    static Intent offlineIntent() {
        Intent intent = new Intent();
        intent.setAction("at.obvenor.offline");
        return intent;
    }

    /**
     * Offline broadcast on conflict
     */
    static Intent offlineConflictIntent() {
        Intent intent = new Intent();
        intent.setAction("at.obvenor.offline.conflict");
        return intent;
    }
}
