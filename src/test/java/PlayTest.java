/*
 * Plays a real game from the title with the paddle following the ball. Each cell set in
 * blockFieldBase1 but cleared in blockField must show cg.gif's pixel in backimg1, and their number
 * must match the drop in nowBlockCount.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.Applet;
import java.awt.image.BufferedImage;
import java.nio.file.Path;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class PlayTest {
	@TempDir
	Path dir;

	/** Title, ball on the paddle, launch; blocks break with sound and show the cg picture beneath. */
	@ParameterizedTest
	@MethodSource("Pages#classes")
	void clicksStartPlayAndBlocksBreak(String cls) throws Exception {
		Applet a = Pages.title(Pages.folder(dir), cls, "wait=10", "sound=on");
		try {
			Pages.click(a);
			assertEquals(Pages.flag(a, "START1"), Pages.flag(a));
			Pages.move(a, 50);
			Pages.until(() -> Pages.i(a, "boll_x") == 50);
			int y = Pages.i(a, "boll_y");
			// Before launch, the ball rides on the paddle 25 px above the bottom.
			assertEquals(Pages.constant(cls, "HEIGHT") - 25, y);
			Pages.click(a);
			assertEquals(Pages.flag(a, "GAME1"), Pages.flag(a));
			int all = Pages.i(a, "allBlockCount1");
			// Waits until at least three blocks are broken, with the paddle under the ball.
			Pages.until(() -> Pages.i(a, "nowBlockCount") < all - 2, Pages.follow(a));
			assertTrue(Pages.i(a, "boll_y") != y);

			BufferedImage cg = ImageIO.read(dir.resolve("cg.gif").toFile());
			BufferedImage back = (BufferedImage) Pages.get(a, "backimg1");
			boolean[][] field = (boolean[][]) Pages.get(a, "blockField");
			boolean[][] base = (boolean[][]) Pages.get(a, "blockFieldBase1");
			int broken = 0;
			for (int x = 0; x < 30; x++) {
				for (int j = 0; j < Pages.constant(cls, "HEIGHT") / 16; j++) {
					// A cell counts as broken when the base had a block and the field no longer
					// does; its centre pixel must now come from cg.
					if (base[x][j] && !field[x][j]) {
						broken++;
						assertEquals(cg.getRGB(x * 16 + 8, j * 16 + 8), back.getRGB(x * 16 + 8, j * 16 + 8));
					}
				}
			}
			assertEquals(all - Pages.i(a, "nowBlockCount"), broken, "cells broken");
			assertNull(Pages.get(a, "ErrorMes"));
			assertTrue(Pages.gameThread(a) != null, "the game goes on after the sounds");
		} finally {
			Pages.close(a);
		}
	}
}
