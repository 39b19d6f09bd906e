package standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in server: replaces the app's account/community server (Constants.SERVER) and the
 * stitching cloud (Constants.PanoSERVER, com.weltaria.online.HttpHelper's url), which can't be
 * had here. stubs/hosts points their host names at this machine; this listens there on port 80
 * (127.0.0.1, or the address given as the first argument) and keeps its data in memory while it runs.
 */
public class StandInServer {

	public static void main(String[] args) throws Exception {
		String ip = args.length > 0 ? args[0] : "127.0.0.1";
		HttpServer server = HttpServer.create(new InetSocketAddress(ip, 80), 50);
		server.setExecutor(java.util.concurrent.Executors.newFixedThreadPool(8));
		StitchCloud.register(server);
		AccountServer.register(server);
		server.start();
		System.out.println("stand-in server listening on " + ip + ":80");
	}

	/**
	 * Reads a request's form: the fields of the query and of a url-encoded or multipart/form-data
	 * body go into form; returns the first file part's bytes, or null.
	 */
	static byte[] readForm(HttpExchange ex, Map<String, String> form) throws IOException {
		String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		parseUrlEncoded(ex.getRequestURI().getRawQuery(), form);
		if (type == null || !type.startsWith("multipart/form-data")) {
			parseUrlEncoded(body, form);
			return null;
		}
		String boundary = type.substring(type.indexOf("boundary=") + 9).split(";")[0].replace("\"", "").trim();
		byte[] file = null;
		for (String part : body.split("(\r\n)?--" + Pattern.quote(boundary))) {
			int headEnd = part.indexOf("\r\n\r\n");
			if (headEnd < 0) {
				continue;
			}
			String head = part.substring(0, headEnd);
			byte[] content = part.substring(headEnd + 4).getBytes(StandardCharsets.ISO_8859_1);
			Matcher name = Pattern.compile(" name=\"([^\"]*)\"").matcher(head);
			if (head.contains("filename=\"")) {
				file = file == null ? content : file;
			} else if (name.find()) {
				form.put(name.group(1), new String(content, StandardCharsets.UTF_8));
			}
		}
		return file;
	}

	private static void parseUrlEncoded(String text, Map<String, String> form) {
		if (text == null || text.isEmpty()) {
			return;
		}
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			form.put(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
		}
	}

	static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
	}
}
