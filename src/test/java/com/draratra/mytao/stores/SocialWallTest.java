/*
 * Tests the social wall against the server, partly through MainActivity's screens and partly over
 * plain HTTP. allPhotos and postPhoto talk to the server directly, as another user of the wall
 * would, to learn or change what the wall must show. The screen tests open the wall with start,
 * wait for fragments with top, and read the list's rows after a layout pass with rows. Upload
 * tests log in with loggedInWithPhotoAccess, then pick an image through pick, which registers the
 * Gallery provider to serve the file and answers the picker's result. acceptToPublish confirms
 * publishing and stops the main looper just after the dialog closes, so tests can control what
 * happens while the upload token is pending.
 */
package com.draratra.mytao.stores;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.view.View;
import android.widget.TextView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;
import com.draratra.mytao.R;
import com.draratra.mytao.StandIn;
import com.draratra.mytao.data.api.oauth.OAuthManager;
import com.draratra.mytao.data.api.socialwall.model.PicturesResponseModel;
import com.draratra.mytao.data.api.socialwall.model.SocialWallPhotoBundle;
import com.draratra.mytao.data.api.socialwall.model.SocialWallPhotoModel;
import com.draratra.mytao.data.prefs.AppPrefs;
import com.draratra.mytao.ui.main.MainActivity;
import com.draratra.mytao.ui.main.socialwall.SocialWallAddTextActivity;
import com.draratra.mytao.ui.main.socialwall.SocialWallFragment;
import com.draratra.mytao.ui.main.socialwall.SocialWallPhotoAdapter;
import com.draratra.mytao.ui.main.socialwall.SocialWallPhotoDetailFragment;
import com.draratra.mytao.ui.main.socialwall.SocialWallPhotoUploadFragment;
import com.draratra.mytao.utils.NavigationManager;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import stubs.server.StandInServer;

/** The social wall's photo rows, a photo's detail, an upload with a text. */
@RunWith(RobolectricTestRunner.class)
public class SocialWallTest {

    private static MainActivity start() {
        // mainScreen gives a started main screen; the wall is then pushed onto its container.
        MainActivity a = StandIn.mainScreen();
        NavigationManager.INSTANCE.goToSocialWall(a.getSupportFragmentManager());
        return a;
    }

    /** Logged in with a token only, as the login screen leaves it (no stored profile), with the camera and storage granted. */
    private static void loggedInWithPhotoAccess(android.app.Application app) {
        StandIn.server();
        // blockingFirst stores the token before any screen opens; only the token and the email are
        // stored, no profile.
        AppPrefs.INSTANCE.saveOAuthLoggedInAuthToken(OAuthManager.INSTANCE.postOAuthLoggedInPassword("claire.martin@example.com", "Secret123").blockingFirst());
        AppPrefs.INSTANCE.saveLoginEmail("claire.martin@example.com");
        // Granted up front, so the upload screen does not ask for the camera or storage
        // permissions.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private static <T extends Fragment> T top(MainActivity a, Class<T> type) {
        return StandIn.waitFor(() -> {
            Fragment f = a.getSupportFragmentManager().findFragmentById(R.id.mainActivityContainer);
            // Null keeps the poll going until a fragment of the wanted class, with a view, holds
            // the main container.
            return type.isInstance(f) && f.getView() != null ? type.cast(f) : null;
        });
    }

    /** The wall's rows after a layout pass (which also asks for the next page when near the end). */
    private static List<View> rows(Fragment wall) {
        return StandIn.rows(wall.requireView().findViewById(R.id.rvAllPhotos));
    }

    // -------------------------------------------------------------------------------------- the stand-in over HTTP

    private static HttpURLConnection http(String path) throws Exception {
        // A full URL, such as a signed upload address, is used as given; a path is joined to the
        // server's base URL. Each request carries the ApiKey header.
        HttpURLConnection c = (HttpURLConnection) URI.create(path.startsWith("http") ? path : StandIn.server().baseUrl() + path).toURL().openConnection();
        c.setRequestProperty("ApiKey", "YOUR_API_KEY");
        return c;
    }

    private static String read(HttpURLConnection c) throws Exception {
        // getInputStream throws on an HTTP error status, so a failed request ends the test instead
        // of returning an error body.
        try (InputStream in = c.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Every photo the stand-in lists, page after page, newest first. */
    private static List<SocialWallPhotoModel> allPhotos() throws Exception {
        List<SocialWallPhotoModel> all = new ArrayList<>();
        while (true) {
            // The first request has no cursor; each later one passes the last photo's timestamp as
            // sinceTime to ask for older photos.
            String since = all.isEmpty() ? "" : "?sinceTime=" + all.get(all.size() - 1).getDateTs();
            List<SocialWallPhotoModel> page = new Gson().fromJson(read(http("Api/Pictures" + since)), PicturesResponseModel.class).getPictures();
            // Paging ends at the first empty page.
            if (page.isEmpty()) return all;
            all.addAll(page);
        }
    }

    /** Posts one photo as another user of the wall would (token, signed PUT, record). */
    private static void postPhoto(String description) throws Exception {
        // Uses the clock as the file name, so each call uploads under a key of its own.
        String name = System.nanoTime() + ".jpg";
        // The token answer carries signed_request, the address for the upload, and url, the
        // address recorded with the photo.
        JsonObject token = new Gson().fromJson(read(http("Api/GetS3Token?fileName=" + name + "&fileType=image/jpeg")), JsonObject.class);
        HttpURLConnection put = http(token.get("signed_request").getAsString());
        put.setRequestMethod("PUT");
        put.setDoOutput(true);
        put.setRequestProperty("Content-Type", "image/jpeg");
        // Writes a short fixed four-byte body.
        try (OutputStream o = put.getOutputStream()) { o.write(new byte[]{(byte) 0xFF, (byte) 0xD8, (byte) 0xFF, 0}); }
        // The upload must succeed before the photo is recorded.
        assertEquals(200, put.getResponseCode());
        HttpURLConnection post = http("Api/Pictures");
        post.setRequestMethod("POST");
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream o = post.getOutputStream()) {
            // Form fields are URL-encoded; the email is written already encoded.
            o.write(("user=Sam&email=sam%40example.com&key=" + name + "&picture=" + URLEncoder.encode(token.get("url").getAsString(), StandardCharsets.UTF_8)
                    + "&description=" + URLEncoder.encode(description, StandardCharsets.UTF_8)).getBytes(StandardCharsets.UTF_8));
        }
        assertEquals(200, post.getResponseCode());
    }

    // -------------------------------------------------------------------------------------- the wall's screens

    @Test
    public void wallShowsAllPhotosInRowsOfThreeForACountOf3nPlus1() throws Exception {
        StandIn.server();
        // Posts photos until the count leaves one over in rows of three; with 5 photos on the
        // server it posts 2 to reach 7, and with 7 it posts none.
        for (int n = allPhotos().size(); n % 3 != 1; n++) postPhoto("Photo " + n);
        List<SocialWallPhotoModel> photos = allPhotos();
        // Rounds up: 7 photos need (7 + 2) / 3 = 3 rows.
        int rowCount = (photos.size() + 2) / 3;

        SocialWallFragment wall = top(start(), SocialWallFragment.class);
        List<View> rows = StandIn.waitFor(() -> rows(wall).size() == rowCount ? rows(wall) : null);
        // On failure the message reports how many rows were shown.
        assertNotNull("rows shown: " + rows(wall).size() + " of " + rowCount, rows);
        int[] ids = {R.id.tvPhotoDescriptionFirst, R.id.tvPhotoDescriptionSecond, R.id.tvPhotoDescriptionThird};
        // With 7 photos, i runs to 8: i = 6 is the last row's first place, and i = 7 and 8 must be
        // empty texts in that row's second and third places.
        for (int i = 0; i < photos.size() + 2; i++) // the last row holds the one photo left, its other places empty
            assertEquals(i < photos.size() ? photos.get(i).getDescription() : "", StandIn.text(rows.get(i / 3), ids[i % 3]));
    }

    @Test
    public void photoOpensItsDetail() {
        MainActivity a = start();
        SocialWallFragment wall = top(a, SocialWallFragment.class);
        View row = StandIn.waitFor(() -> rows(wall).isEmpty() ? null : rows(wall).get(0));
        String description = StandIn.text(row, R.id.tvPhotoDescriptionSecond);
        // Clicking the row's second photo must open that photo's detail.
        row.findViewById(R.id.ivPhotoSecond).performClick();

        SocialWallPhotoDetailFragment detail = top(a, SocialWallPhotoDetailFragment.class);
        assertEquals(description, ((TextView) detail.requireView().findViewById(R.id.tvSocialWallPhotoDetailDescription)).getText().toString());
    }

    /** The device's media store, holding the picked image as its newest row: its bytes and its file path. */
    public static class Gallery extends ContentProvider {
        /**
         * Static so the provider instance Robolectric creates reads the file that pick writes.
         */
        static File picked;

        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // Answers every query with a single row, whatever the URI or selection, holding an ID
            // of 1 and the picked file's path in the DATA column.
            MatrixCursor c = new MatrixCursor(new String[]{MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DATA});
            c.addRow(new Object[]{1, picked.getAbsolutePath()});
            return c;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws java.io.FileNotFoundException {
            // Serves the picked file read-only for any URI.
            return ParcelFileDescriptor.open(picked, ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return "image/jpeg"; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void uploadOfAPickedImageWithATextReachesTheWall() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        loggedInWithPhotoAccess(app);
        Bitmap image = Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888);
        // Fills the image with one colour before it is compressed.
        image.eraseColor(Color.rgb(30, 120, 200));

        MainActivity a = start();
        SocialWallFragment wall = top(a, SocialWallFragment.class);
        wall.requireView().findViewById(R.id.ibSocialWallAddPhoto).performClick();
        SocialWallPhotoUploadFragment upload = top(a, SocialWallPhotoUploadFragment.class);
        // Picks through the media store's images URI with ID 1, which pick maps to the Gallery
        // provider.
        pick(a, upload, image, 400, ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1));

        ShadowActivity main = shadowOf(a);
        StandIn.clickRipple(upload.requireView().findViewById(R.id.mrlAddText));
        // The add-text screen is started for a result; Robolectric does not launch it, so it is
        // built from that intent.
        Intent addText = main.getNextStartedActivityForResult().intent;
        SocialWallAddTextActivity texts = Robolectric.buildActivity(SocialWallAddTextActivity.class, addText).setup().get();
        // Clicks the first English text offered on the add-text screen.
        StandIn.clickRipple(texts.findViewById(R.id.mrlTextEN1));
        // Feeds that screen's result back to the main screen, as returning from it would.
        main.receiveResult(addText, shadowOf(texts).getResultCode(), shadowOf(texts).getResultIntent());

        upload.requireView().findViewById(R.id.ibSocialWallUploadConfirm).performClick();
        // Publishing asks for confirmation; the positive button starts the upload.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        SocialWallFragment after = StandIn.waitFor(() -> {
            SocialWallFragment f = top(a, SocialWallFragment.class);
            // Keeps waiting until a different wall fragment is on top, since the wall is opened
            // anew after the upload.
            return f != wall ? f : null;
        });
        assertNotSame(wall, after);
        View first = StandIn.waitFor(() -> rows(after).isEmpty() ? null : rows(after).get(0));
        // The newest photo comes first, so the first place of the first row holds the text just
        // chosen.
        assertEquals(app.getString(R.string.social_wall_upload_description), StandIn.text(first, R.id.tvPhotoDescriptionFirst));

        // The bytes stored are what their content type says (image/jpeg).
        String put = StandIn.server().requests().stream().filter(r -> r.startsWith("PUT /upload/")).reduce((x, y) -> y).orElseThrow();
        // The key is the part between the upload prefix and the query string.
        String key = put.substring("PUT /upload/".length(), put.indexOf('?'));
        byte[] bytes;
        // Fetches back the bytes the server stored under that key.
        try (InputStream in = http("media/social/" + key).getInputStream()) { bytes = in.readAllBytes(); }
        // The stored object must be longer than three bytes and begin with the expected two-byte
        // header.
        assertTrue(bytes.length > 3 && (bytes[0] & 0xFF) == 0xFF && (bytes[1] & 0xFF) == 0xD8);
    }

    /** A portrait photo in a view taller than the photo (a phone's full screen) is centre-cropped to the view. */
    @Test
    public void portraitPhotoInATallerViewIsCroppedToIt() throws Exception {
        android.app.Application app = RuntimeEnvironment.getApplication();
        loggedInWithPhotoAccess(app);

        MainActivity a = start();
        top(a, SocialWallFragment.class).requireView().findViewById(R.id.ibSocialWallAddPhoto).performClick();
        SocialWallPhotoUploadFragment upload = top(a, SocialWallPhotoUploadFragment.class);
        // A 600 x 800 image in a 400 x 800 view: the heights already match, so the width is cut
        // from 600 to 400.
        View photo = pick(a, upload, Bitmap.createBitmap(600, 800, Bitmap.Config.ARGB_8888), 800,
                ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1));
        Bitmap shown = ((BitmapDrawable) photo.getBackground()).getBitmap();
        assertEquals(400, shown.getWidth());
        assertEquals(800, shown.getHeight());
    }

    @Test
    public void afterAPullToRefreshScrollingLoadsTheNextPageAgain() throws Exception {
        StandIn.server();
        List<SocialWallPhotoModel> photos = allPhotos();
        // The last photo's timestamp marks the request that finds no older photo and ends paging.
        String end = "sinceTime=" + photos.get(photos.size() - 1).getDateTs(); // the request that finds no older photo
        // Request count before the wall opens, so only the wall's own requests are searched.
        int opened = StandIn.server().requests().size();
        SocialWallFragment wall = top(start(), SocialWallFragment.class);
        RecyclerView rv = wall.requireView().findViewById(R.id.rvAllPhotos);
        // Waits until rows are shown and the wall has paged to the end, so allRows counts every
        // photo's row.
        StandIn.waitFor(() -> !rows(wall).isEmpty() && StandIn.server().requests().stream().skip(opened).anyMatch(r -> r.contains(end)) ? true : null);
        int allRows = rv.getAdapter().getItemCount();

        SwipeRefreshLayout swipe = wall.requireView().findViewById(R.id.swipeContainer);
        int from = StandIn.server().requests().size();
        ((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
        // the first page replaces the wall; a scroll then loads the next pages again
        StandIn.waitFor(() -> rv.getAdapter().getItemCount() < allRows);
        // The list's registered scroll listeners are read through reflection and each one is told
        // of a one-pixel downward scroll.
        List<RecyclerView.OnScrollListener> scroll = ReflectionHelpers.getField(rv, "mScrollListeners");
        for (RecyclerView.OnScrollListener l : scroll) l.onScrolled(rv, 0, 1);
        // The wall must page back to its full row count, with at least one sinceTime request made
        // after the refresh.
        assertEquals(Boolean.TRUE, StandIn.waitFor(() -> rv.getAdapter().getItemCount() == allRows
                && StandIn.server().requests().stream().skip(from).anyMatch(r -> r.contains("sinceTime=")) ? true : null));
    }

    @Test
    public void anEmptyPageAddsNoRowAndKeepsTheNextPageCursor() {
        SocialWallFragment wall = top(start(), SocialWallFragment.class);
        StandIn.waitFor(() -> !rows(wall).isEmpty());
        // The cursor for the next page, which an empty answer must leave unchanged.
        long cursor = wall.getLatestPhotoTimestamp();
        int count = ((RecyclerView) wall.requireView().findViewById(R.id.rvAllPhotos)).getAdapter().getItemCount();

        // Hands the wall an answer that holds no photos.
        wall.handlePhotoResponse(new PicturesResponseModel(new ArrayList<>()));
        assertEquals(cursor, wall.getLatestPhotoTimestamp());
        assertEquals(count, ((RecyclerView) wall.requireView().findViewById(R.id.rvAllPhotos)).getAdapter().getItemCount());
    }

    @Test
    public void aRowReboundToFewerPhotosKeepsNoneOfItsFormerPhotos() {
        SocialWallFragment wall = top(start(), SocialWallFragment.class);
        RecyclerView rv = wall.requireView().findViewById(R.id.rvAllPhotos);
        StandIn.waitFor(() -> !rows(wall).isEmpty());
        SocialWallPhotoAdapter adapter = (SocialWallPhotoAdapter) rv.getAdapter();
        SocialWallPhotoBundle full = adapter.getItems().get(0);
        SocialWallPhotoAdapter.PhotoViewHolder row = adapter.onCreateViewHolder(rv, 0);
        // Binds a full row first, so the second and third places hold a photo and a click
        // listener.
        row.bind(full, false, adapter.getListener());
        // Rebinds the same holder with only the first photo, as a recycled row would be.
        row.bind(new SocialWallPhotoBundle(full.getFirst(), null, null), false, adapter.getListener());
        assertEquals("", StandIn.text(row.itemView, R.id.tvPhotoDescriptionSecond));
        assertEquals("", StandIn.text(row.itemView, R.id.tvPhotoDescriptionThird));
        // The emptied places must also drop their click listeners, so a click there opens no
        // former photo.
        assertFalse(row.itemView.findViewById(R.id.ivPhotoSecond).hasOnClickListeners());
        assertFalse(row.itemView.findViewById(R.id.ivPhotoThird).hasOnClickListeners());
    }

    /**
     * Lays the upload screen's photo out (400 px wide, the given height), then picks the image in the gallery app, which
     * answers with the uri; Gallery, registered for the uri's authority, serves the image. Returns the photo view.
     */
    private static View pick(MainActivity a, SocialWallPhotoUploadFragment upload, Bitmap image, int height, Uri uri) throws Exception {
        // Compresses the image into the cache directory, where Gallery reads it from.
        Gallery.picked = new File(RuntimeEnvironment.getApplication().getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(Gallery.picked)) { image.compress(Bitmap.CompressFormat.JPEG, 90, out); }
        // Registers Gallery for the URI's authority, so content resolver calls for that URI reach
        // it.
        Robolectric.setupContentProvider(Gallery.class, uri.getAuthority());
        View photo = upload.requireView().findViewById(R.id.ivPhoto);
        // Gives the photo view its size, 400 wide and the given height, before the picked image
        // arrives.
        photo.measure(View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        photo.layout(0, 0, 400, height);
        ShadowActivity main = shadowOf(a);
        // The gallery row starts the picker for a result; the next line takes that intent.
        StandIn.clickRipple(upload.requireView().findViewById(R.id.mrlSocialWallUploadGallery));
        Intent picker = main.getNextStartedActivityForResult().intent;
        // Answers the picker with RESULT_OK and the image's URI, as a gallery app would.
        main.receiveResult(picker, Activity.RESULT_OK, new Intent().setData(uri));
        // The add-text row only shows once an image is accepted.
        assertEquals(View.VISIBLE, upload.requireView().findViewById(R.id.mrlAddText).getVisibility());
        return photo;
    }

    /** The upload screen with an image picked from another app; the device's media store holds no image. */
    private static SocialWallPhotoUploadFragment uploadWithAPickedImage(MainActivity a) throws Exception {
        NavigationManager.INSTANCE.goToSocialWallPhotoUpload(a.getSupportFragmentManager());
        SocialWallPhotoUploadFragment upload = top(a, SocialWallPhotoUploadFragment.class);
        // The URI's authority is not the media store's, so the image arrives as one picked from
        // another app.
        pick(a, upload, Bitmap.createBitmap(800, 600, Bitmap.Config.ARGB_8888), 400, Uri.parse("content://test.gallery/images/7"));
        return upload;
    }

    /** Accepts to publish and runs the main looper up to the button's listener, which asks for the upload token. */
    private static void acceptToPublish(SocialWallPhotoUploadFragment upload) {
        // Idles first so pending work runs before the confirm button is clicked.
        shadowOf(Looper.getMainLooper()).idle();
        upload.requireView().findViewById(R.id.ibSocialWallUploadConfirm).performClick();
        AlertDialog accept = ShadowAlertDialog.getLatestAlertDialog();
        accept.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        while (accept.isShowing()) shadowOf(Looper.getMainLooper()).runOneTask();
    }

    @Test
    public void anImagePickedFromAnotherAppIsShownAndAFailedUploadEndsTheProgress() throws Exception {
        StandInServer server = StandIn.server();
        SocialWallPhotoUploadFragment upload = uploadWithAPickedImage(StandIn.mainScreen());
        int from = server.requests().size();
        acceptToPublish(upload);
        // Once the upload token's answer waits on the main looper, the signed upload fails.
        StandIn.whileLooperPaused(() -> StandIn.answerQueued() && StandIn.requested(from, r -> r.contains("/Api/GetS3Token")));
        // From here on the server refuses requests, so the signed upload fails.
        StandInServer.setUnavailable(true);
        try {
            View progress = upload.requireView().findViewById(R.id.uploadProgressBar);
            // The hidden progress bar shows that the failure ended the progress.
            assertEquals(Boolean.TRUE, StandIn.waitFor(() -> progress.getVisibility() == View.GONE));
        } finally {
            // Put back in finally so later tests get an available server.
            StandInServer.setUnavailable(false);
        }
    }

    @Test
    public void leavingTheUploadBeforeItsTokenAnswersIsNoCrash() throws Exception {
        MainActivity a = StandIn.mainScreen();
        acceptToPublish(uploadWithAPickedImage(a));
        // Leaves the upload screen while its token request is still unanswered.
        a.getSupportFragmentManager().popBackStackImmediate();
        assertNull(StandIn.mainThreadCrash()); // the main looper runs while the token answers (10 s)
    }
}
