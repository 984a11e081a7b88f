/*
 * Exercises MemoryPlugin under Robolectric. The DeviceMemory shadow hands back one shared
 * Debug.MemoryInfo for every process, so a test can set its fields and compare the plugin's
 * figures with them. getMemoryInfo is checked for its use, threshold and over flags, both with and
 * without a current activity. getMemoryTotals is compared with the host's own /proc/meminfo, and
 * outputMemoryinfo is checked through the lines it logs under the MemoryInfo tag.
 */
package com.renralia.vcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.ActivityManager;
import android.os.Debug;

import com.renralia.plugin.MainActivity;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivityManager;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MemoryPluginTest.DeviceMemory.class)
public class MemoryPluginTest {

	/** Plays the device's part: the process memory that the host gives no answer for. */
	@Implements(ActivityManager.class)
	public static class DeviceMemory extends ShadowActivityManager {
		/**
		 * Static and shared by every call and every test, so a field set in one test keeps its
		 * value in the next unless it is set again.
		 */
		static final Debug.MemoryInfo INFO = new Debug.MemoryInfo();

		@Implementation
		protected Debug.MemoryInfo[] getProcessMemoryInfo(int[] pids) {
			// Ignores the pids and answers with the one shared record.
			return new Debug.MemoryInfo[] { INFO };
		}
	}

	private final MemoryPlugin plugin = new MemoryPlugin();

	@Test
	public void memoryInfoFillsUseThresholdAndFlags() {
		Robolectric.buildActivity(MainActivity.class).setup();
		// PSS is in kB, and totalUse is expected to be the total PSS over 1024. With the record's
		// other fields at zero, 153600 kB gives 153600 / 1024 = 150 MB.
		DeviceMemory.INFO.dalvikPss = 153600;
		MemoryPlugin.MemoryData md = plugin.getMemoryInfo(200, 0.5f, 2.0f);
		float memTotal = plugin.getMemoryTotals().memTotal;

		assertEquals(DeviceMemory.INFO.getTotalPss() / 1024f, md.totalUse, 0.001f);
		// The threshold is expected to be the total times the second argument, less the first.
		// With 4000 MB total, 4000 * 0.5 - 200 = 1800.
		assertEquals(memTotal * 0.5f - 200, md.threshold, 0.01f);
		assertEquals(md.totalUse > md.threshold, md.isMemoryOver);
		assertFalse(md.isVmOver);
		assertTrue(md.vmMemoryTotal > 0);

		// Passing the whole total as the first argument pushes the threshold below zero (4000 *
		// 0.5 - 4000 = -2000), so any use is over. A third argument of -1 instead of 2.0 is
		// expected to set isVmOver.
		MemoryPlugin.MemoryData over = plugin.getMemoryInfo((int) memTotal, 0.5f, -1f);
		assertTrue(over.isMemoryOver);
		assertTrue(over.isVmOver);
	}

	@Test
	public void memoryInfoWithoutActivityIsEmpty() {
		// Clearing the Unity player's activity gives the no-activity case, where a zero threshold
		// and no over flag are expected.
		UnityPlayer.currentActivity = null;
		MemoryPlugin.MemoryData md = plugin.getMemoryInfo(200, 0.5f, 2.0f);
		assertEquals(0f, md.threshold, 0f);
		assertFalse(md.isMemoryOver);
	}

	@Test
	public void totalsAreParsedFromProcMeminfoInMegabytes() throws Exception {
		float expectedTotal = 0;
		float expectedFree = 0;
		for (String line : Files.readAllLines(Paths.get("/proc/meminfo"))) {
			String kb = line.replaceAll("[^0-9]", "");
			if (line.startsWith("MemTotal:")) expectedTotal = Float.parseFloat(kb) / 1024f;
			if (line.startsWith("MemFree:")) expectedFree = Float.parseFloat(kb) / 1024f;
		}
		MemoryPlugin.MemoryTotals totals = plugin.getMemoryTotals();
		assertEquals(expectedTotal, totals.memTotal, 0.001f);
		// Free memory moves between the two reads, so only a loose bound is checked here, unlike
		// the exact total.
		assertTrue(Math.abs(expectedFree - totals.memFree) < expectedTotal);
		assertTrue(totals.memFree > 0 && totals.activeTotal > 0 && totals.inActiveTotal > 0);
	}

	@Test
	public void outputLogsHeaderThenADataRowPerAllocationUntilOneFails() {
		Robolectric.buildActivity(MainActivity.class).setup();
		// 2048 MB cannot be allocated as one array, so the first allocation fails.
		plugin.outputMemoryinfo(2048);
		List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("MemoryInfo");
		// Only one header and one data row appear, because the failed first allocation ends the
		// output. That is why the row reports a buffer size of 0.
		assertEquals(2, logs.size());
		assertTrue(logs.get(0).msg.startsWith("Header:buffer_size, availMem, threshold"));
		String[] row = logs.get(1).msg.split(", ");
		assertEquals("Data:", row[0]);
		assertEquals("0", row[1]);
		assertEquals(22, row.length);
		// Field 11 of the row is the maximum heap in whole MB; for example, a maxMemory of 512 MiB
		// gives 512.
		assertEquals(String.valueOf(Runtime.getRuntime().maxMemory() / (1024 * 1024)), row[11]);
	}
}
