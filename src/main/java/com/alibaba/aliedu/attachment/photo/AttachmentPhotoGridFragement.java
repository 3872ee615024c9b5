/*
 * Shows one album's photo paths, passed as the EXTRA_DATA argument with EXTRA_SELECTED_DATA as the
 * preselection, in a GridView whose adapter reads photoPaths and selectedPaths directly. In
 * multi-select mode, onItemClick toggles a path within the maxSelect limit, then refreshes the
 * checkboxes and the counter button. A tap in single-select mode, or a press of the action button,
 * leads to finishWithResult, which turns selectedPaths into file uris and finishes the host
 * activity. Thumbnails are decoded on ImageLoader2's worker into a map keyed by path, and rows
 * trim that map as they are recycled.
 */
package com.alibaba.aliedu.attachment.photo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.alibaba.aliedu.ImageLoader2;
import com.alibaba.aliedu.R;
import com.alibaba.aliedu.util.BitmapDecoder;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The photos of one album in a grid. Tapping a photo toggles it (up to maxSelect); "完成" ends the
 * picker with the chosen photos as Intent.EXTRA_STREAM file uris. In single-select mode a tap
 * returns that photo at once.
 */
public class AttachmentPhotoGridFragement extends Fragment implements AdapterView.OnItemClickListener,
        View.OnClickListener {

    /**
     * Only maxSelect and multiSelect are saved here; the paths are read again from the fragment
     * arguments, which the framework keeps across recreation.
     */
    private static final String STATE_MAX_SELECT = "state_max_select";
    private static final String STATE_MULTI_SELECT = "state_multi_select";

    private Activity hostActivity;
    private int maxSelect;
    private boolean multiSelect;

    /**
     * Starts empty, so the grid shows nothing instead of failing when no paths were passed.
     */
    private String[] photoPaths = new String[0];
    /**
     * Kept in tap order. onItemClick adds a path only when it is not already present.
     */
    private ArrayList<String> selectedPaths;
    private TextView actionButton;
    private PhotoGridAdapter adapter;
    private int thumbnailSize;
    /**
     * Thumbnails by path. Entries are written only in the Runnable posted to the UI thread, and
     * the map is cleared in onDestroy.
     */
    private final Map<String, Bitmap> thumbnails = new HashMap<String, Bitmap>();

    /**
     * The no-argument constructor below leaves maxSelect at 0 and multiSelect false until onCreate
     * restores them from saved state.
     */
    public AttachmentPhotoGridFragement(Activity activity, int maxSelect, boolean multiSelect) {
        this.hostActivity = activity;
        this.maxSelect = maxSelect;
        this.multiSelect = multiSelect;
    }

    public AttachmentPhotoGridFragement() {
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Replaces the activity given to the constructor, so callbacks after a recreation reach
        // the current host.
        hostActivity = activity;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(STATE_MAX_SELECT, maxSelect);
        outState.putBoolean(STATE_MULTI_SELECT, multiSelect);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The current field values act as defaults when a key is absent.
            maxSelect = savedInstanceState.getInt(STATE_MAX_SELECT, maxSelect);
            multiSelect = savedInstanceState.getBoolean(STATE_MULTI_SELECT, multiSelect);
        }
        Bundle args = getArguments();
        if (args != null) {
            String[] paths = args.getStringArray(AttachmentPhotoFragment.EXTRA_DATA);
            if (paths != null) {
                photoPaths = paths;
            }
            selectedPaths = args.getStringArrayList(AttachmentPhotoFragment.EXTRA_SELECTED_DATA);
        }
        if (selectedPaths == null) {
            selectedPaths = new ArrayList<String>();
        }
        // Used as both target width and target height for every thumbnail decode.
        thumbnailSize = getResources().getDimensionPixelSize(R.dimen.alm_attachment_preview_listview_item_width);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.alm_attachment_photo_grid, null);
        TextView title = (TextView) view.findViewById(R.id.title);
        Bundle args = getArguments();
        title.setText(args == null ? null : args.getString(AttachmentPhotoFragment.EXTRA_DIR_NAME));
        view.findViewById(R.id.btn_cancel).setOnClickListener(this);
        actionButton = (TextView) view.findViewById(R.id.btn_action);
        actionButton.setOnClickListener(this);
        // Single-select needs no confirm button because a tap finishes at once; updateActionText
        // still runs on the hidden button.
        actionButton.setVisibility(multiSelect ? View.VISIBLE : View.GONE);
        GridView grid = (GridView) view.findViewById(R.id.photo_grid_view);
        adapter = new PhotoGridAdapter();
        grid.setAdapter(adapter);
        grid.setOnItemClickListener(this);
        updateActionText();
        return view;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        thumbnails.clear();
    }

    private void updateActionText() {
        // For example, two of nine chosen reads 完成(2/9). The button stays disabled while nothing
        // is selected.
        actionButton.setText("完成(" + selectedPaths.size() + "/" + maxSelect + ")");
        actionButton.setEnabled(selectedPaths.size() > 0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String path = photoPaths[position];
        // The tapped path replaces any preselection, so exactly one uri is returned.
        if (!multiSelect) {
            selectedPaths.clear();
            selectedPaths.add(path);
            finishWithResult();
            return;
        }
        if (selectedPaths.contains(path)) {
            selectedPaths.remove(path);
        } else if (selectedPaths.size() >= maxSelect) {
            Toast.makeText(hostActivity, "最多选择" + maxSelect + "张图片", Toast.LENGTH_SHORT).show();
        } else {
            selectedPaths.add(path);
        }
        // Redraws the visible rows so their checkboxes follow selectedPaths.
        adapter.notifyDataSetChanged();
        updateActionText();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_cancel:
                // Leaves the decision to the host activity's own Back handling.
                hostActivity.onBackPressed();
                break;
            case R.id.btn_action:
                finishWithResult();
                break;
            default:
                break;
        }
    }

    private void finishWithResult() {
        // The uris keep the order of selectedPaths.
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (String path : selectedPaths) {
            uris.add(Uri.fromFile(new File(path)));
        }
        Intent data = new Intent();
        data.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        hostActivity.setResult(Activity.RESULT_OK, data);
        hostActivity.finish();
        // Called right after finish so this exit animation replaces the default one.
        hostActivity.overridePendingTransition(0, R.anim.exit_top);
    }

    private class PhotoGridAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            return photoPaths.length;
        }

        @Override
        public Object getItem(int position) {
            return photoPaths[position];
        }

        @Override
        public long getItemId(int position) {
            // Positions serve as ids; this adapter declares no stable ids.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                convertView = View.inflate(hostActivity, R.layout.alm_attachment_photo_grid_item, null);
            }
            final String path = photoPaths[position];
            final ImageView image = (ImageView) convertView.findViewById(R.id.icon);
            // The tag holds the path this recycled row showed before. That path's bitmap is
            // dropped, so the map does not keep thumbnails for rows that have scrolled away.
            Object oldPath = image.getTag();
            if (oldPath != null && !oldPath.equals(path)) {
                thumbnails.remove(oldPath);
            }
            CheckBox check = (CheckBox) convertView.findViewById(R.id.check);
            check.setChecked(selectedPaths.contains(path));
            check.setVisibility(multiSelect ? View.VISIBLE : View.GONE);
            // The tag is set before any decode starts, so the posted callback can compare its path
            // against it.
            image.setTag(path);
            Bitmap cached = thumbnails.get(path);
            // A null bitmap clears the image left over from the recycled row until the decode
            // finishes.
            image.setImageBitmap(cached);
            if (cached == null) {
                ImageLoader2.getInstance(hostActivity).execute(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the loader's thread. When the decode returns null the row stays
                        // blank and nothing is posted.
                        final Bitmap bm = BitmapDecoder.decode(path, thumbnailSize, thumbnailSize);
                        if (bm == null) {
                            return;
                        }
                        hostActivity.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                // the row may show another photo by now
                                if (path.equals(image.getTag())) {
                                    // The map is written only here on the UI thread, so it is
                                    // never touched by the worker thread.
                                    thumbnails.put(path, bm);
                                    image.setImageBitmap(bm);
                                }
                            }
                        });
                    }
                });
            }
            return convertView;
        }
    }
}
