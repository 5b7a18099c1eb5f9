/*
 * Checks how ALYSDCardUtil.getExternalSDPath picks and creates the app's folder, then checks that
 * Sdk.start turns ALYSDKConstant.isDebugEnabled on when the EXISTS_CHECK_FILE marker is in that
 * folder. The static cachedPath is cleared before each lookup, and the global debug flag is reset
 * both before and after the test.
 */
package com.zaltavik.analysis.utils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Environment;
import android.os.Process;
import android.os.storage.StorageManager;

import com.zaltavik.analysis.sdk.api.ALYSDKConstant;
import com.zaltavik.analysis.strings.ApiNames;
import com.zaltavik.testing.Sdk;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.StorageVolumeBuilder;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;

/** The app's folder on the primary storage volume and the debug marker init looks for there. */
@RunWith(RobolectricTestRunner.class)
public class ALYSDCardUtilTest {

	@Before
	public void setUp() {
		Sdk.reset();
		// getExternalSDPath keeps its result in this static field, so it is cleared to make the
		// next call look again.
		ReflectionHelpers.setStaticField(ALYSDCardUtil.class, "cachedPath", null);
		ALYSDKConstant.isDebugEnabled = false;
	}

	@After
	public void tearDown() {
		Sdk.settle();
		ALYSDKConstant.isDebugEnabled = false;
	}

	@Test
	public void initTurnsDebugOnWhenTheMarkerIsOnTheExternalPath() throws Exception {
		Context context = Sdk.context();
		// no storage volume, no /sdcard and no obb dir: the external files dir
		assertEquals(context.getExternalFilesDir(null).getAbsolutePath(), ALYSDCardUtil.getExternalSDPath(context));
		// Without this clear, the second call would return the external files dir cached above and
		// not the new volume.
		ReflectionHelpers.setStaticField(ALYSDCardUtil.class, "cachedPath", null);
		File volume = new File(context.getCacheDir(), "volume");
		volume.mkdirs();
		// This adds a mounted, primary volume rooted in the cache dir, which the next lookup
		// prefers.
		shadowOf(context.getSystemService(StorageManager.class)).addStorageVolume(new StorageVolumeBuilder("primary",
				volume, "Internal", Process.myUserHandle(), Environment.MEDIA_MOUNTED).setIsPrimary(true).build());
		String path = ALYSDCardUtil.getExternalSDPath(context);
		File files = new File(volume, "Android/data/" + context.getPackageName() + "/files");
		assertEquals(files.getAbsolutePath(), path);
		// The lookup creates Android/data/<package>/files under the volume and does not only name
		// it.
		assertTrue(files.isDirectory());

		assertTrue(new File(files, ApiNames.EXISTS_CHECK_FILE).createNewFile());
		// start looks for the marker under the path found above.
		Sdk.start(null);
		assertTrue(ALYSDKConstant.isDebugEnabled);
	}
}
