// Stands in for the applet host (a browser's Java plug-in or the JDK's appletviewer), which JDK 17
// no longer has. It reads a page's first <applet> tag and its <param> tags, gives the applet its
// parameters, code base and context, and shows it in a window.
import java.applet.Applet;
import java.applet.AppletContext;
import java.applet.AppletStub;
import java.applet.AudioClip;
import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AppletViewer implements AppletStub, AppletContext {
	static final Pattern TAG = Pattern.compile("<(/?applet|param)\\b([^>]*)>", Pattern.CASE_INSENSITIVE);
	static final Pattern ATTRIBUTE = Pattern.compile("(\\w+)\\s*=\\s*(?:\"([^\"]*)\"|'([^']*)'|([^\\s>]+))");

	final Map<String, String> parameters = new HashMap<>();
	URL documentBase, codeBase;
	Applet applet;
	Frame frame;
	volatile URL lastDocument;

	public static void main(String[] args) throws Exception {
		open(args[0]);
	}

	/** Opens the page at path: builds the applet of its first applet tag, shows it and starts it. */
	static AppletViewer open(String path) throws Exception {
		File page = new File(path).getAbsoluteFile();
		String html = new String(Files.readAllBytes(page.toPath()), StandardCharsets.UTF_8);
		AppletViewer viewer = new AppletViewer();
		viewer.documentBase = page.toURI().toURL();
		viewer.codeBase = page.getParentFile().toURI().toURL();
		Map<String, String> tag = null;
		Matcher m = TAG.matcher(html);
		while (m.find()) {
			String name = m.group(1).toLowerCase();
			Map<String, String> attributes = attributes(m.group(2));
			if (name.equals("applet") && tag == null) {
				tag = attributes;
			} else if (name.equals("/applet") && tag != null) {
				break;
			} else if (name.equals("param") && tag != null && attributes.containsKey("name")) {
				viewer.parameters.put(attributes.get("name").toLowerCase(), attributes.get("value"));
			}
		}
		if (tag == null) throw new IllegalArgumentException("no <applet> tag in " + path);
		String code = tag.get("code").replaceFirst("\\.class$", "");
		Applet applet = (Applet) Class.forName(code).getDeclaredConstructor().newInstance();
		viewer.applet = applet;
		applet.setStub(viewer);
		applet.setPreferredSize(new Dimension(Integer.parseInt(tag.get("width")), Integer.parseInt(tag.get("height"))));
		viewer.frame = new Frame(code);
		viewer.frame.add(applet);
		viewer.frame.setResizable(false);
		viewer.frame.addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				applet.stop();
				applet.destroy();
				System.exit(0);
			}

			// As a browser does when its page is left and visited again.
			public void windowIconified(WindowEvent e) {
				applet.stop();
			}

			public void windowDeiconified(WindowEvent e) {
				applet.start();
			}
		});
		// init() calls createImage, which needs the applet to be displayable.
		viewer.frame.pack();
		applet.init();
		viewer.frame.setVisible(true);
		applet.requestFocus();
		applet.start();
		return viewer;
	}

	static Map<String, String> attributes(String text) {
		Map<String, String> attributes = new HashMap<>();
		Matcher m = ATTRIBUTE.matcher(text);
		while (m.find()) {
			String value = m.group(2) != null ? m.group(2) : m.group(3) != null ? m.group(3) : m.group(4);
			attributes.put(m.group(1).toLowerCase(), value);
		}
		return attributes;
	}

	// AppletStub
	public boolean isActive() { return true; }
	public URL getDocumentBase() { return documentBase; }
	public URL getCodeBase() { return codeBase; }
	public String getParameter(String name) { return parameters.get(name.toLowerCase()); }
	public AppletContext getAppletContext() { return this; }
	public void appletResize(int width, int height) { }

	// AppletContext
	public AudioClip getAudioClip(URL url) { return Applet.newAudioClip(url); }
	public Image getImage(URL url) { return Toolkit.getDefaultToolkit().getImage(url); }
	/**
	 * Gives this applet whatever the name. A real host gives the applet with that name, or null.
	 */
	public Applet getApplet(String name) { return applet; }
	public Enumeration<Applet> getApplets() { return Collections.enumeration(Collections.singletonList(applet)); }
	public void showDocument(URL url) { showDocument(url, "_self"); }

	/** The stand-in's "go to this page": it prints the address and the target, and keeps the address. */
	public void showDocument(URL url, String target) {
		// Only records and prints. A browser would leave the page; here the applet keeps running.
		lastDocument = url;
		System.out.println("showDocument: " + url + " target=" + target);
	}

	public void showStatus(String status) { System.out.println(status); }
	/**
	 * Streams are dropped and never returned, unlike a real context, which keeps them by key.
	 */
	public void setStream(String key, InputStream stream) { }
	public InputStream getStream(String key) { return null; }
	public Iterator<String> getStreamKeys() { return Collections.emptyIterator(); }
}
