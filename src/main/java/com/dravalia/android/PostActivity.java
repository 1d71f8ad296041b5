/*
 * Lets the user write a description, attach one photo and upload both as a multipart POST to the
 * API. The photo comes from a shared image (EXTRA_STREAM), the camera or the gallery; each path
 * sets photoUri, shows a preview 512 pixels wide and sets photoReady, which postArticle requires
 * along with a non-empty description. postArticle then starts a PostArticleTask that sends the
 * access token saved by LoginWebActivity, the description and the photo stream. When it ends, the
 * task restores the form, shows the reply or error, and finishes the activity only on a 2xx
 * status.
 */
package com.dravalia.android;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.support.v4.app.NavUtils;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockActivity;
import com.actionbarsherlock.view.Menu;
import com.actionbarsherlock.view.MenuItem;
import com.bugsense.trace.BugSenseHandler;
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.view.ViewPropertyAnimator;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.io.IOUtils;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.InputStreamBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Post article
 */
public class PostActivity extends SherlockActivity {

	private static final String TAG = PostActivity.class.getSimpleName();

	private String clientAccessToken;
	private String postArticleApiUri;
	/**
	 * Non-null only while an upload runs; postArticle ignores further taps while it is set, and
	 * the task clears it when it ends or is cancelled.
	 */
	private PostArticleTask mPostTask = null;

	private View mPostFormView;
	private View mPostStatusView;
	private TextView mPostStatusMessageView;

	private ImageView mPhotoView;
	private Button mTakePictureBtn;
	private Button mFromGalleryBtn;
	private EditText mDescriptionView;

	/**
	 * Set only when extras are present; the camera and gallery paths leave it unchanged, so
	 * without a shared type the photo goes out as application/octet-stream.
	 */
	private String extraType;
	private Uri photoUri;
	/**
	 * True only once photoUri refers to a full image that has been read; a thumbnail-only camera
	 * result leaves it false.
	 */
	private boolean photoReady;

	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BugSenseHandler.initAndStartSession(this, "YOUR_BUGSENSE_API_KEY");
		DravaLiaApplication app = (DravaLiaApplication) getApplication();
		// The API URI must end with a slash, since the path is appended directly.
		postArticleApiUri = app.getDravaLiaServiceConfig().getApiUri()+"me/article/multi";

		setContentView(R.layout.activity_post);
		setupActionBar();

		mPostFormView = findViewById(R.id.post_form);
		mPostStatusView = findViewById(R.id.post_status);
		mPostStatusMessageView = (TextView) findViewById(R.id.post_status_message);

		mDescriptionView = (EditText) findViewById(R.id.descriptionEdit);
		mTakePictureBtn = (Button) findViewById(R.id.action_take_picture);
		mFromGalleryBtn = (Button) findViewById(R.id.action_from_gallery);
		mPhotoView = (ImageView) findViewById(R.id.photoView);

		if (getIntent().getExtras() != null) {

			photoUri = (Uri) getIntent().getExtras().get(Intent.EXTRA_STREAM);
			extraType = getIntent().getType();
			
			if (photoUri != null) {
				Log.d(TAG, "Setting image URI to '"+photoUri+"' ("+extraType+")"+" by extra "+Intent.EXTRA_STREAM);
				photoReady = true;
				setImageFromUri(photoUri);
				// A shared photo hides both capture buttons, so it cannot be replaced in this
				// screen.
				mTakePictureBtn.setVisibility(View.GONE);
				mFromGalleryBtn.setVisibility(View.GONE);
				
			} else {
				Log.d(TAG, "No image URI by extra "+Intent.EXTRA_STREAM);
			}

		} else {
			Log.d(TAG, "Extra not given");
		}
		if (savedInstanceState != null) {
			// A camera capture started before the activity was destroyed writes to the file named
			// here, and onActivityResult reads it back through this restored value.
			photoUri = savedInstanceState.getParcelable("photoUri");
		}

		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
		// Null when not logged in. The post then goes without it and the service refuses it.
		clientAccessToken = prefs.getString(LoginWebActivity.PREF_CLIENT_ACCESS_TOKEN, null);
		Log.d(TAG, "Access token is "+(clientAccessToken != null ? "set" : "not set"));
		
		mTakePictureBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// Creates an empty uniquely named file such as dravalia<digits>.jpg; its
					// length stays 0 until the camera writes to it, which onActivityResult tests.
					File pictureFile = File.createTempFile("dravalia", ".jpg", Environment
							.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES));
					
					photoUri = Uri.fromFile(pictureFile);
					Log.i(TAG, "Capturing photo to "+photoUri);
					
					// The previous photo no longer counts until this capture's result arrives.
					photoReady = false;
					
					Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
					takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoUri);
					// The button ids double as request codes, which lets onActivityResult tell the
					// two sources apart.
					startActivityForResult(takePictureIntent, R.id.action_take_picture);
				} catch (IOException e) {
					throw new RuntimeException("Cannot get temporary file name", e);
				}
			}
		});
		mFromGalleryBtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent pickPhoto = new Intent(Intent.ACTION_PICK,
						android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				startActivityForResult(pickPhoto, R.id.action_from_gallery);
			}
		});
	}

	private void setImageFromUri(Uri uri) {
		try {
			InputStream photoStream = getContentResolver().openInputStream(uri);
			Bitmap source = new BitmapDrawable(photoStream).getBitmap();
			IOUtils.closeQuietly(photoStream);
			// Keeps the aspect ratio at a fixed width of 512: a 2048x1536 photo scales by 0.25 to
			// a height of 384.
			int h = (int) (source.getHeight() * (512.0 / source.getWidth()));
			
			Bitmap scaled = Bitmap.createScaledBitmap(source, 512, h, true);
			
			mPhotoView.setImageBitmap(scaled);
		} catch (FileNotFoundException e) {
			Log.e(TAG, "Cannot open input stream for "+photoUri);
			throw new RuntimeException("Cannot open input stream for "+photoUri, e);
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode,Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		switch (requestCode) {
		case R.id.action_take_picture:
			Log.i(TAG, "action_take_picture resultCode=" + resultCode + " data=" + data);

			if (resultCode == RESULT_OK) {

				// File.length() is also 0 for a file that does not exist; when data is null the
				// file is read directly.
				if (data != null && new File(photoUri.getPath()).length() == 0) {
					// A camera that left the file at photoUri empty may return a thumbnail. Only
					// that is shown and photoReady stays false. Otherwise the file is read.
					if (data.hasExtra("data")) {
						Bitmap thumbnail = data.getParcelableExtra("data");
						mPhotoView.setImageBitmap(thumbnail);
					}
				} else {
					setImageFromUri(photoUri);
					photoReady = true;
				}
			}
			break;
		case R.id.action_from_gallery:
			Log.i(TAG, "action_from_gallery resultCode=" + resultCode + " data=" + data);

			if (resultCode == RESULT_OK && data != null) {
				photoUri = data.getData();
				setImageFromUri(photoUri);
				photoReady = true;
			}
			break;
		default:
			Log.i(TAG, "Unknown requestCode " + requestCode);
			break;
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// The camera writes to photoUri while this activity may be destroyed.
		outState.putParcelable("photoUri", photoUri);
	}

	private void setupActionBar() {
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getSupportMenuInflater().inflate(R.menu.post, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case android.R.id.home:
			NavUtils.navigateUpFromSameTask(this);
			return true;

		default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	 * Takes a View so it can act as a click handler.
	 */
	public void postArticle(View v) {
		if (mPostTask != null) {
			return;
		}

		// Both checks run before deciding, so the user sees every problem at once; only the
		// description error moves focus.
		boolean cancel = false;
		View focusView = null;

		// Description is required.
		if (TextUtils.isEmpty(mDescriptionView.getText())) {
			mDescriptionView.setError(getString(R.string.error_field_required));
			focusView = mDescriptionView;
			cancel = true;
		}

		if (!photoReady) {
			cancel = true;
			Toast.makeText(this, "Photo is not yet ready.", Toast.LENGTH_SHORT).show();
		}

		if (cancel) {
			if (focusView != null)
				focusView.requestFocus();
		} else {
			mPostStatusMessageView.setText(R.string.post_progress_posting);
			showProgress(true);
			mPostTask = new PostArticleTask();
			mPostTask.execute((Void) null);
		}
	}

	/**
	 * Shows or hides the progress UI in place of the post form.
	 */
	private void showProgress(final boolean show) {
		// Cross-fades between form and progress. Both views are made visible first so the
		// fading-in one can be seen, and each end listener sets GONE on whichever faded out so it
		// takes no layout space.
		int shortAnimTime = getResources().getInteger(
				android.R.integer.config_shortAnimTime);

		mPostStatusView.setVisibility(View.VISIBLE);
		ViewPropertyAnimator.animate(mPostStatusView)
				.alpha(show ? 1 : 0)
				.setDuration(shortAnimTime)
				.setListener(new AnimatorListenerAdapter() {

					@Override
					public void onAnimationEnd(Animator animation) {
						mPostStatusView.setVisibility(show ? View.VISIBLE: View.GONE);
					}
				}).start();

		mPostFormView.setVisibility(View.VISIBLE);
		ViewPropertyAnimator.animate(mPostFormView)
				.alpha(show ? 0 : 1)
				.setDuration(shortAnimTime)
				.setListener(new AnimatorListenerAdapter() {

					@Override
					public void onAnimationEnd(Animator animation) {
						mPostFormView.setVisibility(show ? View.GONE : View.VISIBLE);
					}
				}).start();
	}

	/**
	 * Posts the article with its photo to the API in the background.
	 */
	public class PostArticleTask extends AsyncTask<Void, Void, Boolean> {

		/**
		 * Written on the worker thread in doInBackground and read in onPostExecute, which
		 * AsyncTask runs after it on the UI thread; after a reply it holds the raw response body.
		 */
		String toastMessage;
		// Read on the UI thread, where the task is created.
		String description = mDescriptionView.getText().toString();
		
		@Override
		protected Boolean doInBackground(Void... params) {
			DefaultHttpClient httpClient = new DefaultHttpClient();
			Log.i(TAG, "Posting to " + postArticleApiUri);
			boolean posted = false;

			try {
				HttpPost postReq = new HttpPost(postArticleApiUri);

				// Parts are added in order: the token if present, then the publication method, the
				// description and the photo.
				MultipartEntity entity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE);

				if (clientAccessToken != null) {
					entity.addPart("access_token", new StringBody(clientAccessToken));
				}
				entity.addPart("publicationMethod", new StringBody("ANDROID"));
				entity.addPart("description", new StringBody(description));

				// The entity reads this stream while execute sends the request; the file name sent
				// is the URI's last path segment.
				InputStream photoStream = getContentResolver().openInputStream(photoUri);
				InputStreamBody photoBody = new InputStreamBody(photoStream,
						extraType != null ? ContentType.create(extraType) : ContentType.DEFAULT_BINARY, photoUri.getLastPathSegment());
				entity.addPart("photo", photoBody);

				postReq.setEntity(entity);
				HttpResponse response = httpClient.execute(postReq);
				Log.i(TAG, "Response: " + response.toString());
				Log.i(TAG, "Headers: " + response.getAllHeaders());
				String responseContent = IOUtils.toString(response.getEntity().getContent());
				Log.i(TAG, "Entity: " + responseContent);
				toastMessage = "Entity: "+responseContent;
				// Integer division keeps only the status class: 201/100 is 2 and counts as posted,
				// while 302/100 is 3 and does not.
				posted = response.getStatusLine().getStatusCode() / 100 == 2;

			} catch (Exception e) {
				Log.e(TAG, "Cannot POST to " + postArticleApiUri, e);
				toastMessage = "Cannot POST to "+postArticleApiUri+": "+e;
			} finally {
				// Runs after success and after any exception alike, releasing the client's
				// connections.
				httpClient.getConnectionManager().shutdown();
			}
			// Only a 2xx reply finishes the activity. After a failure the draft stays for another try.
			return posted;
		}

		@Override
		protected void onPostExecute(final Boolean success) {
			// Clearing the task first lets postArticle accept a new submit.
			mPostTask = null;
			showProgress(false);

			Toast.makeText(PostActivity.this, toastMessage, Toast.LENGTH_LONG).show();
			// The result is the boxed boolean from doInBackground, so unboxing it here cannot meet
			// null.
			if (success) {
				finish();
			}
		}

		@Override
		protected void onCancelled() {
			// No message is shown here; the form is restored and the task slot freed for another
			// try.
			mPostTask = null;
			showProgress(false);
		}
	}

}
