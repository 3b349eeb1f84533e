/*
 * Runs each game under AppletViewer. The shipped example pages must reach the title with fuku1's
 * block count. A game stopped mid-play and started again must return to the title with backimg1
 * showing fuku1 in every base block cell.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.applet.Applet;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class HostTest {
	/** Each example page opens through the stand-in host and reaches the title with fuku1's blocks. */
	@ParameterizedTest
	@MethodSource("Pages#classes")
	void examplePageReachesTheTitle(String cls) throws Exception {
		AppletViewer viewer = AppletViewer.open("example/" + cls + ".html");
		Applet a = viewer.applet;
		try {
			Pages.until(() -> Pages.flag(a) == Pages.flag(a, "TITLE"));
			assertEquals(Pages.blocks(Pages.EXAMPLE.resolve("fuku1.gif"), cls, 5), Pages.i(a, "allBlockCount1"));
		} finally {
			Pages.close(viewer);
		}
	}

	/** Stopped in play and started again, as when the page is left and visited again, the game redraws its blocks. */
	@ParameterizedTest
	@MethodSource("Pages#classes")
	void stopAndStartRedrawTheBlocks(String cls, @TempDir Path dir) throws Exception {
		Applet a = Pages.title(Pages.folder(dir), cls, "wait=10");
		try {
			Pages.launch(a, 240);
			int all = Pages.i(a, "allBlockCount1");
			// The paddle follows the ball until a block is gone, so there is a break to redraw.
			Pages.until(() -> Pages.i(a, "nowBlockCount") < all, Pages.follow(a));
			a.stop();
			// Waits until no thread is left in the class's run() before start().
			Pages.until(() -> Pages.gameThread(a) == null);
			a.start();
			Pages.until(() -> Pages.flag(a) == Pages.flag(a, "TITLE"));

			BufferedImage fuku = ImageIO.read(dir.resolve("fuku1.gif").toFile());
			BufferedImage back = (BufferedImage) Pages.get(a, "backimg1");
			boolean[][] base = (boolean[][]) Pages.get(a, "blockFieldBase1");
			// 30 columns of 16 px span 480 px; each base cell is sampled at its centre.
			for (int x = 0; x < 30; x++) {
				for (int y = 0; y < Pages.constant(cls, "HEIGHT") / 16; y++) {
					if (base[x][y]) assertEquals(fuku.getRGB(x * 16 + 8, y * 16 + 8), back.getRGB(x * 16 + 8, y * 16 + 8));
				}
			}
		} finally {
			Pages.close(a);
		}
	}
}
