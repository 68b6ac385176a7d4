/*
 * Stand-in for the app's server (Constants.BASE_URL and CommonUtilities.SERVER_URL), which can't be
 * had: a JDK-only HTTP server on 127.0.0.1, reached through the JVM's proxy settings that start()
 * sets. A POST with action=get_hindi_songs gets {"data":[...]}, the page (start, limit) of
 * stubs/videos.json; a POST with regId is recorded and printed; any GET gets stubs/thumb.png.
 */
package stubserver;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class StubServer {

	/** One JSON object a video, newest first. */
	public final List<String> videos = new ArrayList<String>();
	/** The form of every POST received, in order. */
	public final List<Map<String, String>> posts = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	public final List<String> regIds = Collections.synchronizedList(new ArrayList<String>());
	private final byte[] thumb;
	// A plain socket server: the proxied request line holds the app's URL with no path at all,
	// which the JDK's HttpServer answers with 404.
	private final ServerSocket server;

	private StubServer() throws IOException {
		for (String line : Files.readAllLines(Paths.get("stubs/videos.json")))
			if (line.startsWith("{"))
				videos.add(line.replaceAll(",$", ""));
		thumb = Files.readAllBytes(Paths.get("stubs/thumb.png"));
		server = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
		Thread accept = new Thread(() -> {
			try {
				while (true) {
					Socket socket = server.accept();
					new Thread(() -> answer(socket)).start();
				}
			} catch (IOException closed) {
			}
		});
		accept.setDaemon(true);
		accept.start();
	}

	private void answer(Socket socket) {
		try (socket) {
			InputStream in = new BufferedInputStream(socket.getInputStream());
			String requestLine = readLine(in);
			int length = 0;
			for (String header; !(header = readLine(in)).isEmpty();)
				if (header.toLowerCase().startsWith("content-length:"))
					length = Integer.parseInt(header.substring(15).trim());
			byte[] out = thumb;
			String status = "200 OK";
			if (requestLine.startsWith("POST")) {
				Map<String, String> form = new HashMap<String, String>();
				for (String pair : new String(in.readNBytes(length), StandardCharsets.UTF_8).split("&")) {
					String[] kv = pair.split("=", 2);
					form.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
				}
				posts.add(form);
				String answer = "{\"success\":1}";
				if ("get_hindi_songs".equals(form.get("action"))) {
					int start = Math.min(Integer.parseInt(form.get("start")), videos.size());
					int end = Math.min(start + Integer.parseInt(form.get("limit")), videos.size());
					answer = "{\"data\":[" + String.join(",", videos.subList(start, end)) + "]}";
				} else if (form.containsKey("regId")) {
					regIds.add(form.get("regId"));
					System.out.println("Stub server: registered device " + form.get("regId"));
				} else {
					status = "400 Bad Request";
				}
				out = answer.getBytes(StandardCharsets.UTF_8);
			}
			OutputStream os = socket.getOutputStream();
			os.write(("HTTP/1.1 " + status + "\r\nContent-Length: " + out.length + "\r\nConnection: close\r\n\r\n").getBytes(StandardCharsets.UTF_8));
			os.write(out);
			os.flush();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	private static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		for (int c; (c = in.read()) != '\n' && c != -1;)
			if (c != '\r')
				line.write(c);
		return line.toString(StandardCharsets.UTF_8);
	}

	/** Starts a server and points the JVM's HTTP proxy settings at it. */
	public static StubServer start() throws IOException {
		StubServer stub = new StubServer();
		System.setProperty("http.proxyHost", "127.0.0.1");
		System.setProperty("http.proxyPort", String.valueOf(stub.server.getLocalPort()));
		return stub;
	}

	public void stop() throws IOException {
		server.close();
	}
}
