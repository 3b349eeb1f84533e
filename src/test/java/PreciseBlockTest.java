/*
 * Draws a fuku1.gif with one solid cell and one cell of only two opaque pixels, and checks
 * allBlockCount1 with precise_block on and off.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.applet.Applet;
import java.awt.Rectangle;
import java.nio.file.Path;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class PreciseBlockTest {
	@TempDir
	Path dir;

	/** A cell with 2 opaque pixels is a block only with precise_block=on; a solid cell always is. */
	@ParameterizedTest
	@MethodSource("Pages#classes")
	void preciseBlockCountsSparseCells(String cls) throws Exception {
		// The square fills cell (2, 2); the 2x1 strip puts 2 pixels in cell (6, 6).
		Pages.gif(Pages.folder(dir).resolve("fuku1.gif"), new Rectangle(32, 32, 16, 16), new Rectangle(100, 100, 2, 1));
		for (String precise : new String[] {"on", "off"}) {
			Applet a = Pages.title(dir, cls, "precise_block=" + precise);
			try {
				assertEquals(precise.equals("on") ? 2 : 1, Pages.i(a, "allBlockCount1"));
			} finally {
				Pages.close(a);
			}
		}
	}
}
