/*
 * Scans the user's recorded local files on one background thread, keeps those whose QR text reads
 * as non-empty, sorts them and shows them in a three-column ImageGridAdapter grid. Results come
 * back through a main-thread Handler and are dropped if the view is gone. Long presses gather
 * paths into selectedPaths and show the menu. Upload passes a copy of the selection to
 * UploadDialog, and delete removes the files and their database records after a confirm dialog.
 * hideMenu clears the selection, and isInSelectMode reads the menu's visibility.
 */
package at.obvenor.Limagegroup.local;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import at.obvenor.LCustomClass.ShareUrlParser;
import at.obvenor.LCustomClass.dialog.UploadDialog;
import at.obvenor.LCustomClass.media.MediaFiles;
import at.obvenor.LMyViewClass.MessageDialog;
import at.obvenor.Limagegroup.adapter.ImageGridAdapter;
import at.obvenor.Lvideo.CodeUtils;
import at.obvenor.R;
import at.obvenor.cleanup.PictureDbHelper;
import at.obvenor.util.BitmapUtils;
import at.obvenor.util.ImageUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Second page (QR codes) of the local album LLocalActivity: the user's local files from which a QR
 * code is recognised the way LocalAllFragment reads one for sharing (a picture's stamped code, a
 * video frame's code, the stored code of an audio file). A tap opens the local viewer; a long press
 * selects the file and shows the menu (upload, delete), which back hides again.
 */
public class LocalQRCodeFragment extends Fragment {

    /**
     * The adapter's own backing list, passed by reference. It is changed only on the main thread
     * and followed by a notify.
     */
    private final ArrayList<String> codePaths = new ArrayList<>();
    private final List<String> selectedPaths = new ArrayList<>();
    private ExecutorService executor;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private RecyclerView recyclerView;
    private TextView emptyText;
    private LinearLayout menuLine;
    private ImageGridAdapter adapter;
    /**
     * The stored user name, or empty if none is stored. It is passed to the database query, the
     * bitmap loader and the file-name builder.
     */
    private String userName = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_local_qrcode, container, false);
        recyclerView = root.findViewById(R.id.qr_recycler);
        emptyText = root.findViewById(R.id.qr_empty_tv);
        menuLine = root.findViewById(R.id.qr_menu_line);
        root.findViewById(R.id.qr_upload_tv).setOnClickListener(v -> uploadSelected());
        root.findViewById(R.id.qr_delete_tv).setOnClickListener(v -> deleteSelected());
        recyclerView.setLayoutManager(new GridLayoutManager(getContext(), 3));
        adapter = new ImageGridAdapter(getActivity(), recyclerView, codePaths, true);
        adapter.setItemLongClickListener(this::select);
        recyclerView.setAdapter(adapter);
        userName = requireContext().getSharedPreferences("at.obvenor", Context.MODE_PRIVATE).getString("userName", "");
        // Each new view gets its own executor. onDestroyView calls shutdownNow on it, which
        // interrupts a scan still in progress.
        executor = Executors.newSingleThreadExecutor();
        executor.execute(this::findCodedFiles);
        return root;
    }

    @Override
    public void onDestroyView() {
        executor.shutdownNow();
        adapter.release();
        super.onDestroyView();
    }

    /** Runs on the executor: recognises each local file's code and shows those that carry one. */
    private void findCodedFiles() {
        // The fragment may be detached by the time the task runs. In that case the scan is
        // skipped.
        Context context = getContext();
        if (context == null)
            return;
        List<String> found = new ArrayList<>();
        for (String path : new PictureDbHelper(context).getPicturePaths(userName)) {
            // Files listed in the database but missing on disk are dropped before any decoding.
            if (new File(path).exists() && !TextUtils.isEmpty(readCode(context, path)))
                found.add(path);
        }
        Collections.sort(found, new ImageUtils.ATNameComparator());
        // The finished list is handed to the main thread, since show touches views.
        mainHandler.post(() -> show(found));
    }

    private String readCode(Context context, String path) {
        // For an audio file the stored code is looked up by its built file name. Videos use
        // scanQrCode and pictures decodeQrText. A null result becomes "", which the caller's
        // isEmpty check filters out.
        if (MediaFiles.isAudioFile(path))
            return CodeUtils.loadCodeContent(context, ShareUrlParser.buildFileName(path, userName));
        Bitmap bitmap = BitmapUtils.loadBitmap(path, userName);
        if (bitmap == null)
            return "";
        String code = MediaFiles.isVideoFile(path) ? ImageUtils.scanQrCode(bitmap) : ImageUtils.decodeQrText(bitmap);
        return code == null ? "" : code;
    }

    private void show(List<String> found) {
        // After onDestroyView getView() is null, so a scan that finishes late is discarded.
        if (recyclerView == null || getView() == null)
            return;
        codePaths.clear();
        codePaths.addAll(found);
        adapter.notifyDataSetChanged();
        emptyText.setVisibility(codePaths.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void select(int position) {
        // Ignores a position past the end of the list.
        if (position >= codePaths.size())
            return;
        String path = codePaths.get(position);
        // The same file is never added twice. A long press only adds and never unselects.
        if (!selectedPaths.contains(path))
            selectedPaths.add(path);
        menuLine.setVisibility(View.VISIBLE);
    }

    public boolean isInSelectMode() {
        return menuLine != null && menuLine.getVisibility() == View.VISIBLE;
    }

    public void hideMenu() {
        selectedPaths.clear();
        if (menuLine != null)
            menuLine.setVisibility(View.GONE);
    }

    private void uploadSelected() {
        // The dialog gets a copy because hideMenu clears selectedPaths on dismiss.
        UploadDialog dialog = new UploadDialog(requireContext(), new ArrayList<>(selectedPaths), null);
        dialog.setOnDismissListener(d -> hideMenu());
        dialog.show();
    }

    private void deleteSelected() {
        Context context = requireContext();
        new MessageDialog(context, R.style.dialog, getString(R.string.localqr_delete_confirm),
                new MessageDialog.OnDialogClickListener() {
                    @Override
                    public void onClick(Dialog dialog, boolean confirm) {
                        if (confirm) {
                            PictureDbHelper pictures = new PictureDbHelper(context);
                            for (String path : selectedPaths) {
                                File file = new File(path);
                                if (file.exists()) {
                                    file.delete();
                                    // The broadcast asks the media scanner to rescan the path so
                                    // the deleted file leaves the media store.
                                    context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(file)));
                                }
                                // The database record is removed even when the file was already
                                // missing on disk.
                                pictures.deletePicture(ShareUrlParser.buildFileName(file.getName(), userName));
                                // Removing from codePaths inside the loop is safe here because the
                                // loop iterates selectedPaths, a different list.
                                codePaths.remove(path);
                            }
                            adapter.notifyDataSetChanged();
                            emptyText.setVisibility(codePaths.isEmpty() ? View.VISIBLE : View.GONE);
                            hideMenu();
                            Toast.makeText(context, R.string.localqr_deleted, Toast.LENGTH_SHORT).show();
                        }
                        // The dialog is dismissed whether or not the user confirmed.
                        dialog.dismiss();
                    }
                }, R.layout.item_local_delete).show();
    }
}
