import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.applet.Applet;
import java.awt.MediaTracker;
import java.nio.file.Path;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class LoadErrorTest {
	@TempDir
	Path dir;

	/** A missing cg stops the game on the background error; a fuku1 with no opaque cell on the block error. */
	@ParameterizedTest
	@MethodSource("Pages#classes")
	void loadErrorsStopTheGame(String cls) throws Exception {
		Applet a = Pages.open(Pages.folder(dir), cls, "cg=missing.gif").applet;
		try {
			Pages.stopped(a);
			// ID 0 holds cg here. Its error flag shows that the missing file was the one that
			// failed.
			assertTrue(((MediaTracker) Pages.get(a, "mt")).isErrorID(0));
		} finally {
			Pages.close(a);
		}
		// Written with no shapes, so every cell is transparent and none becomes a block.
		Pages.gif(dir.resolve("empty.gif"));
		Applet b = Pages.open(dir, cls, "fuku1=empty.gif").applet;
		try {
			Pages.stopped(b);
			assertEquals("画像のブロック化に失敗しました", Pages.get(b, "ErrorMes"));
		} finally {
			Pages.close(b);
		}
	}
}
