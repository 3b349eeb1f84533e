import static org.junit.jupiter.api.Assertions.assertEquals;

import java.applet.Applet;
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
}
