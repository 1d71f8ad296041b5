/*
 * Drives PostActivity under Robolectric against an in-process DravaLiaServer. It covers each way a
 * photo arrives (camera, gallery and share) and the failure paths. Each test gets a fresh server
 * on the configured port, with one known token that is also stored as the client access token in
 * the default preferences. The server is stopped afterwards so the next test can bind the port
 * again. A post finishes only after the test sleeps and idles the main looper, so the helpers wait
 * for a new toast. assertPosted then checks the reply text, that the activity finishes, and that
 * the server stored the token, the file name and the exact photo bytes.
 */
package com.dravalia.android;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.dravalia.server.DravaLiaServer;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PostActivityTest {

	private static final String TOKEN = "post-test-token";

	private DravaLiaServer server;
	private PostActivity post;

	@Before
	public void startServiceAndLogIn() throws Exception {
		DravaLiaServiceConfig config = ((DravaLiaApplication) RuntimeEnvironment.getApplication()).getDravaLiaServiceConfig();
		// The server binds localhost at the base URI's port and mounts its endpoints under both
		// paths, so it must be built from the same config the app reads.
		server = new DravaLiaServer(URI.create(config.getBaseUri()), URI.create(config.getApiUri()));
		// Registering the token directly skips the login flow; without it the server answers 401
		// "Unknown access_token".
		server.tokens.add(TOKEN);
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(LoginWebActivity.PREF_CLIENT_ACCESS_TOKEN, TOKEN).commit();
	}

	@After
	public void stopService() {
		server.stop();
	}

	/**
	 * Writes an all-black RGB JPEG of the given size; the preview checks use only its dimensions,
	 * and the upload check uses its bytes.
	 */
	private static File writeJpeg(File file, int width, int height) throws Exception {
		ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "jpg", file);
		return file;
	}

	/**
	 * The casts fail if the preview holds no bitmap drawable, for instance before any photo is
	 * chosen.
	 */
	private Bitmap preview() {
		return ((BitmapDrawable) ((ImageView) post.findViewById(R.id.photoView)).getDrawable()).getBitmap();
	}

	/**
	 * Recovers the file the activity asked the camera to write from the EXTRA_OUTPUT URI, so the
	 * test can write the JPEG there itself.
	 */
	private static File output(Intent camera) {
		return new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
	}

	/** Posts with the given description as the post button does, and waits for the toast of its outcome. */
	private String postArticle(String description) throws Exception {
		((EditText) post.findViewById(R.id.descriptionEdit)).setText(description);
		// ShadowToast keeps every toast shown in the test, so counting first lets the loop below
		// tell the outcome's toast from any earlier one.
		int toasts = ShadowToast.shownToastCount();
		post.postArticle(null);
		assertEquals(View.VISIBLE, post.findViewById(R.id.post_status).getVisibility());
		// Polls at most 200 times at 50 ms, about ten seconds, idling the main looper each round
		// so that work posted back to it, such as the outcome toast, runs.
		for (int i = 0; i < 200 && ShadowToast.shownToastCount() == toasts; i++) {
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		// On timeout this returns the previous latest toast, so the caller's assertion fails
		// instead of hanging.
		return ShadowToast.getTextOfLatestToast();
	}

	private void assertPosted(File photo, String description) throws Exception {
		byte[] bytes = Files.readAllBytes(photo.toPath());
		// The article number is 1 because each test has a new server. The photo size equals the
		// file's byte count because the server keeps the body as ISO-8859-1 text, one char per
		// byte.
		assertEquals("Entity: Article 1: description=" + description + ", publicationMethod=ANDROID, photo="
				+ bytes.length + " bytes", postArticle(description));
		assertTrue(post.isFinishing());
		Map<String, String> article = server.articles.get(0);
		assertEquals(TOKEN, article.get("access_token"));
		assertEquals(photo.getName(), article.get("photo.filename"));
		// Encoding the stored text back as ISO-8859-1 restores the uploaded bytes exactly, so the
		// photo is compared byte for byte.
		assertArrayEquals(bytes, article.get("photo").getBytes(ISO_8859_1));
	}

	/**
	 * The returned camera intent's EXTRA_OUTPUT names where the photo must be written.
	 */
	private Intent takePicture() {
		post.findViewById(R.id.action_take_picture).performClick();
		Intent camera = shadowOf(post).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		return camera;
	}

	/** Starts PostActivity as the manifest resolves another app's share intent for a photo. */
	private File share() throws Exception {
		// An 800x600 photo gives a preview 384 pixels high, as the shared-photo tests expect.
		File photo = writeJpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "shared.jpg"), 800, 600);
		Intent share = new Intent(Intent.ACTION_SEND).setType("image/jpeg").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(photo));
		// Confirms the manifest routes an image/jpeg ACTION_SEND to PostActivity before starting
		// it with that same intent.
		assertEquals(PostActivity.class.getName(),
				RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(share, 0).activityInfo.name);
		post = Robolectric.buildActivity(PostActivity.class, share).setup().get();
		return photo;
	}

	@Test
	public void cameraPhotoIsPreviewedAndPosted() throws Exception {
		// The controller is kept so the activity can be recreated while the capture is pending.
		ActivityController<PostActivity> controller = Robolectric.buildActivity(PostActivity.class).setup();
		post = controller.get();
		Intent camera = takePicture();
		File photo = output(camera);
		assertEquals(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), photo.getParentFile());
		// Android may destroy the activity while the camera is in front.
		post = controller.recreate().get();
		// The file is written only after recreation and before the result arrives, so the new
		// instance must still know the first instance's output path to preview it.
		writeJpeg(photo, 2048, 1536);
		shadowOf(post).receiveResult(camera, Activity.RESULT_OK, null);

		// The preview is expected 512 wide with the photo's aspect: 2048x1536 scales by a quarter
		// to 512x384.
		assertEquals(512, preview().getWidth());
		assertEquals(384, preview().getHeight());
		assertPosted(photo, "From the camera");
	}

	@Test
	public void cameraResultIntentKeepsPostingBlockedUntilTheFileIsWritten() throws Exception {
		post = Robolectric.buildActivity(PostActivity.class).setup().get();
		Intent camera = takePicture();
		Bitmap thumbnail = Bitmap.createBitmap(64, 48, Bitmap.Config.ARGB_8888);
		// The result carries only a "data" thumbnail, and nothing has been written to the output
		// file yet.
		shadowOf(post).receiveResult(camera, Activity.RESULT_OK, new Intent().putExtra("data", thumbnail));

		// The thumbnail is shown as the very same Bitmap, but it does not count as a postable
		// photo.
		assertSame(thumbnail, preview());
		((EditText) post.findViewById(R.id.descriptionEdit)).setText("Only a thumbnail");
		post.postArticle(null);
		assertEquals("Photo is not yet ready.", ShadowToast.getTextOfLatestToast());
		assertFalse(post.isFinishing());

		// This time the file is written before the result arrives, and the result intent carries
		// no extras.
		camera = takePicture();
		File photo = writeJpeg(output(camera), 1024, 768);
		shadowOf(post).receiveResult(camera, Activity.RESULT_OK, new Intent());
		// 1024x768 previews at 512x384, replacing the thumbnail.
		assertEquals(384, preview().getHeight());
		assertPosted(photo, "Written by the camera");
	}

	@Test
	public void galleryPhotoIsPreviewedAndPosted() throws Exception {
		post = Robolectric.buildActivity(PostActivity.class).setup().get();
		post.findViewById(R.id.action_from_gallery).performClick();
		Intent pick = shadowOf(post).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		assertEquals(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, pick.getData());
		// The picked file sits in the app's cache directory and comes back as a file URI in the
		// result's data; 1024x1024 previews at 512x512.
		File photo = writeJpeg(new File(post.getCacheDir(), "picked.jpg"), 1024, 1024);
		shadowOf(post).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(photo)));

		assertEquals(512, preview().getHeight());
		assertPosted(photo, "From the gallery");
	}

	@Test
	public void sharedPhotoIsPreviewedAndPosted() throws Exception {
		File photo = share();

		// A shared photo is fixed, so both controls for choosing another are hidden.
		assertEquals(View.GONE, post.findViewById(R.id.action_take_picture).getVisibility());
		assertEquals(View.GONE, post.findViewById(R.id.action_from_gallery).getVisibility());
		assertEquals(384, preview().getHeight());
		assertPosted(photo, "Shared");
	}

	@Test
	public void emptyDescriptionAndMissingPhotoAreBothReported() {
		post = Robolectric.buildActivity(PostActivity.class).setup().get();
		// With neither a description nor a photo, both problems are reported in one attempt and no
		// upload starts, so the progress view stays gone.
		post.postArticle(null);

		assertEquals(post.getString(R.string.error_field_required),
				((EditText) post.findViewById(R.id.descriptionEdit)).getError().toString());
		assertEquals("Photo is not yet ready.", ShadowToast.getTextOfLatestToast());
		assertEquals(View.GONE, post.findViewById(R.id.post_status).getVisibility());
		assertFalse(post.isFinishing());
	}

	@Test
	public void failedPostsAreToastedAndKeepTheDraft() throws Exception {
		// Without a stored token the server's token check fails and it answers 401.
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.remove(LoginWebActivity.PREF_CLIENT_ACCESS_TOKEN).commit();
		share();
		assertEquals("Entity: Unknown access_token", postArticle("Not posted"));
		assertFalse(post.isFinishing());

		server.stop();
		// With the server stopped the connection fails, and the toast names the full endpoint URL
		// on port 18089 under api/.
		assertTrue(postArticle("Not posted").startsWith("Cannot POST to http://localhost:18089/api/me/article/multi: "));
		assertFalse(post.isFinishing());
		// After both failures the form and the chosen photo are still in place for a retry.
		assertEquals(View.VISIBLE, post.findViewById(R.id.post_form).getVisibility());
		assertEquals(384, preview().getHeight());
	}

	@Test
	public void upReturnsToWelcome() {
		post = Robolectric.buildActivity(PostActivity.class).setup().get();
		// The Up button's item id is android.R.id.home.
		shadowOf(post).clickMenuItem(android.R.id.home);
		assertEquals(WelcomeActivity.class.getName(), shadowOf(post).getNextStartedActivity().getComponent().getClassName());
	}
}
