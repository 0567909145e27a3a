/* Stand-in for the desktop framework's View (a window hosting a page): keeps the in-memory DOM by id, renders it
 * as indented text, and runs console commands (click, type, check, key, select, show, close, tray) on the UI thread. */
package zalmeno.desktop;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import zalmeno.desktop.dom.DOMElement;
import zalmeno.desktop.dom.DivContainer;
import zalmeno.desktop.swt.SWTView;

public class View {

	private static final Logger LOG = LoggerFactory.getLogger(View.class);
	private static final String ESC = "(?:[^\"\\\\]|\\\\.)*";
	private static final Pattern STYLE_SCRIPT = Pattern.compile(
			"document\\.getElementById\\(\"(" + ESC + ")\"\\)\\.style\\.(\\w+)\\s*=\\s*\"(" + ESC + ")\"");

	/* windows built by ViewBuilder and not closed; the console drives the newest */
	private static final List<View> OPEN = new CopyOnWriteArrayList<>();

	private final Map<String, DOMElement> elements = new LinkedHashMap<>();
	private final DOMElement root;
	private final List<Listener<Event>> closeListeners = new CopyOnWriteArrayList<>();
	private final List<String> executedScripts = new ArrayList<>();
	private final Region region;
	private DOMElement focused;
	private int buffering;
	private int redraws;
	private boolean visible = true;
	private boolean minimized;
	private boolean closed;

	/** A headless page whose root element has the id "body". */
	public View() {
		this(new Region(0, 0, 800, 600));
	}

	View(Region region) {
		this.region = region != null ? region : new Region(0, 0, 800, 600);
		this.root = new DivContainer("body", (DOMElement) null, this);
	}

	// ---- page (used by the dom classes and by tests)

	public DOMElement getRoot() {
		return root;
	}

	public synchronized DOMElement getElementById(String id) {
		return id == null ? null : elements.get(id);
	}

	public synchronized List<DOMElement> getElements() {
		return new ArrayList<>(elements.values());
	}

	/** Called by DOMElement when an element joins the page; a newer element takes over its id. */
	public synchronized void register(DOMElement element) {
		if (element.getId() != null) {
			elements.put(element.getId(), element);
		}
	}

	/** Called by DOMElement when an element leaves the page. */
	public synchronized void unregister(DOMElement element) {
		if (element.getId() != null) {
			elements.remove(element.getId(), element);
		}
		if (focused == element) {
			focused = null;
		}
	}

	public synchronized void setFocused(DOMElement element) {
		this.focused = element;
	}

	/** The page as indented text, one line an element. */
	public synchronized String render() {
		StringBuilder sb = new StringBuilder();
		root.render(sb, 0);
		return sb.toString();
	}

	// ---- window

	public synchronized void startBuffering() {
		buffering++;
	}

	public synchronized void stopBuffering() {
		if (buffering > 0 && --buffering == 0) {
			redraw();
		}
	}

	public synchronized void redraw() {
		redraws++;
		LOG.debug("redraw {}", redraws);
	}

	public String getBrowserVersion() {
		return "   BrowserName:InMemory   FullVersion:1.0   MajorVersion:1";
	}

	/**
	 * Keeps the script (see getExecutedScripts). The in-memory page runs no script, except that an
	 * inline style assignment {@code document.getElementById("ID").style.NAME = "VALUE"} is applied.
	 */
	public void execute(String js) {
		LOG.debug("execute: {}", js);
		synchronized (this) {
			executedScripts.add(js);
		}
		Matcher m = STYLE_SCRIPT.matcher(js);
		while (m.find()) {
			DOMElement e = getElementById(m.group(1).replaceAll("\\\\(.)", "$1"));
			if (e != null) {
				e.setStyle(m.group(2), m.group(3).replaceAll("\\\\(.)", "$1"));
			}
		}
	}

	public synchronized List<String> getExecutedScripts() {
		return new ArrayList<>(executedScripts);
	}

	public int getInnerCurrentWidth() {
		return region.getWidth();
	}

	public int getInnerCurrentHeight() {
		return region.getHeight();
	}

	public void onClose(Listener<Event> listener) {
		closeListeners.add(listener);
	}

	/** A close request: runs the onClose listeners; unless one vetoes it (getSwtEvent().doit(false)) the window closes. */
	public boolean close() {
		Event event = new Event(DOMEvent.CLOSE, root, null);
		for (Listener<Event> l : closeListeners) {
			l.notify(event);
		}
		if (!event.getSwtEvent().isDoit()) {
			LOG.info("window close vetoed");
			return false;
		}
		synchronized (this) {
			closed = true;
			visible = false;
			notifyAll();
		}
		OPEN.remove(this);
		LOG.info("window closed");
		return true;
	}

	public synchronized boolean isClosed() {
		return closed;
	}

	/** Waits until the window is closed (do not call it on the UI thread). */
	public synchronized void waitClosed() throws InterruptedException {
		while (!closed) {
			wait();
		}
	}

	public synchronized void setVisible(boolean visible) {
		this.visible = visible;
	}

	public synchronized boolean isVisible() {
		return visible;
	}

	public synchronized void show() {
		visible = true;
		minimized = false;
	}

	public synchronized void minimize(boolean minimize) {
		this.minimized = minimize;
	}

	public synchronized boolean isMinimized() {
		return minimized;
	}

	// ---- console commands

	/** Runs one console command on the UI thread and waits for it; a bad command throws IllegalArgumentException. */
	public void command(String line) {
		SWTView.runOnUIThread(() -> runCommand(line));
	}

	private DOMElement need(String id) {
		DOMElement e = getElementById(id);
		if (e == null) {
			throw new IllegalArgumentException("no element '" + id + "'");
		}
		return e;
	}

	private void runCommand(String line) {
		// TEXT of "type" is taken as is (after the one space that ends the id)
		String[] p = line.stripLeading().replaceAll("[\\r\\n]+$", "").split(" ", 3);
		String cmd = p[0];
		String id = p.length > 1 ? p[1] : null;
		String arg = p.length > 2 ? p[2] : "";
		if (id == null && !cmd.equals("show") && !cmd.equals("close") && !cmd.equals("tray")) {
			throw new IllegalArgumentException("usage: " + cmd + " ID ...");
		}
		switch (cmd) {
		case "show":
			if (isClosed() || !isVisible() || isMinimized()) {
				System.out.println(isClosed() ? "(window closed)" : !isVisible() ? "(window hidden)" : "(window minimized)");
			}
			System.out.print(render());
			break;
		case "close":
			if (!close()) {
				System.out.println("close vetoed");
			}
			break;
		case "tray":
			if (!TrayItem.doubleClickLast()) {
				System.out.println("no tray item");
			}
			break;
		case "click":
			userAction(need(id), e -> {
				if (!e.click()) {
					System.out.println(id + " is disabled");
				}
			});
			break;
		case "type":
			userAction(need(id), e -> {
				e.setValue(arg);
				e.fireEvent(DOMEvent.CHANGE);
				e.fireEvent(DOMEvent.KEYUP);
			});
			break;
		case "check":
		case "uncheck":
			userAction(need(id), e -> {
				boolean on = cmd.equals("check");
				if (e.isChecked() != on) {
					e.setChecked(on);
					e.fireEvent(DOMEvent.CHANGE);
				}
			});
			break;
		case "key":
			userAction(need(id), e -> e.fireEvent(DOMEvent.KEYPRESS, arg.trim()));
			break;
		case "select":
			userAction(need(id), e -> {
				DOMElement option = e.findByIdOrText(arg.strip());
				if (option == null) {
					throw new IllegalArgumentException("no option '" + arg + "' in " + id);
				}
				option.click();
			});
			break;
		default:
			throw new IllegalArgumentException("unknown command '" + cmd + "' (click, type, check, uncheck, key, select, show, close, tray)");
		}
	}

	/* The user can reach only elements that are shown. */
	private static void userAction(DOMElement e, java.util.function.Consumer<DOMElement> action) {
		if (!e.isShown()) {
			System.out.println(e.getId() + " is hidden");
			return;
		}
		action.accept(e);
	}

	// ---- console reader on standard input

	private static final Object CONSOLE = new Object();
	private static BufferedReader stdin;
	private static Thread consoleThread;
	private static int waitingReaders;
	private static String answer;
	private static boolean answerReady;
	private static boolean consoleEnded;

	/** Called by ViewBuilder.build(): the window joins the console, which starts on the first window. */
	static void opened(View view) {
		OPEN.add(view);
		synchronized (CONSOLE) {
			if (consoleThread != null || !consoleEnabled()) {
				return;
			}
			consoleThread = new Thread(View::consoleLoop, "console");
			consoleThread.start();
		}
	}

	/* Off with -Dzalmeno.desktop.console=false, and inside a Surefire test JVM, whose stdin is its command channel. */
	private static boolean consoleEnabled() {
		if ("false".equals(System.getProperty("zalmeno.desktop.console"))
				|| System.getProperty("surefire.test.class.path") != null
				|| System.getProperty("surefire.real.class.path") != null) {
			return false;
		}
		try {
			Class.forName("org.apache.maven.surefire.booter.ForkedBooter", false, ClassLoader.getSystemClassLoader());
			return false;
		} catch (ClassNotFoundException e) {
			return true;
		}
	}

	private static synchronized BufferedReader stdin() {
		if (stdin == null) {
			stdin = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
		}
		return stdin;
	}

	/**
	 * Reads one line of standard input for a dialog (null at end of input). While the console runs, the
	 * console hands its next line over to this reader instead of running it as a command.
	 */
	public static String readConsoleLine() {
		synchronized (CONSOLE) {
			if (consoleThread != null && !consoleEnded && Thread.currentThread() != consoleThread) {
				waitingReaders++;
				CONSOLE.notifyAll();
				try {
					while (!answerReady && !consoleEnded) {
						CONSOLE.wait();
					}
				} catch (InterruptedException e) {
					Thread.currentThread().interrupt();
				}
				if (!answerReady) {
					waitingReaders--;
					return null;
				}
				answerReady = false;
				return answer;
			}
		}
		try {
			return stdin().readLine();
		} catch (IOException e) {
			return null;
		}
	}

	private static void consoleLoop() {
		try {
			String line;
			while ((line = stdin().readLine()) != null) {
				synchronized (CONSOLE) {
					if (waitingReaders > 0 && !answerReady) {
						waitingReaders--;
						answer = line;
						answerReady = true;
						CONSOLE.notifyAll();
						continue;
					}
				}
				String cmd = line;
				if (cmd.isBlank()) {
					continue;
				}
				if (cmd.trim().equals("exit")) {
					break;
				}
				Future<?> done = SWTView.asyncExec(() -> {
					try {
						View view = OPEN.isEmpty() ? null : OPEN.get(OPEN.size() - 1);
						if (view == null && !cmd.trim().equals("tray")) {
							System.out.println("no open window");
							return;
						}
						(view != null ? view : new View()).runCommand(cmd);
					} catch (RuntimeException e) {
						System.out.println(e.getMessage());
						LOG.debug(e.getMessage(), e);
					}
				});
				// wait until the command is done, or until it asks the console for a line (a dialog)
				synchronized (CONSOLE) {
					while (!done.isDone() && waitingReaders == 0) {
						CONSOLE.wait(50);
					}
				}
			}
		} catch (IOException | InterruptedException e) {
			LOG.debug("console ended: {}", e.toString());
		} finally {
			synchronized (CONSOLE) {
				consoleEnded = true;
				CONSOLE.notifyAll();
			}
			SWTView.stopUIThread();
		}
	}
}
