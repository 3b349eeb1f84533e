/*
 * Converts the example GIFs to .k99 files with k99 and loads them in each game. With the class's
 * own header word, the pictures give fuku1.gif's block count and no error. With the other word,
 * loading stops and ErrorMes names the file and the expected word.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.applet.Applet;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import javax.imageio.ImageIO;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.MethodSource;

class K99Test {
	@TempDir
	Path dir;

	/** Writes the GIF's pixels as a .k99 file: palette indexes as steps from the last, and runs of one index. */
	static void k99(Path gif, Path out, String header) throws Exception {
		BufferedImage img = ImageIO.read(gif.toFile());
		List<Integer> palette = new ArrayList<>();
		ByteArrayOutputStream data = new ByteArrayOutputStream();
		// last is the previous palette index (-1 before the first pixel), and run counts its
		// repeats not yet written.
		int last = -1, run = 0;
		for (int p = 0; p < img.getWidth() * img.getHeight(); p++) {
			int argb = img.getRGB(p % img.getWidth(), p / img.getWidth());
			if (!palette.contains(argb)) palette.add(argb);
			int index = palette.indexOf(argb);
			// A repeat only grows run. At 255 it falls through, so the run is written and reset,
			// keeping each length within a byte.
			if (index == last && ++run < 255) continue;
			if (run > 0) {
				// A run is a 0 step and then its length. Every byte is shifted by -128, and write
				// keeps only the low 8 bits.
				data.write(0 - 128);
				data.write(run - 128);
			}
			// The first pixel writes its own index; each later change writes the step from the
			// last index, modulo 256. Indexes 0,0,0,1 give 0, then 0 and 2 for the run, then 1.
			if (index != last) data.write((last < 0 ? index : (index - last) & 255) - 128);
			last = index;
			run = 0;
		}
		// Flushes a run still open at the last pixel.
		if (run > 0) {
			data.write(0 - 128);
			data.write(run - 128);
		}
		// Layout: header word, a name, palette size, a false boolean, a zero int, the ARGB
		// palette, width, height, data length, data.
		DataOutputStream o = new DataOutputStream(Files.newOutputStream(out));
		o.writeUTF(header);
		o.writeUTF("test");
		o.writeInt(palette.size());
		o.writeBoolean(false);
		o.writeInt(0);
		for (int c : palette) o.writeInt(c);
		o.writeInt(img.getWidth());
		o.writeInt(img.getHeight());
		o.writeInt(data.size());
		data.writeTo(o);
		o.close();
	}

	/** The same pictures as .k99 files give the same blocks as the GIFs; a wrong header stops the game. */
	@ParameterizedTest
	@MethodSource("Pages#classes")
	void k99PicturesLoadLikeGifs(String cls) throws Exception {
		// BakuBlockV76 expects "Tsubame99"; each other class expects "BakuretuKen99".
		String header = cls.equals("BakuBlockV76") ? "Tsubame99" : "BakuretuKen99";
		Pages.folder(dir);
		for (String name : new String[] {"bar1", "bar2", "boll1", "boll2", "title", "cg", "fuku1"}) {
			k99(dir.resolve(name + ".gif"), dir.resolve(name + ".k99"), header);
		}
		Applet a = Pages.title(dir, cls, "title_is_k99=on", "cg=cg.k99", "fuku1=fuku1.k99");
		try {
			assertNull(Pages.get(a, "ErrorMes"));
			assertEquals(Pages.blocks(dir.resolve("fuku1.gif"), cls, 5), Pages.i(a, "allBlockCount1"));
		} finally {
			Pages.close(a);
		}

		k99(dir.resolve("cg.gif"), dir.resolve("bad.k99"), header.equals("Tsubame99") ? "BakuretuKen99" : "Tsubame99");
		// Uses open rather than title, since this game stops before any title.
		a = Pages.open(dir, cls, "cg=bad.k99").applet;
		try {
			Pages.stopped(a);
			assertEquals("bad.k99 " + header + "ファイルではありません", Pages.get(a, "ErrorMes"));
		} finally {
			Pages.close(a);
		}
	}
}
