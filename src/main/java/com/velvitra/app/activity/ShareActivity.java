/*
 * Shows either a recorded video or a photo above a share button, depending on which intent extra
 * is present. The button hands the file to other apps through a send chooser, using a FileProvider
 * URI with read permission granted. When the activity finishes, it reports whether the button was
 * ever pressed as a result extra.
 */
package com.velvitra.app.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.FileProvider;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.VideoView;

import com.camera.black.cat.sticker.R;

import java.io.File;

public class ShareActivity extends BaseActivity {
	private boolean shared;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		final String video = getIntent().getStringExtra("video_play_path");
		// A video path wins; when it is absent the photo path is used, and if that is also null
		// the File constructor throws.
		final File file = new File(video != null ? video : getIntent().getStringExtra("photo_path"));
		View content;
		if (video != null) {
			VideoView player = new VideoView(this);
			player.setVideoPath(video);
			player.start();
			content = player;
		} else {
			ImageView photo = new ImageView(this);
			photo.setImageBitmap(BitmapFactory.decodeFile(file.getPath()));
			content = photo;
		}
		Button share = new Button(this);
		share.setText(R.string.share);
		share.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// getUriForFile throws if the authority built from the package name is not a
				// configured provider, or if the file lies outside that provider's paths.
				Uri uri = FileProvider.getUriForFile(ShareActivity.this, getPackageName() + ".files", file);
				Intent intent = new Intent(Intent.ACTION_SEND).setType(video != null ? "video/mp4" : "image/jpeg")
						.putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
				startActivity(Intent.createChooser(intent, null));
				// Set as soon as the chooser opens; the user may still cancel, so this records a
				// press rather than a completed share.
				shared = true;
			}
		});
		LinearLayout layout = new LinearLayout(this);
		layout.setOrientation(LinearLayout.VERTICAL);
		// Width -1 is MATCH_PARENT, and height 0 with weight 1 lets the media take all the space
		// the button leaves.
		layout.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
		layout.addView(share);
		setContentView(layout);
	}

	@Override
	public void finish() {
		// Result code 1001 comes back on every finish, including a back press, with the flag under
		// the "result" extra.
		setResult(1001, new Intent().putExtra("result", shared));
		super.finish();
	}
}
