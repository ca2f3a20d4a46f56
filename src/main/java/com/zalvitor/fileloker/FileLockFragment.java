/*
 * Shows a browsable list of storage volumes and their folders, and lets the user tick files to
 * lock or unlock them in place. Locking negates each of a file's first 1024 bytes modulo 256 and
 * appends a fixed suffix to its name. Unlocking runs the same byte routine and strips the suffix,
 * so one routine serves both directions. mFileList holds the rows the inner adapter draws, while
 * mMultiFileList and mStatus hold the current selection and whether it is a lock or unlock batch.
 * Batches run on a worker thread and post back through a handler, which refreshes the list and
 * clears the selection. A broadcast receiver swaps between the listing and a no-storage message as
 * media comes and goes.
 */
package com.zalvitor.fileloker;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.XmlResourceParser;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.provider.MediaStore;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;

import java.io.File;
import java.io.FileFilter;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;

import org.xmlpull.v1.XmlPullParserException;

public class FileLockFragment extends Fragment {
    private static final String TAG = "FileLock";
    /**
     * Selection-mode values for mStatus: nothing selected, a batch of unlocked files to lock, or a
     * batch of locked files to unlock.
     */
    private static final int NOTHING_STATUS = 0;
    private static final int LOCK_STATUS = 1;
    private static final int UNLOCK_STATUS = 2;
    /**
     * Name suffix that marks a locked file; lockFile appends it and unLockFile removes exactly
     * this many trailing characters.
     */
    private static final String LOCK_TYPE = ".dflock";
    /**
     * Saved in onAttach and used as the context for the resolver, adapter, dialogs, toasts and
     * receiver registration.
     */
    private Activity mActivity;
    private TextView mPathView;
    private ListView mListView;
    private ToggleButton mSelectAllView;
    private LinearLayout mLockBar;
    private Button mLockView;
    private LinearLayout mNoSDCard;
    private TextView mNoSDCardStr;
    /**
     * Storage volume paths from SDCardUtils. They are listed at the virtual root, decide when back
     * returns to that root, and are handed to the media scanner in onStop.
     */
    private ArrayList<String> mRootPaths;
    private FileAdapter mAdapter;
    /**
     * Set by the first checkbox ticked, to lock or unlock by that file's type, and reset to
     * NOTHING_STATUS by exitSelectionMode. It decides which rows can be ticked and what the action
     * button does.
     */
    private int mStatus = NOTHING_STATUS;
    /**
     * Rows the adapter shows; rebuilt by initRootPath and makeFileList.
     */
    private ArrayList<FileInfo> mFileList = new ArrayList<FileInfo>();
    /**
     * Ticked rows, holding the same FileInfo objects as mFileList so their mIsChecked flags stay
     * in step. The worker threads read it and the posted result clears it.
     */
    private ArrayList<FileInfo> mMultiFileList = new ArrayList<FileInfo>();
    /**
     * Maps a file name to the MIME type given to the viewer intent; filled from the mimetype XML
     * resource.
     */
    private TypeParser mTypes;
    /**
     * "/" stands for the virtual root that lists the storage volumes, not for a real folder
     * listing.
     */
    private String mCurrentFolder = "/";
    /**
     * At most one progress dialog at a time; null when none is shown.
     */
    private Dialog mWaitDlg = null;
    /**
     * Created on the thread that builds the fragment, so worker threads post their UI updates
     * through it.
     */
    private Handler mHander = new Handler();
    /**
     * Set in init and read later by isMediaScannerScanning.
     */
    private static ContentResolver mFilesResover;
    /**
     * Set whenever encryptFile runs on a file; onStop then asks the media scanner to rescan the
     * volumes so renamed files are seen.
     */
    private boolean mHaveFileBeEncrypted = false;
    // Cleared by the lock or unlock thread when a file fails; read by its toast.
    private boolean mAllFilesDone;

    /**
     * Keeps the activity for use as a context; everything from init onward reads mActivity.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        mActivity = activity;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // Inflated without attaching to the container, because the fragment's view is added to the
        // container by the fragment machinery.
        return inflater.inflate(R.layout.file_lock, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        init(view);
    }

    private void init(View view) {
        Log.d(TAG, "onViewCreated");

        mPathView = view.findViewById(R.id.path);
        mListView = view.findViewById(R.id.list);
        mLockView = view.findViewById(R.id.privacy);
        mLockView.setOnClickListener(mLockViewClicked);
        mLockBar = view.findViewById(R.id.lock_bar);
        mSelectAllView = view.findViewById(R.id.select_all);
        mSelectAllView.setOnClickListener(mSelectAllClicked);
        mNoSDCard = view.findViewById(R.id.no_sd_card);
        mNoSDCardStr = view.findViewById(R.id.no_sd_card_str);
        mFilesResover = mActivity.getContentResolver();

        // This empty default instance stays in use if the XML resource fails to parse.
        mTypes = new TypeParser();
        XMLParser parser = new XMLParser();
        XmlResourceParser mimeTypeXml = getResources().getXml(R.xml.mimetype);
        try {
            mTypes = parser.fromXmlResource(mimeTypeXml);
        } catch (XmlPullParserException e1) {
            e1.printStackTrace();
        }

        // The adapter reads mFileList directly, so every listing change must be followed by
        // notifyDataSetChanged.
        mAdapter = new FileAdapter(mActivity);
        mListView.setAdapter(mAdapter);
        mListView.setOnItemClickListener(mClickFile);

        // Shows the volume list first, then starts listening for storage changes; that receiver is
        // unregistered in onDestroy.
        initRootPath();
        initIntentFilter();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onStop() {
        super.onStop();
        // Rescans only if a file went through encryptFile, since locking renames files in place.
        if(mHaveFileBeEncrypted) {
            scanSDCard();
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in initIntentFilter; the waiting dialog is dropped too so it
        // does not outlive the activity.
        mActivity.unregisterReceiver(mReceiver);
        dismissWaitingDialog();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Returns true only when the scanner query yields exactly one row whose volume is "external".
     * A null cursor or an UnsupportedOperationException gives false.
     */
    private boolean isMediaScannerScanning() {
        boolean result = false;
        ContentResolver resolver = mFilesResover;
        Cursor cursor = null;
        try {
            cursor = resolver.query(MediaStore.getMediaScannerUri(), new String[] { MediaStore.MEDIA_SCANNER_VOLUME }, null,
                                    null, null);
        } catch (UnsupportedOperationException ex) {
        }

        if (cursor != null) {
            if (cursor.getCount() == 1) {
                cursor.moveToFirst();
                result = "external".equals(cursor.getString(0));
             }
             cursor.close();
        }

        return result;
    }

    private void initIntentFilter() {
        // Media broadcasts carry a file: data URI, so without the data scheme below none of these
        // actions would match.
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_MOUNTED);
        intentFilter.addAction(Intent.ACTION_MEDIA_UNMOUNTED);  
        intentFilter.addAction(Intent.ACTION_MEDIA_SHARED);
        intentFilter.addAction(Intent.ACTION_MEDIA_REMOVED);  
        intentFilter.addAction(Intent.ACTION_MEDIA_BAD_REMOVAL);  
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_STARTED);  
        intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);  
        intentFilter.addAction(Intent.ACTION_MEDIA_EJECT);  
        intentFilter.addDataScheme("file");  
        mActivity.registerReceiver(mReceiver, intentFilter);
    }

    /**
     * Hides the list and picks a message in priority order: shared, then removed or unmounted,
     * then scanning in progress, else a generic error. For example, an eject broadcast while the
     * scanner is idle shows the error text.
     */
    private void showNoSDCardView(String action) {
        mListView.setVisibility(View.INVISIBLE);  
        mNoSDCard.setVisibility(View.VISIBLE);
        boolean isMediaScanning = isMediaScannerScanning();
        if (action.equals(Intent.ACTION_MEDIA_SHARED)) {
            mNoSDCardStr.setText(R.string.sdcard_busy_txt);
        } else if (action.equals(Intent.ACTION_MEDIA_REMOVED) || action.equals(Intent.ACTION_MEDIA_UNMOUNTED)) {
            mNoSDCardStr.setText(R.string.sdcard_removed_txt);
        } else if (isMediaScanning) {
            mNoSDCardStr.setText(R.string.sdcard_scanning_txt);
        } else {
            mNoSDCardStr.setText(R.string.sdcard_error_txt);
        }
    }

    /**
     * Builds the virtual root listing with one row per volume path. A path is labelled internal
     * when it equals the primary external storage path and external otherwise.
     */
    private void initRootPath() {
        String internalSDCard = Environment.getExternalStorageDirectory().getPath();
        mRootPaths = SDCardUtils.getSDCardPaths(mActivity);

        // Also clears any no-storage message, since a fresh root listing is shown as reachable
        // storage.
        mPathView.setText(mCurrentFolder);
        mNoSDCard.setVisibility(View.INVISIBLE);
        mListView.setVisibility(View.VISIBLE);
        mFileList.clear();
        for (String path : mRootPaths) {
            File file = new File(path);
            FileInfo fileInfo = new FileInfo();
            fileInfo.mIsFolder = file.isDirectory();
            fileInfo.mFileName = getString(path.equals(internalSDCard) ? R.string.internal_sd : R.string.external_sd);
            if(!fileInfo.mIsFolder) {
                int pos = fileInfo.mFileName.lastIndexOf(".");
                if (pos >= 0) {
                    fileInfo.mFileType = file.getName().substring(pos).toLowerCase();
                } else {
                    fileInfo.mFileType = "";
                }
            }
            fileInfo.mFilePath = file.getAbsolutePath();
            fileInfo.mFileSize = Util.formatSize(file.length());
            fileInfo.mMimeType = MediaFile.getFileType(file.getAbsolutePath());
            mFileList.add(fileInfo);
        }
        mAdapter.notifyDataSetChanged();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
       // Only delegates, so after a grant the user must tap the row again to open it.
       super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    /**
     * Back-key handler. It returns true when it used the key, and false to let the caller handle
     * it, at the virtual root or when primary storage is not mounted. The order is: leave
     * selection mode first, then go from a volume root to the root list, otherwise move to the
     * parent folder.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                return false;
            if(mMultiFileList.size() > 0) {
                exitSelectionMode();
            } else {
                boolean isRoot = false;
                // A folder counts as a volume root only when it equals one of mRootPaths exactly.
                Iterator<String> it = mRootPaths.iterator();
                while(it.hasNext()) {
                    if(it.next().equals(mCurrentFolder)) {
                        isRoot = true;
                        break;
                    }
                }

                if(mCurrentFolder.equals("/")) {
                    return false;
                } else if(isRoot) {
                    mCurrentFolder = "/";
                    initRootPath();
                } else {
                    // getParent is null at the filesystem root, and makeFileList then leaves the
                    // listing unchanged.
                    makeFileList(new File(mCurrentFolder).getParent());
                    mAdapter.notifyDataSetChanged();
                }
            }
            return true;
        }

        return false;
    }

    /**
     * Replaces mFileList with the non-hidden entries of filePath, sorted by name, and makes
     * filePath the current folder. For a null path or a non-directory it returns false and changes
     * only the no-storage view. Callers must notify the adapter afterwards.
     */
    private boolean makeFileList(String filePath) {
        boolean isComplete = false;
        if(mNoSDCard.getVisibility() != View.INVISIBLE) {
            mNoSDCard.setVisibility(View.INVISIBLE);
            mListView.setVisibility(View.VISIBLE);
        }
        // Refresh the dir list.
        if(filePath == null)
            return isComplete;

        File file = new File(filePath);
        if(file.isDirectory()) {
            isComplete = true;
            mCurrentFolder = filePath;
            mPathView.setText(mCurrentFolder);
            mFileList.clear();
            // Entries whose names start with a dot are skipped.
            File[] files = file.listFiles(new FileFilter() {
                public boolean accept(File file) {
                    if(file.getName().startsWith("."))   
                        return false;
                    else 
                        return true;
                }
            });

            // listFiles gives null when the folder cannot be read; the folder is still entered,
            // with an empty list.
            if(files == null)
                return true;

            Arrays.sort(files, new SortUtils.CompratorByName());

            for(File f : files) {
                FileInfo fileInfo = new FileInfo();
                fileInfo.mIsFolder = f.isDirectory();
                fileInfo.mFileName = f.getName();
                if(!fileInfo.mIsFolder) {
                    // The type is the lowercase extension with its dot, e.g. "Photo.JPG" gives
                    // ".jpg"; a name with no dot gets an empty type.
                    int pos = fileInfo.mFileName.lastIndexOf(".");
                    if (pos >= 0) {
                        fileInfo.mFileType = f.getName().substring(pos).toLowerCase();
                    } else {
                        fileInfo.mFileType = "";
                    }
                }
                fileInfo.mFilePath = f.getAbsolutePath();
                fileInfo.mFileSize = Util.formatSize(f.length());
                fileInfo.mMimeType = MediaFile.getFileType(f.getAbsolutePath());
                mFileList.add(fileInfo);
            }
        }

        return isComplete;
    }

    /**
     * Unticks every selected row, drops the selection and hides the lock bar; rows redraw only
     * after the caller notifies the adapter.
     */
    private void exitSelectionMode() {
        int size = mMultiFileList.size();
        if(size > 0) {
            for(int i=0; i<size; i++) {
                mMultiFileList.get(i).mIsChecked = false;
            }
            mMultiFileList.clear();
        }
        mStatus = NOTHING_STATUS;
        mLockBar.setVisibility(View.GONE);
    }

    /**
     * Hands each volume root to the media scanner, with no MIME hints and no completion callback.
     */
    private void scanSDCard() {
        String[] paths = new String[mRootPaths.size()];
        mRootPaths.toArray(paths);
        MediaScannerConnection.scanFile(mActivity, paths, null, null);
    }

    /**
     * The dialog is indeterminate and swallows the back key, so it stays up until the worker posts
     * dismissWaitingDialog.
     */
    private void showWaitingDialog() {
        if(mWaitDlg == null) {
            mWaitDlg = ProgressDialog.show(mActivity, null, getResources().getString(R.string.wait), true, true);
            mWaitDlg.setOnKeyListener(new Dialog.OnKeyListener() {  
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    if (keyCode == KeyEvent.KEYCODE_BACK)  
                        return true;  
                    else   
                        return false;
                }  
            });
        }
    }

    private void dismissWaitingDialog() {
        if(mWaitDlg != null) {
            // Nulled after cancel so the next showWaitingDialog builds a fresh dialog.
            mWaitDlg.cancel();
            mWaitDlg = null;
        }
    }

    /**
     * Runs the batch that matches the current mode; in NOTHING_STATUS the click does nothing.
     */
    private View.OnClickListener mLockViewClicked = new View.OnClickListener() {
        public void onClick(View v) {
            if(mStatus == LOCK_STATUS) {
                setFilesAsPrivacy();
            } else if(mStatus == UNLOCK_STATUS) {
                removeFilesFromPrivacy();
            }
        }
    };

    // Ticks every file that the bar's action applies to: locked ones when unlocking, others when locking.
    private View.OnClickListener mSelectAllClicked = new View.OnClickListener() {
        public void onClick(View v) {
            if(!mSelectAllView.isChecked()) {
                exitSelectionMode();
            } else {
                for(FileInfo fileInfo : mFileList) {
                    // The type test must agree with the mode. In UNLOCK_STATUS a locked file gives
                    // true == true and is ticked, while an unlocked one gives false == true and is
                    // left; folders and rows already ticked are skipped.
                    if(!fileInfo.mIsFolder && !fileInfo.mIsChecked
                            && (MediaFile.FILE_TYPE_LOCKED == fileInfo.mMimeType.fileType) == (mStatus == UNLOCK_STATUS)) {
                        fileInfo.mIsChecked = true;
                        mMultiFileList.add(fileInfo);
                    }
                }
            }
            mAdapter.notifyDataSetChanged();
        }
    };

    /**
     * Locks every selected row on a worker thread so file I/O stays off the UI thread; an empty
     * selection only shows a toast.
     */
    private void setFilesAsPrivacy() {
        if(mMultiFileList.size() <= 0) {
            Toast.makeText(mActivity, R.string.no_selected_file, Toast.LENGTH_SHORT).show();
            return;
        }
        showWaitingDialog();

        new Thread(new Runnable() {
            public void run() {
                Log.e(TAG, "Begin");
                // Reset per batch; lockFile clears it on any failure and the posted toast reports
                // it.
                mAllFilesDone = true;
                int size = mMultiFileList.size();
                for(int i=0; i<size; i++) {
                    FileInfo fileInfo = mMultiFileList.get(i);
                    if(fileInfo.mIsFolder) {
                        lockFolder(fileInfo.mFilePath);
                    } else {
                        lockFile(fileInfo.mFilePath);
                    }
                }

                // UI work goes back through the handler because views may only be touched on the
                // thread that owns them.
                mHander.post(new Runnable() {
                             public void run() {
                                 dismissWaitingDialog();
                                 // The selection is dropped before refreshList rebuilds the
                                 // listing, whose new FileInfo objects start unticked.
                                 mMultiFileList.clear();
                                 refreshList();
                                 Toast.makeText(mActivity, mAllFilesDone ? R.string.lock_files_sucess : R.string.lock_files_fail, Toast.LENGTH_LONG).show();
                                 mSelectAllView.setChecked(false);
                             }
                        });

                Log.e(TAG, "End");
            }
        }).start();
    }

    /**
     * Reloads the current folder and leaves selection mode; runs after each batch.
     */
    private void refreshList() {
        makeFileList(mCurrentFolder);
        mAdapter.notifyDataSetChanged();
        mStatus = NOTHING_STATUS;
        exitSelectionMode();
    }

    /**
     * Transforms the bytes in place first, then renames to the name plus LOCK_TYPE, e.g. "a.jpg"
     * becomes "a.jpg.dflock". Running encryptFile twice restores the original bytes, which is what
     * unLockFile and the failed-rename path rely on.
     */
    private void lockFile(String fileName) {
        if(!encryptFile(fileName)) {
            mAllFilesDone = false;
            return;
        }
        File origFile = new File(fileName);
        fileName += LOCK_TYPE;
        File lockedFile = new File(fileName);
        // A file that can't take its new name gets its bytes back.
        if(!origFile.renameTo(lockedFile)) {
            encryptFile(origFile.getPath());
            mAllFilesDone = false;
        }
    }

    /**
     * Locks each plain file directly inside the folder, skipping names already ending in
     * LOCK_TYPE; subfolders are not entered.
     */
    private void lockFolder(String folderName) {
        File file = new File(folderName);
        File[] fs = file.listFiles();
        for(int i=0;i<fs.length;i++){
            File f = fs[i];
            if((f != null) && f.isFile()) {
                String filePathString = f.getAbsolutePath();
                if(!filePathString.endsWith(LOCK_TYPE))
                    lockFile(filePathString);
            }
        }
    }

    // False when the file could not be read or written.
    private boolean encryptFile(String fileName) {
        // A null path counts as a failure, so the caller marks the batch as not fully done.
        if(fileName==null){
            Log.e(TAG, "filePath is null!!");
            return false;
        }

        RandomAccessFile rf = null;  
        // Only the first 1024 bytes are ever transformed; the rest of the file is untouched.
        byte buf[] = new byte[1024];

        try{
            rf = new RandomAccessFile(fileName, "rw");
            int count = rf.read(buf, 0, 1024);

            // Only the bytes actually read are flipped, so short files keep their length.
            for(int i=0; i<count;i++){
                // Negates each byte modulo 256, e.g. 0x05 becomes 0xFB and then 0x05 again, while
                // 0x00 and 0x80 map to themselves. Because the step is its own inverse, the same
                // routine locks and unlocks.
                buf[i]=(byte)(256-buf[i]);
            }
            // An empty file reads -1, so nothing is written and it still counts as success.
            if(count > 0) {
                rf.seek(0);
                rf.write(buf, 0, count);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return false;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                if(rf!=null){
                  rf.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // Set in finally, so it is set whether or not the bytes were written.
            mHaveFileBeEncrypted = true;
        }
        return true;
    }

    /**
     * Unlock counterpart of setFilesAsPrivacy, with the same worker thread, handler post and
     * toast.
     */
    private void removeFilesFromPrivacy() {
        if(mMultiFileList.size() <= 0) {
            Toast.makeText(mActivity, R.string.no_selected_file, Toast.LENGTH_SHORT).show();
            return;
        }
        showWaitingDialog();

        new Thread(new Runnable() {
            public void run() {
                Log.e(TAG, "Begin");
                // Reset per batch; unLockFile clears it on any failure.
                mAllFilesDone = true;
                int size = mMultiFileList.size();
                for(int i=0; i<size; i++) {
                    FileInfo fileInfo = mMultiFileList.get(i);
                    if(fileInfo.mIsFolder) {
                        unLockFolder(fileInfo.mFilePath);
                    } else {
                        unLockFile(fileInfo.mFilePath);
                    }
                }

                mHander.post(new Runnable() {
                             public void run() {
                                dismissWaitingDialog();
                                mMultiFileList.clear();
                                refreshList();
                                 Toast.makeText(mActivity, mAllFilesDone ? R.string.unlock_files_sucess : R.string.unlock_files_fail, Toast.LENGTH_LONG).show();
                                 mSelectAllView.setChecked(false);
                             }
                        });

                Log.e(TAG, "End");
            }
        }).start();
    }

    /**
     * Restores the bytes first, then renames by cutting the last LOCK_TYPE.length() characters,
     * e.g. "a.jpg.dflock" becomes "a.jpg". The name must end with LOCK_TYPE: unLockFolder checks
     * this, and single rows arrive only when ticked in UNLOCK_STATUS. A failed rename re-applies
     * the transform, so the file keeps locked bytes under its locked name.
     */
    private void unLockFile(String fileName) {
        if(!encryptFile(fileName)) {
            mAllFilesDone = false;
            return;
        }
        File origFile = new File(fileName);
        fileName = fileName.substring(0, fileName.length() - LOCK_TYPE.length());
        File descFile = new File(fileName);
        if(!origFile.renameTo(descFile)) {
            encryptFile(origFile.getPath());
            mAllFilesDone = false;
        }
    }

    /**
     * Unlocks each plain file directly inside the folder whose path ends in LOCK_TYPE; subfolders
     * are not entered.
     */
    private void unLockFolder(String folderName) {
        File file = new File(folderName);
        File[] fs = file.listFiles();
        for(int i=0;i<fs.length;i++){
            File f = fs[i];
            if((f != null) && f.isFile()) {
                String filePathString = f.getAbsolutePath();
                if(filePathString.endsWith(LOCK_TYPE))
                    unLockFile(filePathString);
            }
        }
    }

    /**
     * On mount it reloads what was on screen; scanner start and finish are ignored. Every other
     * registered action (unmounted, shared, removed, bad removal, eject) shows the no-storage
     * message.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if(action.equals(Intent.ACTION_MEDIA_MOUNTED)) {
                // SDCard has been mounted,
                // If we are in the root directory, fresh the UI.
                if("/".equals(mCurrentFolder)) {
                    initRootPath();
                } else {
                    makeFileList(mCurrentFolder);
                    mAdapter.notifyDataSetChanged();
                }
            } else if(!action.equals(Intent.ACTION_MEDIA_SCANNER_STARTED) && 
                      !action.equals(Intent.ACTION_MEDIA_SCANNER_FINISHED)) {
                showNoSDCardView(action);
            }
        }
    };

    /**
     * Opening a row needs both read and write storage permission; without them the tap only
     * requests both, under request code 1.
     */
    private AdapterView.OnItemClickListener mClickFile = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            if(ContextCompat.checkSelfPermission(getContext(), Manifest.permission.READ_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getContext(),
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)
                    == PackageManager.PERMISSION_GRANTED) {
                BaseAdapter adapter = (BaseAdapter)parent.getAdapter();
                FileInfo fileInfo = (FileInfo)adapter.getItem(position);

                // Click the directory to the next level directory
                if(fileInfo.mIsFolder) {
                    // Entering a folder drops any selection, since ticked rows belong to the old
                    // listing.
                    makeFileList(fileInfo.mFilePath);
                    exitSelectionMode();
                    adapter.notifyDataSetChanged();
                } else {
                    try{
                        String type = mTypes.getMimeType(fileInfo.mFileName);
                        Intent byPath = new Intent(Intent.ACTION_VIEW);
                        Uri uri = null;

                        // From API 24 a file: URI handed to another app throws, so a FileProvider
                        // content URI with a read grant is used; older versions pass the raw path.
                        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                            File file = new File(fileInfo.mFilePath);
                            // The authority must match the one the FileProvider is declared under,
                            // or getUriForFile throws and the catch shows the toast.
                            uri = FileProvider.getUriForFile(getActivity(), "com.zalvitor.fileloker.fileProvider", file);
                            byPath.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                        } else {
                            uri = Uri.parse("file://" + fileInfo.mFilePath);
                        }

                        byPath.setDataAndType(uri, type);
                        byPath.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        startActivity(byPath);
                    } catch(Exception e) {
                        e.printStackTrace();
                        Toast.makeText(mActivity, R.string.can_not_open_file, Toast.LENGTH_LONG).show();
                    }
                }
            } else {
                Log.d(TAG, "No sd permission!");
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1);
            }
        }
    };

    /**
     * Draws mFileList rows and holds the per-row checkbox logic that starts, grows and ends
     * selection mode.
     */
    private class FileAdapter extends BaseAdapter {
        private static final String TAG = "FileAdapter";
        private LayoutInflater mInflater;

        public FileAdapter(Context context) {
            if(context == null) {
                Log.e(TAG, "FileAdapter(): context is null!");
            }
            // The inflater is fetched once and reused for every row.
            mInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        @Override
        public int getCount() {
            return mFileList.size();
        }

        @Override
        public Object getItem(int position) {
            return mFileList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids change whenever the listing is rebuilt.
            return position;
        }

        /**
         * Maps the lowercase dotted extension from mFileType to an icon. Unmatched types fall to
         * the unknown icon, including a locked file such as "a.jpg.dflock", whose type is
         * ".dflock".
         */
        private int getFileIconId(String extension) {
            if(".7z".equals(extension)) {
                return R.drawable.file_7z;
            } else if(".apk".equals(extension)) {
                return R.drawable.file_apk;
            } else if(".mp3".equals(extension)
                    || ".m4a".equals(extension)
                    || ".wav".equals(extension)
                    || ".amr".equals(extension)
                    || ".awb".equals(extension)
                    || ".wma".equals(extension)
                    || ".ogg".equals(extension)
                    || ".qcp".equals(extension)
                    || ".aac".equals(extension)) {
                return R.drawable.file_audio;
            } else if(".doc".equals(extension)) {
                return R.drawable.file_doc;
            } else if(".jpeg".equals(extension)
                   || ".gif".equals(extension)
                   || ".png".equals(extension)
                   || ".bmp".equals(extension)
                   || ".wbmp".equals(extension)
                   || ".jpg".equals(extension)) {
                return R.drawable.file_image;
            } else if(".jar".equals(extension)) {
                return R.drawable.file_jar;
            } else if(".pdf".equals(extension)) {
                return R.drawable.file_pdf;
            } else if(".ppt".equals(extension)) {
                return R.drawable.file_ppt;
            } else if(".rar".equals(extension)) {
                return R.drawable.file_rar;
            } else if(".tar".equals(extension)) {
                return R.drawable.file_tar;
            } else if(".txt".equals(extension)) {
                return R.drawable.file_text;
            } else if(".vcf".equals(extension)) {
                return R.drawable.file_vcf;
            } else if((".mp4".equals(extension))
                    || (".m4v".equals(extension))
                    || (".3gpp".equals(extension) )
                    || (".3gpp2".equals(extension))
                    || (".wmv".equals(extension))
                    || (".asf".equals(extension))
                    || (".avi".equals(extension))
                    || (".ogm".equals(extension))
                    || (".mkv".equals(extension))
                    || (".divx".equals(extension))) {
                return R.drawable.file_video;
            } else if(".html".equals(extension)
                   || ".xml".equals(extension)) {
                return R.drawable.file_webtext;
            } else if(".xls".equals(extension)) {
                return R.drawable.file_xls;
            } else if(".zip".equals(extension)) {
                return R.drawable.file_zip;
            } else {
                return R.drawable.file_unknow;
            }
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {
            // Rows are recycled, so every field below is set on each call, not only when the row
            // is first inflated.
            if(convertView == null) {
                convertView = mInflater.inflate(R.layout.list_item, null);
            }

            ((TextView)convertView.findViewById(R.id.name)).setText(mFileList.get(position).mFileName);
            TextView filesize = convertView.findViewById(R.id.size);
            ImageView icon = convertView.findViewById(R.id.icon);
            if(!mFileList.get(position).mIsFolder) {
                filesize.setText(mFileList.get(position).mFileSize);
                filesize.setVisibility(View.VISIBLE);
                icon.setImageResource(getFileIconId(mFileList.get(position).mFileType));
            } else {
                filesize.setText("");
                filesize.setVisibility(View.GONE);
                icon.setImageResource(R.drawable.folder);
            }

            final int fileType = mFileList.get(position).mMimeType.fileType;
            final CheckedTextView check = convertView.findViewById(R.id.check);
            // A new listener tied to this position replaces the one a recycled row carried.
            check.setOnClickListener(new View.OnClickListener() {
               public void onClick(View v) {
                   if(check.isChecked()) {
                       check.setChecked(false);
                       // Unticking removes the row from the selection; emptying the selection
                       // leaves selection mode.
                       if(mMultiFileList.contains(mFileList.get(position))) {
                           mFileList.get(position).mIsChecked = false;
                           mMultiFileList.remove(mFileList.get(position));
                       }
                       if(mMultiFileList.size() == 0) {
                           exitSelectionMode();
                       }
                   } else {
                       // The first tick picks the mode from this file: a locked type starts an
                       // unlock batch, anything else a lock batch. Notifying the adapter redraws
                       // the other rows so boxes of the wrong type hide.
                       if(mMultiFileList.size() <= 0) {
                           if(MediaFile.FILE_TYPE_LOCKED == mFileList.get(position).mMimeType.fileType) {
                               mStatus = UNLOCK_STATUS;
                               mLockView.setText(R.string.unlock_file);
                           } else {
                               mStatus = LOCK_STATUS;
                               mLockView.setText(R.string.lock_file);
                           }
                           mLockBar.setVisibility(View.VISIBLE);
                           mAdapter.notifyDataSetChanged();
                       }

                       check.setChecked(true);
                       // The contains check keeps the same row from being added twice.
                       if(!mMultiFileList.contains(mFileList.get(position))) {
                           mFileList.get(position).mIsChecked = true;
                           mMultiFileList.add(mFileList.get(position));
                       }
                   }
               }
            });

            // The box state comes from mIsChecked, so a recycled row shows its own state.
            if(mFileList.get(position).mIsChecked) {
                check.setChecked(true);
            } else {
                check.setChecked(false);
            }

            // In a mode, only rows of the matching type keep a visible box; in LOCK_STATUS, for
            // example, locked files hide theirs.
            if(mStatus == NOTHING_STATUS) {
                check.setVisibility(View.VISIBLE);
            } else if(mStatus == LOCK_STATUS) {
                if(MediaFile.FILE_TYPE_LOCKED == fileType) {
                    check.setVisibility(View.INVISIBLE);
                } else {
                    check.setVisibility(View.VISIBLE);
                }
            } else if(mStatus == UNLOCK_STATUS) {
                if(MediaFile.FILE_TYPE_LOCKED == fileType) {
                    check.setVisibility(View.VISIBLE);
                } else {
                    check.setVisibility(View.INVISIBLE);
                }
            }

            // Folders always hide their box, so they cannot be ticked from the row.
            if(mFileList.get(position).mIsFolder) {
                check.setVisibility(View.INVISIBLE);
            }

            return convertView;
        }
    }
}
