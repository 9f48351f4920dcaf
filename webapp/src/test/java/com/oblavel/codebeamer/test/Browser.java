package com.oblavel.codebeamer.test;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

/**
 * Test code only: a page of a headless Chromium (Debian's /usr/bin/chromium, or the one cb.test.chromium names) driven
 * over its DevTools protocol, a browser engine that runs the pages' scripts as a user's browser does. Its dialogs are
 * answered (alert and confirm accepted, prompt with {@link #answerPrompts}) and their texts kept ({@link #dialogs()});
 * the addresses of the windows the page opens (e.g. inlinePopup.show) are kept ({@link #popups()}), as are the scripts'
 * uncaught errors ({@link #errors()}). Made signed in by {@link WebTestServer#browser}.
 */
public class Browser implements AutoCloseable {

	private static final ObjectMapper JSON = new ObjectMapper();
	private static final long TIMEOUT_SECONDS = 30;

	private final Process process;
	private final File profile;
	private final WebSocket socket;
	private CompletableFuture<WebSocket> sending = CompletableFuture.completedFuture(null);
	private final AtomicInteger ids = new AtomicInteger();
	private final Map<Integer, CompletableFuture<JsonNode>> replies = new ConcurrentHashMap<>();
	private final AtomicInteger loads = new AtomicInteger();
	private final List<String> dialogs = new CopyOnWriteArrayList<>();
	private final List<String> popups = new CopyOnWriteArrayList<>();
	private final Map<String, String> popupUrls = new ConcurrentHashMap<>();
	private final List<String> errors = new CopyOnWriteArrayList<>();
	private volatile String promptAnswer = "";

	Browser() throws IOException, InterruptedException {
		profile = Files.createTempDirectory("chromium").toFile();
		// Port 0 lets Chromium choose a free port and report it on stderr. about:blank gives the
		// single page target used below.
		process = new ProcessBuilder(System.getProperty("cb.test.chromium", "/usr/bin/chromium"), "--headless", "--no-sandbox", "--disable-gpu",
				"--disable-quic", "--no-first-run", "--disable-background-networking", "--disable-component-update", "--disable-sync",
				"--disable-popup-blocking", "--remote-debugging-port=0", "--user-data-dir=" + profile, "about:blank").start();
		// Standard output is never read.
		process.getInputStream().close();
		BufferedReader stderr = new BufferedReader(new InputStreamReader(process.getErrorStream(), StandardCharsets.UTF_8));
		Pattern listening = Pattern.compile("DevTools listening on ws://([^/]+)/");
		String host = null;
		// Stderr is read only up to the DevTools line. If the stream ends first, host stays null
		// and the start fails.
		for (String line; host == null && (line = stderr.readLine()) != null;) {
			Matcher matcher = listening.matcher(line);
			if (matcher.find()) {
				host = matcher.group(1);
			}
		}
		if (host == null) {
			throw new IllegalStateException("Chromium did not start");
		}
		// The rest of stderr is read and dropped, so Chromium never stalls writing to a full pipe.
		Thread drain = new Thread(() -> stderr.lines().forEach(line -> { }));
		drain.setDaemon(true);
		drain.start();

		HttpClient http = HttpClient.newHttpClient();
		String targets = http.send(HttpRequest.newBuilder(URI.create("http://" + host + "/json/list")).build(), HttpResponse.BodyHandlers.ofString()).body();
		String page = null;
		// If several targets are pages, the last one listed is used.
		for (JsonNode target : JSON.readTree(targets)) {
			if ("page".equals(target.path("type").asText())) {
				page = target.path("webSocketDebuggerUrl").asText();
			}
		}
		socket = http.newWebSocketBuilder().buildAsync(URI.create(page), new Listener()).join();
		send("Page.enable", null);
		send("Runtime.enable", null);
		// Target discovery must be on, or no Target.targetInfoChanged events arrive and popups
		// stays empty.
		send("Target.setDiscoverTargets", JSON.createObjectNode().put("discover", true));
	}

	/** Opens the address and waits until its page has loaded. */
	public void open(String url) {
		// The count is taken before navigating, so a load that fires before waitFor starts still
		// counts.
		int before = loads.get();
		send("Page.navigate", JSON.createObjectNode().put("url", url));
		waitFor(() -> loads.get() > before);
	}

	/**
	 * Runs the script in the page (a promise it gives is awaited) and returns its value, as JSON gives it (a string, number,
	 * boolean, list or map; null for none); an uncaught error fails the call.
	 */
	public Object eval(String script) {
		ObjectNode params = JSON.createObjectNode().put("expression", script).put("awaitPromise", true).put("returnByValue", true);
		JsonNode result = send("Runtime.evaluate", params);
		if (result.has("exceptionDetails")) {
			throw new IllegalStateException(script + ": " + result.path("exceptionDetails").path("exception").path("description").asText(result.path("exceptionDetails").toString()));
		}
		return JSON.convertValue(result.path("result").path("value"), Object.class);
	}

	/** Clicks the first element the CSS selector finds, as a user does; fails where the page has none. */
	public void click(String selector) {
		// The selector sits inside a single-quoted script string, so backslashes are doubled first
		// and quotes escaped after, e.g. a[title='x'] becomes a[title=\'x\'].
		eval("(function(e) { if (!e) { throw new Error('nothing matches " + selector.replace("'", "\\'") + "'); } e.click(); })(document.querySelector('"
				+ selector.replace("\\", "\\\\").replace("'", "\\'") + "'))");
	}

	/** Clicks as {@link #click} does and waits until the page it leads to has loaded. */
	public void clickAndWait(String selector) {
		int before = loads.get();
		click(selector);
		waitFor(() -> loads.get() > before);
	}

	/**
	 * Clicks as {@link #click} does where the click downloads a file (e.g. a spreadsheet export) and waits until it is
	 * saved.
	 *
	 * @return the file, in a temporary folder under the name the answer gives
	 */
	public File clickAndDownload(String selector) throws IOException {
		File folder = Files.createTempDirectory("downloads").toFile();
		// Each download goes to a new empty folder, so the first finished file in it is this
		// download. Chromium's partial files end in .crdownload and are skipped.
		send("Page.setDownloadBehavior", JSON.createObjectNode().put("behavior", "allow").put("downloadPath", folder.getPath()));
		click(selector);
		File[] saved = new File[1];
		waitFor(() -> {
			File[] files = folder.listFiles((dir, name) -> !name.endsWith(".crdownload"));
			saved[0] = files != null && files.length > 0 ? files[0] : null;
			return saved[0] != null;
		});
		return saved[0];
	}

	/**
	 * Clicks as {@link #click} does where the click opens a window (e.g. inlinePopup.show) and waits until it is open.
	 *
	 * @return the window's address
	 */
	public String clickAndAwaitPopup(String selector) {
		// Counting before the click means only a window opened by this click ends the wait. The
		// newest address is returned.
		int before = popups.size();
		click(selector);
		waitFor(() -> popups.size() > before);
		return popups.get(popups.size() - 1);
	}

	/** Waits until the script gives true in the page. */
	public void waitUntil(String script) {
		waitFor(() -> Boolean.TRUE.equals(eval(script)));
	}

	/** @return the page's address */
	public String url() {
		return (String) eval("location.href");
	}

	/** @return the page's text, as a user reads it */
	public String text() {
		return (String) eval("document.body.innerText");
	}

	/** The text that prompts are answered with from now on. */
	public void answerPrompts(String answer) {
		promptAnswer = answer;
	}

	/** @return the messages of the dialogs the page showed, in order */
	public List<String> dialogs() {
		return dialogs;
	}

	/** @return the addresses of the windows the page opened, in order */
	public List<String> popups() {
		return popups;
	}

	/** @return the scripts' uncaught errors, in order */
	public List<String> errors() {
		return errors;
	}

	private void waitFor(BooleanSupplier condition) {
		// The condition is polled every 100 ms for up to 30 seconds. The timeout message calls
		// url(), which itself needs the page to answer.
		long end = System.currentTimeMillis() + TimeUnit.SECONDS.toMillis(TIMEOUT_SECONDS);
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				throw new IllegalStateException("timed out waiting on " + url());
			}
			try {
				Thread.sleep(100);
			} catch (InterruptedException ex) {
				Thread.currentThread().interrupt();
				throw new IllegalStateException(ex);
			}
		}
	}

	/**
	 * Sends the text once the one before it is out: a WebSocket takes one send at a time, and the listener answers a dialog
	 * while a call that opened it may still be sending.
	 */
	private synchronized CompletableFuture<WebSocket> sendText(String text) {
		// A failed earlier send is turned into null, so it does not block every later send. The
		// method is synchronized so the chain is extended in call order.
		return sending = sending.exceptionally(ex -> null).thenCompose(sent -> socket.sendText(text, true));
	}

	private JsonNode send(String method, ObjectNode params) {
		// The counter is shared with the dialog answers the listener sends, so no two calls get
		// the same id.
		int id = ids.incrementAndGet();
		CompletableFuture<JsonNode> reply = new CompletableFuture<>();
		// The future is registered before sending, so even a very fast reply finds it.
		replies.put(Integer.valueOf(id), reply);
		ObjectNode message = JSON.createObjectNode().put("id", id).put("method", method);
		if (params != null) {
			message.set("params", params);
		}
		sendText(message.toString()).join();
		try {
			JsonNode answer = reply.get(TIMEOUT_SECONDS, TimeUnit.SECONDS);
			if (answer.has("error")) {
				throw new IllegalStateException(method + ": " + answer.path("error"));
			}
			return answer.path("result");
		} catch (Exception ex) {
			// IllegalStateException passes through unchanged. A timeout, interruption or other
			// failure is wrapped with the method name.
			throw ex instanceof IllegalStateException ? (IllegalStateException) ex : new IllegalStateException(method, ex);
		}
	}

	@Override
	public void close() {
		// The socket is dropped without a closing handshake, since the process is killed next
		// anyway.
		socket.abort();
		process.destroyForcibly();
		try {
			process.waitFor(TIMEOUT_SECONDS, TimeUnit.SECONDS);
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
		}
		try (var files = Files.walk(profile.toPath())) {
			// Sorting in reverse puts children before their folders, so each folder is empty by
			// the time it is deleted.
			files.sorted((a, b) -> b.compareTo(a)).forEach(path -> path.toFile().delete());
		} catch (IOException | UncheckedIOException ex) {
			// a temporary folder (Chromium's helper processes may still be removing their files)
		}
	}

	private class Listener implements WebSocket.Listener {

		private final StringBuilder text = new StringBuilder();

		@Override
		public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
			// A message can arrive in several fragments. It is parsed only once the last one is
			// in, then the buffer is reset.
			text.append(data);
			if (last) {
				try {
					handle(JSON.readTree(text.toString()));
				} catch (IOException ex) {
					errors.add(ex.toString());
				}
				text.setLength(0);
			}
			// The next message is requested explicitly. Without this call the listener receives
			// nothing more.
			webSocket.request(1);
			return null;
		}

		private void handle(JsonNode message) {
			if (message.has("id")) {
				// Replies to the dialog answers have no registered future and are dropped here.
				CompletableFuture<JsonNode> reply = replies.remove(Integer.valueOf(message.path("id").asInt()));
				if (reply != null) {
					reply.complete(message);
				}
				return;
			}
			JsonNode params = message.path("params");
			switch (message.path("method").asText()) {
			case "Page.loadEventFired":
				loads.incrementAndGet();
				break;
			case "Page.javascriptDialogOpening":
				dialogs.add(params.path("message").asText());
				ObjectNode answer = JSON.createObjectNode().put("accept", true);
				if ("prompt".equals(params.path("type").asText())) {
					answer.put("promptText", promptAnswer);
				}
				ObjectNode call = JSON.createObjectNode().put("id", ids.incrementAndGet()).put("method", "Page.handleJavaScriptDialog");
				call.set("params", answer);
				// This send is not waited on, so the listener keeps reading messages while the
				// dialog is being answered.
				sendText(call.toString());
				break;
			case "Runtime.exceptionThrown":
				errors.add(params.path("exceptionDetails").path("exception").path("description").asText(params.path("exceptionDetails").path("text").asText()));
				break;
			case "Target.targetInfoChanged":
				JsonNode info = params.path("targetInfo");
				String url = info.path("url").asText();
				// Only pages with an opener and a non-about: address count as popups. The same
				// target reporting the same address again is not added twice.
				if ("page".equals(info.path("type").asText()) && info.has("openerId") && !url.startsWith("about:")
						&& !url.equals(popupUrls.put(info.path("targetId").asText(), url))) {
					popups.add(url);
				}
				break;
			default:
			}
		}
	}
}
