/*
 * Shows one folder of external storage at a time and collects files into a selection that is kept
 * across folders. showDir rebuilds the list for a folder and re-checks its rows from the selected
 * list, so a choice made in one folder survives a move to another. onItemClick either opens a
 * folder or toggles a file within the maxSelect limit, and onBackPressed climbs back toward
 * rootDir. The ok button's label and enabled state follow the selection, and finishWithResult
 * returns the files in the order they were chosen.
 */
package com.alibaba.aliedu.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

/**
 * File picker for attachments: browses the external storage; tapping a folder opens it, tapping a
 * file selects it (up to "extra_max_select_count"). "确定" returns the chosen files as an
 * Intent.EXTRA_STREAM list of file uris.
 */
public class FileListActivity extends Activity implements AdapterView.OnItemClickListener {

    public static final String EXTRA_MAX_SELECT_COUNT = "extra_max_select_count";

    private File currentDir;
    /**
     * The starting folder and the highest one Back climbs to.
     */
    private File rootDir;
    /**
     * Visible entries of currentDir, in the same order as the adapter rows, so a row position
     * indexes straight into this list.
     */
    private final List<File> entries = new ArrayList<File>();
    /**
     * Chosen files from every folder, in tap order; File.equals compares paths, so a file reached
     * again is recognised as chosen.
     */
    private final ArrayList<File> selected = new ArrayList<File>();
    private ArrayAdapter<String> adapter;
    private ListView listView;
    private Button okButton;
    private int maxSelect;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without the extra the limit is 9, so the button first reads 确定(0/9).
        maxSelect = getIntent().getIntExtra(EXTRA_MAX_SELECT_COUNT, 9);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        okButton = new Button(this);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finishWithResult();
            }
        });
        root.addView(okButton, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT));
        listView = new ListView(this);
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        listView.setOnItemClickListener(this);
        root.addView(listView, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
        setContentView(root);

        rootDir = Environment.getExternalStorageDirectory();
        showDir(rootDir);
    }

    private void showDir(File dir) {
        currentDir = dir;
        entries.clear();
        // A null folder, or a listing that fails, gives an empty list instead of an exception.
        File[] files = dir == null ? null : dir.listFiles();
        if (files != null) {
            // Folders come before files, and each group is ordered by name ignoring case, e.g.
            // Download/, music/, a.txt, B.doc.
            Arrays.sort(files, new Comparator<File>() {
                @Override
                public int compare(File a, File b) {
                    if (a.isDirectory() != b.isDirectory()) {
                        return a.isDirectory() ? -1 : 1;
                    }
                    return a.getName().compareToIgnoreCase(b.getName());
                }
            });
            for (File f : files) {
                // Hidden entries are dropped after sorting, so the entries list stays sorted.
                if (!f.isHidden()) {
                    entries.add(f);
                }
            }
        }
        List<String> names = new ArrayList<String>();
        for (File f : entries) {
            // The trailing slash is the only mark that tells a folder row from a file row.
            names.add(f.isDirectory() ? f.getName() + "/" : f.getName());
        }
        adapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_multiple_choice, names);
        listView.setAdapter(adapter);
        // Checks come from the selected list, so files picked here before leaving the folder show
        // as checked again.
        for (int i = 0; i < entries.size(); i++) {
            listView.setItemChecked(i, selected.contains(entries.get(i)));
        }
        updateOkButton();
    }

    private void updateOkButton() {
        okButton.setText("确定(" + selected.size() + "/" + maxSelect + ")");
        // With nothing chosen the button is disabled, so it cannot return an empty result.
        okButton.setEnabled(selected.size() > 0);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        File file = entries.get(position);
        // Folder rows only navigate and never join the selection.
        if (file.isDirectory()) {
            showDir(file);
            return;
        }
        if (selected.contains(file)) {
            selected.remove(file);
        } else if (selected.size() >= maxSelect) {
            Toast.makeText(this, "文件已经达到上限了", Toast.LENGTH_SHORT).show();
        } else {
            selected.add(file);
        }
        // The multiple-choice list toggles the row's check by itself, so the check is reset to the
        // real selection, which undoes the check of a refused file.
        listView.setItemChecked(position, selected.contains(file));
        updateOkButton();
    }

    @Override
    public void onBackPressed() {
        // Back climbs to the parent folder until the storage root.
        if (currentDir != null && rootDir != null && !currentDir.equals(rootDir) && currentDir.getParentFile() != null) {
            showDir(currentDir.getParentFile());
        } else {
            super.onBackPressed();
        }
    }

    private void finishWithResult() {
        ArrayList<Uri> uris = new ArrayList<Uri>();
        for (File f : selected) {
            uris.add(Uri.fromFile(f));
        }
        Intent data = new Intent();
        data.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        setResult(RESULT_OK, data);
        finish();
    }
}
