/*
 * Chat settings screen for one friend, whose account arrives in the "friendAccount" extra. The
 * sound and vibration switches show global values from "at.setting". The ignore switch shows an
 * AppPrefs boolean keyed by the friend's account. All three are saved only in onPause. The
 * screen's rows let the user clear chat history with this friend after a confirmation, or open
 * UComplainActivity for the same account.
 */
package at.obvenor.Ufrend;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import at.obvenor.R;
import at.obvenor.LMyViewClass.MessageDialog;
import at.obvenor.prefs.AppPrefs;
import at.obvenor.ucomplain.UComplainActivity;

/**
 * 类描述：聊天设置
 */
public class UChatSettingActivity extends UBaseActivity implements View.OnClickListener {
      /**
       * The account is used as the AppPrefs key for the ignore switch, as the complaint respondent
       * and as the target of history deletion.
       */
      private String friendAccount;
      private Switch soundSwitch;   //声音提醒开关
      private Switch shakeSwitch;   //振动提醒开关
      private Switch ignoreSwitch;  //忽略信息开关
      /**
       * These hold only the starting values: initViews reads them and initEvents copies them into
       * the switches. After that the switches themselves are the state.
       */
      private boolean makeSound;
      private boolean shakeEnabled;
      private ImageView backButton;             //返回
      private LinearLayout deleteHistoryLayout; //删除聊天记录
      private RelativeLayout complainLayout;    //投诉用户

      @Override
      protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            setContentView(R.layout.u_activity_chat_setting);
            initViews();
            initEvents();
      }

      private void initViews() {
            soundSwitch = (Switch)findViewById(R.id.st_chat_sound);
            shakeSwitch = (Switch)findViewById(R.id.st_chat_shake);
            ignoreSwitch = (Switch)findViewById(R.id.st_chat_ignore);
            backButton = (ImageView)findViewById(R.id.iv_back);
            deleteHistoryLayout = (LinearLayout)findViewById(R.id.ll_delete_history);
            complainLayout = (RelativeLayout)findViewById(R.id.rl_complain);

            SharedPreferences preferences = getSharedPreferences("at.setting", MODE_PRIVATE);
            // Both options default to on when nothing is stored yet.
            makeSound = preferences.getBoolean("isMakeSound",true);
            shakeEnabled = preferences.getBoolean("isShake", true);
            friendAccount = getIntent().getStringExtra("friendAccount");
      }
      private void initEvents() {
            deleteHistoryLayout.setOnClickListener(this);
            complainLayout.setOnClickListener(this);
            backButton.setOnClickListener(this);
            soundSwitch.setChecked(this.makeSound);
            shakeSwitch.setChecked(this.shakeEnabled);
            ignoreSwitch.setChecked(AppPrefs.getBoolean(getApplicationContext(), friendAccount));
      }

      @Override
      protected  void onPause() {
            // The switches are written back when the screen pauses, not
            // on each toggle.
            AppPrefs.putBoolean(getApplicationContext(), friendAccount, ignoreSwitch.isChecked());
            // apply writes in the background, so the screen can close without waiting for the
            // disk.
            getSharedPreferences("at.setting", MODE_PRIVATE).edit().putBoolean("isMakeSound", soundSwitch.isChecked())
                        .putBoolean("isShake", shakeSwitch.isChecked()).apply();
            super.onPause();
      }

      @Override
      public void onClick(View view) {
            switch (view.getId()) {
                  case R.id.iv_back:
                  case R.id.tv_back:
                        finish();
                        break;
                  case R.id.ll_delete_history:
                        // The confirm or cancel choice comes back through handleDialogChoice.
                        MessageDialog dialog = new MessageDialog(this, R.style.MessageDialogStyle, "确认清空历史记录？", this::handleDialogChoice, R.layout.dialog_message);
                        dialog.show();
                        break;
                  case R.id.rl_complain:
                        Intent intent = new Intent(this, UComplainActivity.class);
                        // Passes type 0 together with the friend's account as the respondent.
                        intent.putExtra("type", 0);
                        intent.putExtra("respondent", friendAccount);  //被投诉用户
                        startActivity(intent);
                        break;
                  default:
            }
      }

      private void handleDialogChoice(Dialog dialog, boolean which) {
            // Both branches dismiss the dialog. Only the true branch deletes anything.
            if (which) {
                  dialog.dismiss();
                  ChatDatabase chatDatabase = new ChatDatabase(this);
                  int deleteCount = chatDatabase.deleteChatsWith(friendAccount);
                  // A count of zero, including when there were no chats to delete, shows the
                  // failure toast.
                  if(deleteCount != 0)
                        Toast.makeText(this, "该好友的聊天记录已经清空", Toast.LENGTH_SHORT).show();
                  else
                        Toast.makeText(this, "删除失败", Toast.LENGTH_SHORT).show();
            } else {
                  dialog.dismiss();
            }
      }
}
