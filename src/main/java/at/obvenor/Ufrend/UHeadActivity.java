/*
 * Shows the signed-in user's large avatar and lets them change it in one of two ways: by choosing
 * one of twelve bundled pictures, or by picking a gallery image and cropping it with UCrop. Both
 * paths show the new image at once, set a compress flag in params and call uploadHead. uploadHead
 * saves the bitmap as a PNG file and posts it with the stored credentials on a single background
 * thread. The gallery path passes through onActivityResult twice: request 3 returns the picked
 * image and starts the crop, and request 69 returns the crop result. A successful upload sets
 * three update flags in the updateCache preferences.
 */
package at.obvenor.Ufrend;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.Toast;

import at.obvenor.Limagegroup.HttpHelper;
import at.obvenor.LCustomClass.DebugLog;
import at.obvenor.R;
import at.obvenor.account.AccountStore;
import at.obvenor.usetting.AvatarAdapter;

import com.davemorrissey.labs.subscaleview.ImageSource;
import com.davemorrissey.labs.subscaleview.SubsamplingScaleImageView;
import com.yalantis.ucrop.UCrop;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 头像界面类
 */
public class UHeadActivity extends UBaseActivity implements View.OnClickListener, AvatarAdapter.OnItemSelectedListener {

    private ImageView backButton;
    private ImageView moreButton;
    private SubsamplingScaleImageView headImageView;
    /**
     * Decoded from the cached big head file in onCreate; null when that file is missing or cannot
     * be decoded.
     */
    private Bitmap headBitmap;
    private Dialog pickDialog;
    private Uri imageUri;
    /**
     * Exact reply text that the upload task treats as success.
     */
    private static String successCode = "OK";
    /**
     * Index into headResIds of the bundled avatar picked in the dialog, or -1 for none. It is
     * static, so all instances share it, and it goes back to -1 whenever the dialog closes through
     * the close or change button.
     */
    public static int selectedHead = -1;
    /**
     * Extra upload fields. Only compress is set here: false for a bundled avatar and true for a
     * cropped photo, before each upload.
     */
    private Map<String, String> params = new HashMap<>();
    /**
     * One worker thread, so uploads run one at a time in the order they were started.
     */
    private ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Written by the upload worker thread with the server's reply.
     */
    private String result = "";


    /**
     * 存储处理后的图片
     */
    public static File saveBitmap(Bitmap bm, String picPath, String picName) throws IOException {
        // Creates the folder tree if needed, then writes the bitmap as PNG to picName inside it,
        // replacing any earlier file of that name. PNG is lossless, so the quality value 100 has
        // no effect.
        File f = new File(picPath);
        if (!f.exists()) {
            f.mkdirs();
        }
        File myCaptureFile = new File(picPath, picName);
        BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(myCaptureFile));
        bm.compress(Bitmap.CompressFormat.PNG, 100, bos);
        bos.flush();
        bos.close();
        return myCaptureFile;
    }

    /**
     * Order matters: the dialog builds its pictures in this order, so positions reported through
     * onSelected index this array, from 0 for the first female picture to 11 for the last male
     * one.
     */
    private static int[] headResIds = {
            R.drawable.pic_avatar_female1,
            R.drawable.pic_avatar_female2,
            R.drawable.pic_avatar_female3,
            R.drawable.pic_avatar_female4,
            R.drawable.avatar_female5,
            R.drawable.avatar_female6,
            R.drawable.pic_avatar_male1,
            R.drawable.pic_avatar_male2,
            R.drawable.pic_avatar_male3,
            R.drawable.pic_avatar_male4,
            R.drawable.avatar_male5,
            R.drawable.avatar_male6
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_uhead);
        // bindViews must run before loadHead, which hands headImageView to the loader and sets the
        // button listeners.
        loadHeadBitmap();
        bindViews();
        loadHead();
    }

    @Override
    protected void onDestroy() {
        // shutdown refuses new tasks but lets an upload that is already queued or running finish.
        executor.shutdown();
        super.onDestroy();
    }

    private void loadHeadBitmap() {
        headBitmap = BitmapFactory.decodeFile("/storage/emulated/0/Android/data/at.obvenor/cache/friendHead/bigHead/head_"
                + new AccountStore(this).getUserName());
    }

    /**
     * Loads the account's big head into headImageView through FriendAvatarLoader and wires the
     * back and more buttons.
     */
    private void loadHead() {
        FriendAvatarLoader loader = new FriendAvatarLoader(getApplicationContext(), headImageView, null,
                new AccountStore(this).getUserName(), true, true);
        loader.loadBigHead();
        backButton.setOnClickListener(this);
        moreButton.setOnClickListener(this);
    }

    private void bindViews() {
        backButton = (ImageView) findViewById(R.id.iv_back);
        headImageView = (SubsamplingScaleImageView) findViewById(R.id.ssv_head);
        moreButton = (ImageView) findViewById(R.id.iv_more);
    }

    private void showHeadDialog() {
        pickDialog = new Dialog(UHeadActivity.this, R.style.picker_dialog);
        View content = LayoutInflater.from(UHeadActivity.this).inflate(R.layout.dialog_uhead_change, null);
        GridView headArea = (GridView) content.findViewById(R.id.gv_head);
        View removeArea = content.findViewById(R.id.iv_close);
        removeArea.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                selectedHead = -1;
                pickDialog.cancel();
            }
        });
        // Each bundled picture is decoded afresh every time the dialog opens, paired with a 0
        // entry in selectedEntry for the adapter.
        List<Bitmap> allHeads = new ArrayList<>();
        List<Integer> selectedEntry = new ArrayList<>();
        for (int resId : headResIds) {
            allHeads.add(BitmapFactory.decodeResource(getResources(), resId));
            selectedEntry.add(0);
        }
        AvatarAdapter adapter = new AvatarAdapter(UHeadActivity.this, allHeads, selectedEntry);
        adapter.setOnItemSelectedListener(this);
        headArea.setAdapter(adapter);
        View headChange = content.findViewById(R.id.btn_head_change);
        View openPhoto = content.findViewById(R.id.btn_open_photo);
        headChange.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Tapping change with no pick shows a toast and leaves the dialog open.
                if (selectedHead == -1) {
                    Toast.makeText(getApplicationContext(), "请选择头像", Toast.LENGTH_SHORT).show();
                } else {
                    Bitmap head =
                            BitmapFactory.decodeResource(getResources(), headResIds[selectedHead]);
                    headImageView.setImage(ImageSource.bitmap(head));
                    try {
                        // compress is false for bundled pictures; the gallery path sends true.
                        params.put("compress", String.valueOf(false));
                        uploadHead(head);
                    } catch (IOException e) {
                        Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                    }
                    selectedHead = -1;
                    pickDialog.cancel();
                }
            }
        });
        openPhoto.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Request code 3 is matched in onActivityResult, which starts the crop on the
                // returned image.
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                        "image/*");
                startActivityForResult(intent, 3);
                pickDialog.cancel();
            }
        });
        pickDialog.setContentView(content);
        pickDialog.show();
    }

    private void startCrop() {
        // Writes the crop to small.jpg in the friendHead cache folder: square, at most 500 by 500
        // pixels, JPEG quality 90, with a round dimmed overlay. UCrop reports back with its
        // request code 69.
        UCrop uCrop = UCrop.of(imageUri, Uri.fromFile(new File("/storage/emulated/0/Android/data/at.obvenor/cache/friendHead", "small.jpg")));
        UCrop.Options options = new UCrop.Options();
        options.setCompressionQuality(90);
        options.setCircleDimmedLayer(true);
        uCrop = uCrop.withAspectRatio(1f, 1f)
                .withMaxResultSize(500, 500).withOptions(options);
        uCrop.start(this);
    }

    public void uploadHead(Bitmap bitmap) throws IOException {
        // The file is named head_ plus the user name, so each upload overwrites the account's
        // previous file.
        String path = saveBitmap(bitmap, "/storage/emulated/0/Android/data/at.obvenor/cache/friendHead",
                "head_" + new AccountStore(this).getUserName()).getPath();
        if (!path.equals("")) {
            if (!new File(path).isFile()) {
                Toast.makeText(this, "文件损坏！", Toast.LENGTH_SHORT).show();
            } else {
                // params is copied when the task is built, so a later change of compress for
                // another upload does not alter this one.
                final Map<String, String> uploadParams = new HashMap<>(params);
                Runnable networkTask = new Runnable() {
                    @Override
                    public void run() {
                        String url = ApiUrls.updateHeadPortraitUrl;
                        // Credentials are read on the worker thread, and the stored password is
                        // decrypted with AesUtil before it is sent with the file.
                        uploadParams.put("userName", new AccountStore(UHeadActivity.this.getApplicationContext()).getUserName());
                        uploadParams.put("password", AesUtil.decrypt(new AccountStore(
                                UHeadActivity.this.getApplicationContext()).getPassWord()));
                        result = HttpHelper.uploadFileWithParams(url, path, uploadParams);
                        // Only a reply exactly equal to "OK" sets the update flags; any other
                        // reply is just logged.
                        if (result.equals(successCode)) {
                            DebugLog.logError("updateHead", "success");
                            saveUpdateFlags();
                        } else {
                            DebugLog.logError("updateHead", "fail");
                        }
                    }
                };
                executor.execute(networkTask);
            }
        }
    }

    /**
     * Marks the head picture as changed for album, main and share through three booleans in
     * updateCache; apply writes them in the background.
     */
    private void saveUpdateFlags() {
        SharedPreferences.Editor editor =
                getSharedPreferences("updateCache", Context.MODE_PRIVATE).edit();
        editor.putBoolean("isUpdateHeadPicAlbum", true);
        editor.putBoolean("isUpdateHeadPicMain", true);
        editor.putBoolean("isUpdateHeadPicShare", true);
        editor.apply();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        switch (requestCode) {
            case 1:
                break;
            case 3: {
                if (data != null) {
                    // A cancelled pick gives null data, so nothing happens.
                    imageUri = data.getData();
                    if (imageUri != null) {
                        startCrop();
                    }
                }
                break;
            }
            case 69: {
                // The cropped image is read back from the fixed small.jpg path, not from data; the
                // intent is only checked to be present.
                if (resultCode == RESULT_OK && data != null) {
                    try {
                        Bitmap head = BitmapFactory.decodeFile("/storage/emulated/0/Android/data/at.obvenor/cache/friendHead/small.jpg");
                        headImageView.setImage(ImageSource.bitmap(head));
                        try {
                            params.put("compress", String.valueOf(true));
                            uploadHead(head);
                        } catch (IOException e) {
                            Toast.makeText(getApplicationContext(), "图片截取不成功！", Toast.LENGTH_SHORT).show();
                        }
                    } catch (Exception e) {
                        Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_SHORT).show();
                    }
                }
                break;
            }
        }
    }

    @Override
    public void onSelected(int position) {
        // Only records the choice; the dialog's change button applies it.
        selectedHead = position;
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.iv_more: {
                showHeadDialog();
                break;
            }
            case R.id.iv_back: {
                finish();
                break;
            }
        }
    }
}
