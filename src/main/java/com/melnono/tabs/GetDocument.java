package com.melnono.tabs;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;

// Photographs a document with the camera, then hands the file back to Document
public class GetDocument extends Activity {
	/**
	 * Indexed by the "index" extra; a value outside 0..8 throws when the file name is built.
	 */
	private String []doctype = {"caf", "rad", "rbd", "pidc", "poaa", "poab", "poni", "cn2kd", "nsoe"};

	private int selectedtype;

	private static final int CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE = 100;
	public static final int MEDIA_TYPE_IMAGE = 1;
	private Uri fileUri = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Defaults to 0, the first type, when the caller sends no index.
		selectedtype = getIntent().getIntExtra("index", 0);

		// Rebuilt on every create, recreation included, so fileUri is set when the camera's result
		// arrives. The name depends only on the type, so the same file comes back.
		fileUri = getOutputMediaFileUri(MEDIA_TYPE_IMAGE);
		// once: a recreated activity still gets the result of the camera that it opened
		if (savedInstanceState == null) {
			Intent camera = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			camera.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
			startActivityForResult(camera, CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (requestCode == CAPTURE_IMAGE_ACTIVITY_REQUEST_CODE) {
			Intent i = new Intent(this, Document.class);
			// Carries the extras that Document sent, "index" among them, back to it.
			i.putExtras(getIntent());
			// A cancelled or failed capture still returns to Document, just without "uri".
			if (resultCode == RESULT_OK)
				i.putExtra("uri", fileUri.toString());
			startActivity(i);
			// Nothing is shown here, so once Document is started this activity has no further use.
			finish();
		}
	}

	private Uri getOutputMediaFileUri(int type) {
		return Uri.fromFile(getOutputMediaFile(type));
	}
	
	/**
	 * One fixed file per document type, so a new photo of the same type overwrites the last one.
	 * Returns null when the folder can't be made.
	 */
	private File getOutputMediaFile(int type) {
		File mediaStorageDir = new File(Environment.getExternalStoragePublicDirectory(
				Environment.DIRECTORY_PICTURES), "Tabs");
	
		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()){
		    if (!mediaStorageDir.mkdirs()){
		        Log.d("Nursing2k", "failed to create directory");
		        return null;
		    }
		}
	
		// Create a media file name
		File mediaFile = new File(mediaStorageDir.getPath() + File.separator + "IMG_" + doctype[selectedtype] + ".jpg");
		
		return mediaFile;
	}
}
