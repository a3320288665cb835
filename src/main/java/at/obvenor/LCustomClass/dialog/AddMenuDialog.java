/*
 * Shows a small pop-up menu near the top-right corner of the screen with five rows, each of which
 * opens one activity. onCreate inflates the layout, positions the window, binds the rows and then
 * attaches their listeners, in that order because the listeners need the bound views. Each row
 * starts its activity through the context passed to the constructor and then dismisses the menu.
 */
package at.obvenor.LCustomClass.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;

import at.obvenor.Limagegroup.group.LCreateGroupInfo2Activity;
import at.obvenor.R;
import at.obvenor.ScanHistoryActivity;
import at.obvenor.Ufrend.UAddFriendsActivity;
import at.obvenor.Ufrend.UFriendsActivity;
import at.obvenor.util.ImageUtils;

import zxing.android.CaptureActivity;

public class AddMenuDialog extends Dialog {
    /**
     * Kept from the constructor so the row listeners can start activities from it.
     */
    Context context;
    private String emptyText = "";
    private LinearLayout addFriendLine;
    private LinearLayout friendListLine;
    private LinearLayout createGroupLine;
    private LinearLayout scanLine;
    private LinearLayout scanHistoryLine;

    public AddMenuDialog(Context context) {
        // The style passed to the superclass supplies the dialog's theme; its layout and position
        // are set later in onCreate.
        super(context, R.style.add_menu_dialog_style);
        this.context = context;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.layout_add_menu_dialog);

        float density = ImageUtils.getDensity(getContext());

        Window window = getWindow();
        WindowManager.LayoutParams wl = window.getAttributes();

        // With RIGHT|TOP gravity, x and y are measured from the right and top edges and are
        // converted from dp to pixels; at density 3.0 the menu sits 30 px from the right and 135
        // px from the top.
        wl.x = (int) (10 * density);
        wl.y = (int) (45 * density);
        wl.gravity = Gravity.RIGHT | Gravity.TOP;

        window.setAttributes(wl);

        // Binding must follow setContentView, otherwise findViewById returns null and
        // setClickListeners would throw.
        bindViews();

        setClickListeners();
    }

    private void setClickListeners() {
        // Every row follows the same pattern: build an explicit intent for one activity, start it
        // from the stored context, then dismiss the menu.
        addFriendLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UAddFriendsActivity.class);
                context.startActivity(intent);
                dismiss();
            }
        });
        friendListLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, UFriendsActivity.class);
                context.startActivity(intent);
                dismiss();
            }
        });
        createGroupLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(context, LCreateGroupInfo2Activity.class);
                context.startActivity(intent);
                dismiss();
            }
        });
        scanLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentScan = new Intent(context, CaptureActivity.class);
                context.startActivity(intentScan);
                dismiss();
            }
        });
        scanHistoryLine.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intentScanHistory = new Intent(context, ScanHistoryActivity.class);
                context.startActivity(intentScanHistory);
                dismiss();
            }
        });
    }

    /**
     * The casts assume each id is a LinearLayout in layout_add_menu_dialog; any other view type
     * there fails with ClassCastException.
     */
    private void bindViews(){
        addFriendLine = (LinearLayout)findViewById(R.id.add_friend_line);
        friendListLine = (LinearLayout)findViewById(R.id.friend_list_line);
        createGroupLine = (LinearLayout)findViewById(R.id.create_group_line);
        scanLine = (LinearLayout)findViewById(R.id.scan_line);
        scanHistoryLine = (LinearLayout)findViewById(R.id.scan_history_line);
    }

}
