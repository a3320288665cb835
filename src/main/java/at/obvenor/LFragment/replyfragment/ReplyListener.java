/*
 * Callback that starts a reply to an account, given together with its display name.
 */
package at.obvenor.LFragment.replyfragment;

public abstract interface ReplyListener
{
    public abstract void onReply(String userName, String nickName);
}
