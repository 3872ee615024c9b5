package com.alibaba.aliedu.attachment.photo;

import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentTransaction;

import com.alibaba.aliedu.R;

/**
 * Album picker: the album list (AttachmentPhotoFragment) and, above it, the photo grid of one
 * album. The grid returns the chosen photos as an Intent.EXTRA_STREAM list of file uris.
 * Extra "extra_max_select_count" limits the selection (default 9).
 */
public class AttachmentPhotoListActivity extends FragmentActivity {

    public static final String EXTRA_MAX_SELECT_COUNT = "extra_max_select_count";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.alm_attachment_photo_holder);
        if (savedInstanceState == null) {
            int maxSelect = getIntent().getIntExtra(EXTRA_MAX_SELECT_COUNT, 9);
            FragmentTransaction transaction = getSupportFragmentManager().beginTransaction();
            transaction.add(R.id.alm_attachment_photo_holder, new AttachmentPhotoFragment(maxSelect, true));
            transaction.commit();
        }
    }

    @Override
    public void onBackPressed() {
        // The grid pops back to the album list; from the album list Back closes the picker.
        if (getSupportFragmentManager().getBackStackEntryCount() > 0) {
            getSupportFragmentManager().popBackStack();
        } else {
            finish();
            overridePendingTransition(0, R.anim.exit_top);
        }
    }
}
