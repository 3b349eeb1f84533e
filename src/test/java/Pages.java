import static org.junit.jupiter.api.Assertions.fail;

import java.applet.Applet;
import java.awt.AWTEvent;
import java.awt.Color;
import java.awt.EventQueue;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.function.BooleanSupplier;
import java.util.stream.Stream;
import javax.imageio.ImageIO;

/** Shared test helpers: pages in a folder, opened through the stand-in host, and the applets' own fields. */
class Pages {
	static final Path EXAMPLE = Paths.get("example");
	/**
	 * Counts across all tests, so every written page gets a new name.
	 */
	static int pageCount;

	static Stream<String> classes() {
		return Stream.of("BakuBlockV74", "BakuBlockV75", "BakuBlockV76", "BakuBlockV77", "BakuBlockV7c");
	}

	/** Copies example/'s pictures and sounds into dir. */
	static Path folder(Path dir) throws Exception {
		try (Stream<Path> files = Files.list(EXAMPLE)) {
			// Casting the method reference to Iterable lets a for-each run over the stream.
			for (Path f : (Iterable<Path>) files.filter(f -> !f.toString().endsWith(".html"))::iterator) {
				Files.copy(f, dir.resolve(f.getFileName()), StandardCopyOption.REPLACE_EXISTING);
			}
		}
		return dir;
	}

	/** Writes a page for cls in dir with cg.gif, fuku1.gif and the given name=value parameters, and opens it. */
	static AppletViewer open(Path dir, String cls, String... params) throws Exception {
		StringBuilder page = new StringBuilder("<applet code=\"" + cls + ".class\" width=\"" + constant(cls, "WIDTH")
				+ "\" height=\"" + constant(cls, "HEIGHT") + "\">\n");
		// cg and fuku1 come first. The viewer's map keeps the last value, so a later parameter of
		// the same name wins.
		for (String p : Stream.concat(Stream.of("cg=cg.gif", "fuku1=fuku1.gif"), Arrays.stream(params)).toArray(String[]::new)) {
			// A limit of 2 keeps a value containing '=' whole.
			String[] nv = p.split("=", 2);
			page.append("<param name=\"").append(nv[0]).append("\" value=\"").append(nv[1]).append("\">\n");
		}
		Path file = dir.resolve("page" + (++pageCount) + ".html");
		Files.write(file, page.append("</applet>\n").toString().getBytes("UTF-8"));
		return AppletViewer.open(file.toString());
	}

	/** Opens the page and waits for the title. */
	static Applet title(Path dir, String cls, String... params) throws Exception {
		Applet a = open(dir, cls, params).applet;
		until(() -> flag(a) == constant(cls, "TITLE"));
		return a;
	}

	static void close(AppletViewer v) {
		// An interrupt wakes a game thread sleeping for a long wait such as 60000.
		Thread game = (Thread) get(v.applet, "thread");
		v.applet.stop();
		if (game != null) game.interrupt();
		v.frame.dispose();
	}

	static void close(Applet a) {
		close((AppletViewer) a.getAppletContext());
	}

	static int constant(String cls, String name) {
		try {
			// getInt(null) reads a static int only. Any other field throws, and that surfaces as
			// an AssertionError.
			return Class.forName(cls).getDeclaredField(name).getInt(null);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static Field field(Object a, String name) throws NoSuchFieldException {
		Field f = a.getClass().getDeclaredField(name);
		f.setAccessible(true);
		return f;
	}

	static Object get(Object a, String name) {
		try {
			return field(a, name).get(a);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
	}

	static int i(Applet a, String name) {
		return (Integer) get(a, name);
	}

	static void set(Applet a, String name, Object value) throws Exception {
		field(a, name).set(a, value);
	}

	static int flag(Applet a) {
		return i(a, "mainFlag");
	}

	static int flag(Applet a, String name) {
		// Reads the class's own constant, so flags compare the same way across all five classes.
		return constant(a.getClass().getName(), name);
	}

	/** Waits up to 30 s for the condition, running each (if given) between looks. */
	static void until(BooleanSupplier condition, Runnable... each) throws Exception {
		// Fails after 30 s. Between looks it runs each and sleeps 5 ms.
		long end = System.currentTimeMillis() + 30000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) fail("timed out");
			for (Runnable r : each) r.run();
			Thread.sleep(5);
		}
	}

	static void dispatch(AWTEvent e) throws Exception {
		// invokeAndWait returns after the handler has run, so fields can be read straight away.
		EventQueue.invokeAndWait(() -> ((Applet) e.getSource()).dispatchEvent(e));
	}

	static void click(Applet a) throws Exception {
		dispatch(new MouseEvent(a, MouseEvent.MOUSE_PRESSED, System.currentTimeMillis(), 0, 10, 10, 1, false));
	}

	static void move(Applet a, int x) {
		try {
			// Only x is meant to matter; y stays 200.
			dispatch(new MouseEvent(a, MouseEvent.MOUSE_MOVED, System.currentTimeMillis(), 0, x, 200, 0, false));
		} catch (Exception e) {
			throw new AssertionError(e);
		}
	}

	static void key(Applet a, char c) throws Exception {
		// The key code is always VK_MINUS. Only the char varies.
		dispatch(new KeyEvent(a, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_MINUS, c));
	}

	/** From the title: a click, the mouse to x, the ball riding there on the paddle, and a click to set it going. */
	static void launch(Applet a, int x) throws Exception {
		click(a);
		move(a, x);
		// The ball rides the paddle, so boll_x equal to x shows that the move took effect.
		until(() -> i(a, "boll_x") == x);
		click(a);
	}

	/** The paddle kept under the ball. */
	static Runnable follow(Applet a) {
		return () -> move(a, i(a, "boll_x"));
	}

	/** The paddle kept away from the ball. */
	static Runnable away(Applet a) {
		// The paddle goes to 470 while the ball is left of 240, else to 10.
		return () -> move(a, i(a, "boll_x") < 240 ? 470 : 10);
	}

	/** Waits until the game thread has loaded the pictures and ended. */
	static void stopped(Applet a) throws Exception {
		// Waits for both the loading message and the thread, so a failed load is checked only
		// after loading has finished.
		until(() -> "Image Loading...Done".equals(get(a, "loading1")) && gameThread(a) == null);
	}

	/** The applet's game thread, found as the live thread inside its run(), or null. */
	static Thread gameThread(Applet a) {
		// Matches by class name and run(), so only one applet of a class should be open at a time.
		return Thread.getAllStackTraces().entrySet().stream()
				.filter(e -> Arrays.stream(e.getValue()).anyMatch(f -> f.getClassName().equals(a.getClass().getName())
						&& f.getMethodName().equals("run")))
				.map(e -> e.getKey()).findFirst().orElse(null);
	}

	/** Counts the 16x16 cells of the picture, within cls's field, with more than min - 1 opaque pixels. */
	static int blocks(Path picture, String cls, int min) throws Exception {
		BufferedImage img = ImageIO.read(picture.toFile());
		int count = 0;
		// The picture must cover WIDTH x HEIGHT, or getRGB throws.
		for (int x = 0; x < constant(cls, "WIDTH"); x += 16) {
			for (int y = 0; y < constant(cls, "HEIGHT"); y += 16) {
				int opaque = 0;
				// Pixel k of the cell is at (x + k%16, y + k/16). Alpha 128 or more counts as
				// opaque.
				for (int k = 0; k < 256; k++) if (img.getRGB(x + k % 16, y + k / 16) >>> 24 >= 128) opaque++;
				if (opaque >= min) count++;
			}
		}
		return count;
	}

	/** Writes a 480x560 GIF, transparent but for the given shapes in red. */
	static Path gif(Path file, Shape... shapes) throws Exception {
		byte[] r = {0, (byte) 255}, z = {0, 0};
		// A 2-colour palette with index 0 transparent. A new image is all index 0, so everything
		// outside the shapes is transparent.
		BufferedImage img = new BufferedImage(480, 560, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel(1, 2, r, z, z, 0));
		Graphics2D g = img.createGraphics();
		g.setColor(Color.red);
		for (Shape s : shapes) g.fill(s);
		g.dispose();
		ImageIO.write(img, "gif", new File(file.toString()));
		return file;
	}
}
