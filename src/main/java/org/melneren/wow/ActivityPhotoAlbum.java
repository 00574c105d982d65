/*
 * Shows the signed-in user's photos in a grid and lets them add or delete photos. GetPhotoList
 * fetches the photos and builds a fresh adapter plus a parallel list of picture URLs, which the
 * gallery screen receives. Tapping a cell with no photo offers camera or album through CropUtil.
 * The cropped bitmap comes back in onActivityResult and is uploaded by TaskUploadPic, which
 * reloads the whole list on success. The edit toggle changes the adapter's mode, and a confirmed
 * delete runs DelPic, which removes the same index from the adapter and the URL list.
 */
package org.melneren.wow;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.TextView;

import com.branenia.wch.replicaisland.crop.CropUtil;

import galvorix.magi.network.http.HttpTransException;
import galvorix.magi.task.Task;
import galvorix.magi.task.TaskHandle;
import galvorix.magi.task.TaskIndicator;

import java.util.ArrayList;
import java.util.List;

import org.melneren.wow.client.PhotoItem;
import org.melneren.wow.client.WowClient;
import org.melneren.wow.client.WowRsp;
import org.melneren.wow.toolbox.ImgFactory;
import org.melneren.wow.widget.AdapterPhotoAlbum;
import org.melneren.wow.widget.NotifyDialog;

public class ActivityPhotoAlbum extends ActivityBase implements View.OnClickListener, AdapterView.OnItemClickListener, AdapterPhotoAlbum.OnDeleteClick {
    private TextView cover;
    private GridView grid;
    /**
     * Picture URLs in the same order as the adapter's items, rebuilt on every successful load. The
     * gallery and DelPic index it by grid position, so it must stay aligned with the adapter. It
     * is null until the first load succeeds.
     */
    private ArrayList<String> list;

    /**
     * Created only in GetPhotoList.onCallback. The edit button has no click listener until then,
     * so onClick never reaches a null adapter.
     */
    private AdapterPhotoAlbum adapter;

    /**
     * Created lazily wherever it is first needed, including onActivityResult, so a result still
     * gets handled when the field is null.
     */
    private CropUtil cropUtil;

    private TextView right;

    private NotifyDialog mDialog;

    private ImgFactory factory;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_phonealubm);

        factory = ImgFactory.create(getApplication());

        cover = (TextView) findViewById(R.id.tv_cover);
        grid = (GridView) findViewById(R.id.gridview);

        ((TextView) findViewById(R.id.txt_center)).setText("相册");
        findViewById(R.id.txt_left).setOnClickListener(this);

        // Hidden until the list loads, because its click handling works on the adapter.
        right = (TextView) findViewById(R.id.txt_right);
        right.setVisibility(View.GONE);

        // The task is also registered as its own callback, so the response from perform is handed
        // to the same object's onCallback.
        GetPhotoList task = new GetPhotoList();
        TaskHandle handle = getManager().arrange(task);
        handle.addCallback(task);
        handle.pullTrigger();

        grid.setOnItemClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.txt_left) {
            finish();
        } else if (v.getId() == R.id.txt_right) {
            // The mode is tracked only by the button label: "编辑" switches setShowPic on and
            // relabels to "完成", and "完成" switches it back. A label other than these two does
            // nothing.
            if (right.getText().equals("编辑")) {
                right.setText("完成");
                adapter.setShowPic(true);
                adapter.notifyDataSetChanged();
            } else if (right.getText().equals("完成")) {
                right.setText("编辑");
                adapter.setShowPic(false);
                adapter.notifyDataSetChanged();
            }
        }
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        PhotoItem item = (PhotoItem) adapter.getItem(position);
        // A null item is a cell with no photo behind it; it opens the camera or album chooser
        // instead of the gallery.
        if (item == null) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setItems(new String[]{"相机", "相册"},
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    // which is the index into the items array above: 0 is the
                                    // camera entry, 1 the album entry.
                                    if (which == 0) {//camera
                                        if (cropUtil == null) {
                                            cropUtil = new CropUtil(ActivityPhotoAlbum.this);
                                        }
                                        cropUtil.onTakePhotoChosen();
                                    } else if (which == 1) {//album
                                        if (cropUtil == null) {
                                            cropUtil = new CropUtil(ActivityPhotoAlbum.this);
                                        }
                                        cropUtil.onPickFromGalleryChosen();
                                    }
                                }
                            });
            AlertDialog dialog = builder.create();
            if (!dialog.isShowing()) {
                dialog.show();
            }
        } else {
            // Passes every URL plus the tapped position, so the gallery can open at that picture;
            // this relies on list and grid positions matching.
            Intent intent = new Intent(this, ActivityGallery.class);
            intent.putStringArrayListExtra("photos", list);
            intent.putExtra("position", position);
            startActivity(intent);
        }
    }

    /**
     * 组装请求参数，与远程服务器交互
     */
    private class GetPhotoList implements Task<WowRsp>, galvorix.magi.task.Callback<WowRsp> {

        @Override
        public WowRsp perform(TaskIndicator indicator) {
            // Stays null when the HTTP call fails; the error is reported, and onCallback then
            // returns without touching the views.
            WowRsp rsp = null;
            try {
                WowClient client = getClient();
                String photoistype = "0";
                rsp = client.getPhotoList(photoistype, client.getLoginUser().uid,
                        indicator);
            } catch (HttpTransException e) {
                indicator.report(e, getExceptionCallback());
            }
            return rsp;
        }

        @SuppressWarnings("unchecked")
        @Override
        public void onCallback(WowRsp rsp) {
            if (rsp == null)
                return;
            // Status 0 fills the grid. Status 1 shows the server's message in the cover text. Any
            // other status leaves the screen unchanged.
            if (rsp.status() == 0) {
                List<PhotoItem> data = rsp.tryGetData(List.class);
                list = new ArrayList<String>();
                cover.setVisibility(View.GONE);
                for (int i = 0; i < data.size(); i++) {
                    list.add(data.get(i).picurl);
                }

                // A new adapter on each load replaces the grid contents and drops edit mode,
                // matching the label reset to "编辑" below.
                adapter = new AdapterPhotoAlbum(data, ActivityPhotoAlbum.this, factory);
                adapter.setOnDeleteClick(ActivityPhotoAlbum.this);
                grid.setAdapter(adapter);

                right.setText("编辑");
                right.setVisibility(View.VISIBLE);
                right.setTextColor(getResources().getColor(R.color.main_pink));
                right.setOnClickListener(ActivityPhotoAlbum.this);
            }
            else if (rsp.status() == 1) {
                cover.setText(rsp.info());
                cover.setVisibility(View.VISIBLE);
            }
        }

    }

    private class TaskUploadPic implements Task<WowRsp>, galvorix.magi.task.Callback<WowRsp> {

        /**
         * Bitmap produced by CropUtil; it is recycled in onCallback whatever the outcome, so it is
         * unusable afterwards.
         */
        private Bitmap photo;

        TaskUploadPic(Bitmap mPhoto) {
            photo = mPhoto;
        }

        @Override
        public WowRsp perform(TaskIndicator indicator) {
            try {
                WowClient client = getClient();
                return client.uploadPic(photo);
            } catch (HttpTransException e) {
                indicator.report(e, getExceptionCallback());
                return null;
            }
        }

        @Override
        public void onCallback(WowRsp rsp) {
            // Clears the progress indicator switched on in onActivityResult.
            setInProgress(false, false);
            if (rsp != null) {
                toast(rsp.info());
                // After a successful upload the full list is fetched again rather than the new
                // photo being inserted locally.
                if (rsp.status() == 0) {
                    GetPhotoList task = new GetPhotoList();
                    TaskHandle handle = getManager().arrange(task);
                    handle.addCallback(task);
                    handle.pullTrigger();
                }
            }
            photo.recycle();
        }

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (cropUtil == null) {
            cropUtil = new CropUtil(this);
        }
        // A null bitmap means there is nothing to upload, so no task starts and no progress is
        // shown.
        Bitmap bmap = cropUtil.onActivityResult(requestCode, resultCode, data);
        if (bmap != null) {
            TaskUploadPic task = new TaskUploadPic(bmap);
            TaskHandle handle = getManager().arrange(task);
            handle.addCallback(task);
            handle.pullTrigger();
            setInProgress(true, true);
        }
    }

    @Override
    protected void onDestroy() {
        // Dismissed here so the confirmation dialog window does not outlive the activity.
        if (mDialog != null) {
            mDialog.dismiss();
        }
        super.onDestroy();
    }

    @Override
    public void onDeleteClick(final int position, final PhotoItem item) {
        // One NotifyDialog is reused for every delete confirmation.
        if (mDialog == null) {
            mDialog = new NotifyDialog(this);
        }
        mDialog.show("是否确认删除相片", "", R.string.confirm, R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (which == DialogInterface.BUTTON_POSITIVE) {
                    // The server needs the photo id, while the local removal needs the grid
                    // position captured at tap time.
                    DelPic task = new DelPic(item.id, position);
                    TaskHandle handle = getManager().arrange(task);
                    handle.addCallback(task);
                    handle.pullTrigger();
                    setInProgress(true, true);
                }
            }
        });
    }

    private class DelPic implements Task<WowRsp>, galvorix.magi.task.Callback<WowRsp> {
        private int pid, pos;
        DelPic(int pid, int pos) {
            this.pid = pid;
            this.pos = pos;
        }

        @Override
        public WowRsp perform(TaskIndicator indicator) {
            WowRsp rsp = null;
            try {
                rsp = getClient().delPic(pid);
            } catch (HttpTransException e) {
                indicator.report(e, getExceptionCallback());
            }
            return rsp;
        }

        @Override
        public void onCallback(WowRsp rsp) {
            setInProgress(false, false);
            if (rsp != null) {
                toast(rsp.info());
                if (rsp.status() == 0) {
                    // Removing the same index from both the URL list and the adapter keeps them
                    // aligned for later gallery launches and deletes.
                    list.remove(pos);
                    adapter.deleteItem(pos);
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
