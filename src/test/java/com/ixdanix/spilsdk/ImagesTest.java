/*
 * Checks the SDK's image cache against the test backend: images fetched from the backend's files
 * path are stored on disk and reported, either to Unity as printed UnitySendMessage lines or to a
 * caller's callbacks. Images can also be preloaded from stored game data, and the cache can be
 * cleared. Each test launches the game through the shared base, issues requests, then polls with
 * waitFor until the expected Unity messages have been printed, because downloads finish off the
 * main thread.
 */
package com.ixdanix.spilsdk;

import com.ixdanix.spilsdk.activities.SpilSDKApplication;
import com.ixdanix.spilsdk.activities.SpilUnityActivity;
import com.ixdanix.spilsdk.utils.images.ImageLoadCallbacks;
import com.ixdanix.spilsdk.utils.storage.StorageUtil;
import com.nostra13.universalimageloader.core.ImageLoader;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class ImagesTest extends SpilTestBase {

	/** The image loader is one per JVM and keeps its first configuration: configure it anew for this test's app. */
	@Before
	public void setUpImageLoader() throws Exception {

		ImageLoader.getInstance().destroy();
		Method init = SpilSDKApplication.class.getDeclaredMethod("initialiseImageLoader");
		init.setAccessible(true);
		// context is the Application here, so the private initialiser runs on the app instance
		// Robolectric created for this test.
		init.invoke(context);
	}

	@Test
	public void requestImageCachesItAndReportsThePath() throws Exception {

		SpilUnityActivity game = launchGame().get();
		game.requestImage(file("sword.png"), 1, "item");
		game.requestImage(file("shield.png"), 2, "item");
		// missing.png is expected to fail, which is why the wait below counts two successes and
		// one failure.
		game.requestImage(file("missing.png"), 3, "item");
		// A one-element array lets the anonymous callback store a result that the waitFor lambda
		// and the later assert can read.
		String[] reported = new String[1];
		SpilSdk.getInstance(game).requestImage(file("starter_pack.png"), 4, "bundle", new ImageLoadCallbacks() {

			public void ImageLoadSuccess(String localPath, int id, String type) {

				reported[0] = id + type + localPath;
			}

			public void ImageLoadFailed(String reason, int id, String type) {
			}
		});
		// The condition also needs reported[0], because the callback request finishes
		// independently of the three Unity ones.
		waitFor("the images", () -> unity("ImageLoadSuccess").size() == 2 && unity("ImageLoadFailed").size() == 1 && reported[0] != null);

		for (String payload : unity("ImageLoadSuccess")) {
			JSONObject image = new JSONObject(payload);
			// Payload ids 1 and 2 map back to the requested URLs, so the cached path can be looked
			// up and compared with the path Unity was told.
			String path = game.getImagePath(file(image.getInt("id") == 1 ? "sword.png" : "shield.png"));
			assertEquals(path, image.getString("localPath"));
			assertTrue(new File(path).isFile());
		}
		assertTrue(unity("ImageLoadFailed").get(0).contains("\"id\":3,\"type\":\"item\""));
		// A failed download leaves no cache entry, so the path lookup returns null.
		assertNull(game.getImagePath(file("missing.png")));
		// The callback joins id, type and path in order, for example 4 + "bundle" + the cached
		// path.
		assertEquals("4bundle" + game.getImagePath(file("starter_pack.png")), reported[0]);
		assertEquals(16, SpilSdk.getInstance(game).getBitmapImage(file("sword.png")).getWidth());
	}

	@Test
	public void preloadCachesTheGameDataImages() throws Exception {

		// The backend's game data, kept as the game data manager reads it
		String reply = new String(Files.readAllBytes(Paths.get("stubs/data/backend/requestGameData.json")), "UTF-8");
		// preloadItemAndBundleImages reads the game data stored under spilGameData. The reply's
		// data object is stored there with {{backend}} replaced by this test's URL, so its image
		// URLs point at this backend.
		StorageUtil.getInstance(context).putString("spilGameData",
			new JSONObject(reply.replace("{{backend}}", backend.getUrl())).getJSONObject("data").toString());
		SpilUnityActivity game = launchGame().get();
		game.preloadItemAndBundleImages();
		// Three successes are the two item images and the bundle image, whose id 200 is checked
		// below.
		waitFor("the preloaded images", () -> unity("ImageLoadSuccess").size() == 3);

		for (String name : new String[]{"sword.png", "shield.png", "starter_pack.png"}) {
			assertNotNull(name, game.getImagePath(file(name)));
		}
		assertTrue(unity("ImageLoadSuccess").toString().contains("\"id\":200,\"type\":\"bundle\""));
	}

	@Test
	public void clearDiskCacheEmptiesTheCache() throws Exception {

		SpilUnityActivity game = launchGame().get();
		game.requestImage(file("sword.png"), 1, "item");
		waitFor("the image", () -> unity("ImageLoadSuccess").size() == 1);

		game.clearDiskCache();
		// Once the disk cache is cleared, the path lookup for an image that was cached returns
		// null.
		assertNull(game.getImagePath(file("sword.png")));
	}

	private String file(String name) {

		// Every test image is served from the backend's /files/ path.
		return backend.getUrl() + "/files/" + name;
	}
}
