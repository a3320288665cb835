/*
 * Handles a notification tap. It ignores system clock changes, nudges the chat, conversation and
 * home screens through their static handlers, marks the sender's conversation in the local
 * database, and opens the screen chosen by the "type" extra. Each handler is messaged only when
 * its screen has set one.
 */
package at.obvenor.Ufrend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import at.obvenor.LCustomClass.DebugLog;

public class UNotificationReceiver extends BroadcastReceiver
{
    public UNotificationReceiver()
    {

    }

    @Override
    public void onReceive(final Context context, Intent inte)
    {

        String action = inte.getAction();

        // A system time change also reaches this receiver; it is logged and nothing else happens.
        if(action!=null&&action.equals(Intent.ACTION_TIME_CHANGED))
        {
            DebugLog.logError(getClass().toString(),"时间被修改了");
            return;
        }

        // 0: 新消息, 1: 新好友, 2: 会话列表
        final int type = inte.getIntExtra("type",1);

        if(UChatActivity.messageHandler!=null)
        {
            UChatActivity.messageHandler.sendEmptyMessage(5);
        }

        String account = inte.getStringExtra("userName");

        if (account!=null&&!account.equals(""))
        {
            ConversationDb conDb=new ConversationDb(context);

            // Updates the sender's conversation with zeroed counts and the true flag. This is
            // skipped when the intent has no "userName" or an empty one.
            conDb.updateConversation(account,null,null,null,0,0,true);
        }

        if(UConversationActivity.handler!=null)
        {
            UConversationActivity.handler.sendEmptyMessage(11);
        }

        // currentChatUser is overwritten only when it is already set, so a null value stays null.
        if(UConversationActivity.currentChatUser!=null)
        {
            UConversationActivity.currentChatUser=account;
        }

        if(UHomeActivity.messageHandler!=null)
        {
            UHomeActivity.messageHandler.sendEmptyMessage(1);
        }

        Intent intentChat = null;

        // A missing "type" defaults to 1 and opens the friend request screen. Any value other than
        // 0, 1 or 2 leaves intentChat null, so nothing is opened.
        switch (type)
        {
            case 0:
            {
                intentChat = new Intent(context,UChatActivity.class);
                intentChat.putExtra("userName", account);
                // NEW_TASK is required because the receiver's context is not an activity.
                intentChat.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                break;
            }
            case 1:
            {
                intentChat = new Intent(context,UNewFriendsInfoActivity.class);
                intentChat.putExtra("account",account);
                intentChat.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                break;
            }
            case 2:
            {
                intentChat  = new Intent(context, UConversationActivity.class);
                intentChat.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                break;
            }
        }


        if (intentChat!=null)
        {
            context.startActivity(intentChat);
        }

        // The thread only sleeps 100 ms and touches no state.
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    Thread.sleep(100);

                } catch (InterruptedException e)
                {
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

}
