/*
 * Each test opens a game whose thread stays idle and forces GAME1, then calls BollMove once per
 * case with the ball and paddle fields written beforehand. It reads back the return value, the new
 * speeds, and the block, life and state fields.
 */
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.Applet;
import java.lang.reflect.Method;
import java.nio.file.Path;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

/** BollMove on set positions, in GAME1, while the game thread sleeps (wait=60000). */
class BallRulesTest {
	@TempDir
	Path dir;

	/**
	 * wait=60000 goes first, ahead of the caller's parameters. mainFlag is set only after
	 * Pages.title has seen the TITLE state.
	 */
	static Applet game(Path dir, String cls, String... params) throws Exception {
		String[] all = new String[params.length + 1];
		all[0] = "wait=60000";
		System.arraycopy(params, 0, all, 1, params.length);
		Applet a = Pages.title(Pages.folder(dir), cls, all);
		Pages.set(a, "mainFlag", Pages.flag(a, "GAME1"));
		return a;
	}

	/** Sets the ball and the paddle, runs BollMove, and returns its answer with the new vx and vy. */
	static int[] step(Applet a, int x, int y, int vx, int vy, int bar) throws Exception {
		Pages.set(a, "boll_x", x);
		Pages.set(a, "boll_y", y);
		Pages.set(a, "boll_vx", vx);
		Pages.set(a, "boll_vy", vy);
		Pages.set(a, "bar_x", bar);
		Method m = a.getClass().getDeclaredMethod("BollMove");
		m.setAccessible(true);
		// Slot 0 holds 1 when BollMove returned true. Below, only a free move and a pierced block
		// expect 1; every bounce, paddle hit and miss expects 0.
		return new int[] {(Boolean) m.invoke(a) ? 1 : 0, Pages.i(a, "boll_vx"), Pages.i(a, "boll_vy")};
	}

	@ParameterizedTest
	@MethodSource("Pages#classes")
	void wallsCeilingAndPaddle(String cls) throws Exception {
		Applet a = game(dir, cls);
		// This is the ball's y in every paddle case below.
		int line = Pages.constant(cls, "HEIGHT") - 15;
		try {
			assertArrayEquals(new int[] {1, 7, -7}, step(a, 50, 300, 7, -7, 200), "free move");
			assertArrayEquals(new int[] {0, -7, -7}, step(a, 475, 300, 7, -7, 200), "right wall");
			assertArrayEquals(new int[] {0, 7, -7}, step(a, 5, 300, -7, -7, 200), "left wall");
			assertArrayEquals(new int[] {0, 7, 7}, step(a, 50, 3, 7, -7, 200), "ceiling");
			assertArrayEquals(new int[] {0, 7, -7}, step(a, 210, line, 7, 7, 200), "paddle middle");
			assertEquals(7, Pages.i(a, "barBangCount"));
			// With the paddle at 200, the offset sets the steering. At 20 px vx is left alone. At
			// 36 px on the left, vx 3 becomes 2 and vy becomes -8; at 36 px on the right, -3
			// becomes -2. vx 1 and -9 on the left, and 9 and -1 on the right, stay as they are.
			assertArrayEquals(new int[] {0, 3, -7}, step(a, 180, line, 3, 7, 200), "20 px left: no steering");
			assertArrayEquals(new int[] {0, 2, -8}, step(a, 164, line, 3, 7, 200), "left edge");
			assertArrayEquals(new int[] {0, 1, -7}, step(a, 164, line, 1, 7, 200), "left edge at vx 1");
			assertArrayEquals(new int[] {0, -9, -7}, step(a, 164, line, -9, 7, 200), "left edge at vx -9");
			assertArrayEquals(new int[] {0, -2, -8}, step(a, 236, line, -3, 7, 200), "right edge");
			assertArrayEquals(new int[] {0, 9, -7}, step(a, 236, line, 9, 7, 200), "right edge at vx 9");
			assertArrayEquals(new int[] {0, -1, -7}, step(a, 236, line, -1, 7, 200), "right edge at vx -1");
			// Read before the miss so the loss of exactly one life can be checked.
			int life = Pages.i(a, "lifeCount");
			assertEquals(Pages.flag(a, "GAME1"), Pages.flag(a));
			// 237 is one pixel past the right-edge cases at 236.
			step(a, 237, line, 7, 7, 200);
			assertEquals(Pages.flag(a, "MISS1"), Pages.flag(a), "37 px away misses");
			assertEquals(life - 1, Pages.i(a, "lifeCount"));
		} finally {
			Pages.close(a);
		}
	}

	@ParameterizedTest
	@MethodSource("Pages#classes")
	void piercingBall(String cls) throws Exception {
		Applet a = game(dir, cls);
		int line = Pages.constant(cls, "HEIGHT") - 15;
		try {
			// Piercing (isBeem) starts only for a hit within 2 px of the paddle's x: 203 leaves it
			// off, 202 turns it on.
			step(a, 203, line, 7, 7, 200);
			assertFalse((Boolean) Pages.get(a, "isBeem"), "3 px from the middle");
			step(a, 202, line, 7, 7, 200);
			assertTrue((Boolean) Pages.get(a, "isBeem"), "2 px from the middle");
			int blocks = Pages.i(a, "nowBlockCount");
			// From (200, 230) at vx 7, vy -7 the next point is (207, 223), which is cell [12][13]
			// in 16 px cells. The piercing ball clears that cell and keeps its speeds.
			assertArrayEquals(new int[] {1, 7, -7}, step(a, 200, 230, 7, -7, 200), "breaks through");
			assertFalse(((boolean[][]) Pages.get(a, "blockField"))[12][13]);
			assertEquals(blocks - 1, Pages.i(a, "nowBlockCount"));
			Pages.set(a, "isBeem", false);
			// Heading to (239, 223), cell [14][13], a plain ball also breaks a block but flips vy.
			assertArrayEquals(new int[] {0, 7, 7}, step(a, 232, 230, 7, -7, 200), "a plain ball bounces");
			assertEquals(blocks - 2, Pages.i(a, "nowBlockCount"));
		} finally {
			Pages.close(a);
		}
		// Even a hit at the paddle's exact x gives no piercing here.
		a = game(dir, cls, "kantuu1=off");
		try {
			step(a, 200, line, 7, 7, 200);
			assertFalse((Boolean) Pages.get(a, "isBeem"), "kantuu1=off");
		} finally {
			Pages.close(a);
		}
	}

	/** debug_mode=on: a ball that misses the paddle bounces off the floor and costs no life. */
	@ParameterizedTest
	@MethodSource("Pages#classes")
	void debugModeFloorBounces(String cls) throws Exception {
		Applet a = game(dir, cls, "debug_mode=on");
		try {
			int life = Pages.i(a, "lifeCount");
			// The ball at 400 is 300 px from the paddle at 100, far past its reach, so only the
			// floor sends it back.
			assertArrayEquals(new int[] {0, 7, -7}, step(a, 400, Pages.constant(cls, "HEIGHT") - 15, 7, 7, 100));
			assertEquals(Pages.flag(a, "GAME1"), Pages.flag(a));
			assertEquals(life, Pages.i(a, "lifeCount"));
		} finally {
			Pages.close(a);
		}
	}
}
