import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.Applet;
import java.net.URL;
import java.nio.file.Path;
import java.util.Arrays;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class GameFlowTest {
	@TempDir
	Path dir;

	static void reach(Applet a, String flag, Runnable each) throws Exception {
		// each (a paddle move) runs between looks, so play keeps going while waiting.
		Pages.until(() -> Pages.flag(a) == Pages.flag(a, flag), each);
	}

	/** life=2: a miss costs a life and a click restarts; the second miss ends the game; a click resets it. */
	@ParameterizedTest
	@MethodSource("Pages#classes")
	void missAndGameOver(String cls) throws Exception {
		Applet a = Pages.title(Pages.folder(dir), cls, "wait=5", "life=2");
		try {
			// The first click goes from the title to START1, the second launches the ball.
			Pages.click(a);
			Pages.click(a);
			reach(a, "MISS1", Pages.away(a));
			assertEquals(1, Pages.i(a, "lifeCount"));
			Pages.click(a);
			assertEquals(Pages.flag(a, "START1"), Pages.flag(a));
			Pages.click(a);
			reach(a, "GAMEOVER", Pages.away(a));
			Pages.click(a);
			assertEquals(Pages.flag(a, "TITLE"), Pages.flag(a));
			// After game over, the click restores the lives, the block count and the field from
			// blockFieldBase1.
			assertEquals(2, Pages.i(a, "lifeCount"));
			assertEquals(Pages.i(a, "allBlockCount1"), Pages.i(a, "nowBlockCount"));
			assertTrue(Arrays.deepEquals((Object[]) Pages.get(a, "blockFieldBase1"), (Object[]) Pages.get(a, "blockField")));
		} finally {
			Pages.close(a);
		}
		// life=25 reads back as 20.
		a = Pages.title(dir, cls, "life=25");
		try {
			assertEquals(20, Pages.i(a, "lifeCount"));
		} finally {
			Pages.close(a);
		}
	}

	/** With ok1 one under the block count, one block wins; a click then goes to next, or stays without it. */
	@ParameterizedTest
	@MethodSource("Pages#classes")
	void winAndNextPage(String cls) throws Exception {
		// debug_mode=on bounces the ball off the floor, so follow and a one-block margin always
		// end in GAMEWIN.
		String ok1 = "ok1=" + (Pages.blocks(Pages.folder(dir).resolve("fuku1.gif"), cls, 5) - 1);
		// The second page has no next: "sound=off" only stands in its place.
		for (String next : new String[] {"next=won.html", "sound=off"}) {
			Applet a = Pages.title(dir, cls, "wait=5", "debug_mode=on", ok1, next);
			try {
				Pages.launch(a, 50);
				reach(a, "GAMEWIN", Pages.follow(a));
				Pages.click(a);
				URL shown = ((AppletViewer) a.getAppletContext()).lastDocument;
				// lastDocument stays null when nothing was shown.
				assertEquals(next.startsWith("next") ? new URL(a.getDocumentBase(), "won.html") : null, shown);
				assertEquals(Pages.flag(a, "GAMEWIN"), Pages.flag(a));
			} finally {
				Pages.close(a);
			}
		}
	}

	/** ext_mode=on: clearing stage 1 starts stage 2 with fuku2's blocks, played at wait2 (or wait). */
	@ParameterizedTest
	@MethodSource("Pages#classes")
	void extendedModeSecondStage(String cls) throws Exception {
		int blocks2 = Pages.blocks(Pages.folder(dir).resolve("fuku2.gif"), cls, 5);
		String ok1 = "ok1=" + (Pages.blocks(dir.resolve("fuku1.gif"), cls, 5) - 1);
		// The second page has no wait2: "sound=off" only stands in its place.
		for (String wait2 : new String[] {"wait2=4", "sound=off"}) {
			Applet a = Pages.title(dir, cls, "wait=6", "debug_mode=on", "ext_mode=on", "fuku2=fuku2.gif", ok1,
					"ok2=" + (blocks2 - 1), wait2);
			try {
				Pages.launch(a, 50);
				reach(a, "START2", Pages.follow(a));
				assertEquals(blocks2, Pages.i(a, "allBlockCount2"));
				assertEquals(blocks2, Pages.i(a, "nowBlockCount"));
				Pages.click(a);
				// wait2=4 gives WAIT 4. Without it, stage 2 keeps wait=6.
				assertEquals(wait2.startsWith("wait2") ? 4 : 6, Pages.i(a, "WAIT"));
				reach(a, "GAMEWIN", Pages.follow(a));
			} finally {
				Pages.close(a);
			}
		}
	}

	/** Each '-' lowers WAIT by 1, down to 7. */
	@ParameterizedTest
	@MethodSource("Pages#classes")
	void minusKeyLowersWait(String cls) throws Exception {
		Applet a = Pages.title(Pages.folder(dir), cls, "wait=10");
		try {
			// 10 to 9, 8, 7, then 7 again: the fourth press changes nothing.
			for (int expected : new int[] {9, 8, 7, 7}) {
				Pages.key(a, '-');
				assertEquals(expected, Pages.i(a, "WAIT"));
			}
		} finally {
			Pages.close(a);
		}
	}
}
