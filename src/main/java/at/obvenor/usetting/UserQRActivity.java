/*
 * Shows a user's name, nickname, head picture and QR code. The signed-in account from AccountStore
 * is the default, and the "userName" and "nickname" intent extras override it. The QR encodes a
 * comma-separated "Cmd=adduser" record carrying the id, the nickname and a fixed From field, drawn
 * at size 500 in black.
 */
package at.obvenor.usetting;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import at.obvenor.LCustomClass.CircleImageView;
import at.obvenor.QrCodeGenerator;
import at.obvenor.R;
import at.obvenor.Ufrend.UBaseActivity;
import at.obvenor.account.AccountStore;

public class UserQRActivity extends UBaseActivity implements View.OnClickListener{


	private ImageView iv_back;

	private CircleImageView	head1;
	private CircleImageView	head2;


	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		setContentView(R.layout.activity_user_qr);

		AccountStore accountstore = new AccountStore(UserQRActivity.this);
		String userName = accountstore.getUserName();
		String nick=accountstore.getUserNameOther();

		Intent intent = getIntent();

		if (intent.getStringExtra("userName")!=null)
		{
			userName = intent.getStringExtra("userName");
		}
		if (intent.getStringExtra("nickname")!=null)
		{
			nick = intent.getStringExtra("nickname");
		}

		((TextView)findViewById(R.id.editTextName1)).setText(userName);
		((TextView)findViewById(R.id.textViewNick1)).setText(nick);

		iv_back = (ImageView) findViewById(R.id.iv_back);
		iv_back.setOnClickListener(this);

		try
		{
			// The head picture is read from <headCacheDir>/head_<userName>, and decodeFile returns
			// null when that file is missing, leaving both heads empty. Any exception in this
			// block is only logged and also skips the QR code.
			Bitmap bmpHead = BitmapFactory.decodeFile(UAccountSettingActivity.headCacheDir
					+ "/head_" + userName);

			head1 = findViewById(R.id.imgViewName1);
			head2 = findViewById(R.id.imgViewName2);

			head1.setImageBitmap(bmpHead);
			head2.setImageBitmap(bmpHead);

			Bitmap bmpQR = QrCodeGenerator.createQrBitmap("Cmd=adduser,Id=" + userName + ",Nick="
					+ nick + ",From=" + "111", 500, Color.BLACK);
			((ImageView)findViewById(R.id.imageViewUserQR)).setImageBitmap(bmpQR);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public void onClick(View v)
	{
		// Both back ids finish the screen, but only iv_back is registered with this listener here.
		switch (v.getId())
		{
			case R.id.iv_back:
				finish();
				break;
			case R.id.tv_back:
				finish();
				break;
			default:
				break;
		}
	}
}
