/*
 * Builds the ordered list of photos once from the launching intent, then shows one entry at a time
 * with Glide. The previous and next buttons move the index by one. load fills photos and current
 * and must run before the first show. show sets current only for an index inside the list, so the
 * buttons do nothing at either end. Entries starting with "http" load as URLs and all others as
 * local files.
 */
package com.car.control.browser;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.car.common.util.FileTypes;
import com.car.control.BaseActivity;
import com.car.control.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows one photo and pages through its set with previous/next.
 * <ul>
 * <li>Local: "key_photo_path" is a folder and "key_photo_current" the name of the photo in it; the
 * set is the folder's pictures, by name.</li>
 * <li>Remote ("key_remote" true): "key_json_string" is a JSON array of entries with a "url", and
 * "key_photo_current" the URL shown first.</li>
 * </ul>
 */
public class PhotoActivity extends BaseActivity {

    public static final String KEY_PHOTO_PATH = "key_photo_path";
    public static final String KEY_PHOTO_CURRENT = "key_photo_current";
    public static final String KEY_REMOTE = "key_remote";
    public static final String KEY_JSON_STRING = "key_json_string";

    /** Local file paths or URLs. */
    private final List<String> photos = new ArrayList<>();
    /**
     * Index into photos of the entry shown; it is 0 when the list is empty.
     */
    private int current;
    private ImageView imageView;
    private TextView nameView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo);
        imageView = (ImageView) findViewById(R.id.photo_image);
        nameView = (TextView) findViewById(R.id.photo_name);
        findViewById(R.id.photo_prev).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(current - 1);
            }
        });
        findViewById(R.id.photo_next).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                show(current + 1);
            }
        });
        if (getActionBar() != null) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
        load(getIntent());
        show(current);
    }

    private void load(Intent intent) {
        String currentName = intent.getStringExtra(KEY_PHOTO_CURRENT);
        if (intent.getBooleanExtra(KEY_REMOTE, false)) {
            try {
                // A missing extra makes the parse throw as well, and both cases leave only the
                // current photo.
                JSONArray array = new JSONArray(intent.getStringExtra(KEY_JSON_STRING));
                for (int i = 0; i < array.length(); i++) {
                    JSONObject entry = array.optJSONObject(i);
                    if (entry != null && entry.optString("url").length() > 0) {
                        photos.add(entry.optString("url"));
                    }
                }
            } catch (JSONException | NullPointerException e) {
                // no list: only the current photo
            }
            // The photo asked for is put first when the list lacks it, so it is shown even without
            // a list. A null name leaves current at 0.
            if (currentName != null && !photos.contains(currentName)) {
                photos.add(0, currentName);
            }
            current = Math.max(0, photos.indexOf(currentName));
            return;
        }
        String dir = intent.getStringExtra(KEY_PHOTO_PATH);
        // list() gives null for a missing or unreadable folder, leaving photos empty apart from
        // the current one.
        String[] names = dir != null ? new File(dir).list() : null;
        if (names != null) {
            Arrays.sort(names);
            for (String name : names) {
                // Type 1 is the image kind, so videos and other files are skipped. Sorting first
                // orders the photos by name.
                if (FileTypes.getType(name) == 1) {
                    photos.add(new File(dir, name).getPath());
                }
            }
        }
        // Built the same way as the listed paths so that contains and indexOf can find it; for
        // example, folder /a and name b.jpg give /a/b.jpg.
        String currentPath = currentName == null ? null : new File(dir, currentName).getPath();
        if (currentPath != null && !photos.contains(currentPath)) {
            photos.add(0, currentPath);
        }
        current = Math.max(0, photos.indexOf(currentPath));
    }

    private void show(int index) {
        if (index < 0 || index >= photos.size()) {
            return;
        }
        current = index;
        String photo = photos.get(index);
        boolean remote = photo.startsWith("http");
        // The caption is the last path segment and a 1-based position, such as b.jpg (2/5) for
        // index 1 of five.
        nameView.setText(Uri.parse(photo).getLastPathSegment() + " (" + (index + 1) + "/" + photos.size() + ")");
        if (remote) {
            Glide.with(this).load(photo).into(imageView);
        } else {
            Glide.with(this).load(new File(photo)).into(imageView);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
