package standin;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import javax.imageio.ImageIO;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

/**
 * Stand-in of the stitching cloud (com.weltaria.online.HttpHelper's url and Constants.PanoSERVER,
 * both /stitch/pano.ashx; see StandInServer). Actions, by the form field "action":
 * checkappkey always refuses (the app key check stays in force); panoimgup keeps each uploaded
 * part (userfile, imagecode 1-4) by guid and, at part 4, puts the four parts side by side into one
 * 2:1 panorama at 2048x1024 and 4096x2048; panoprogress and panoprogresspano tell a panorama's
 * state. The panoramas are served at /stitch/img/PANOID_2k.jpg and PANOID_4k.jpg on the host the
 * request came to.
 */
class StitchCloud {

	/** A panorama: RetState "0" while being made, "1" when made, "2" when it failed. */
	static class Pano {
		final String id;
		final byte[][] parts = new byte[4][];
		volatile String state = "0";
		volatile byte[] small, big;
		String host;

		Pano(String id) {
			this.id = id;
		}
	}

	private static final Map<String, Pano> byGuid = new HashMap<String, Pano>();
	private static final Map<String, Pano> byId = new ConcurrentHashMap<String, Pano>();
	private static final AtomicInteger lastId = new AtomicInteger(1000);
	private static final ExecutorService composer = Executors.newSingleThreadExecutor();

	static void register(HttpServer server) {
		server.createContext("/stitch/pano.ashx", StitchCloud::action);
		server.createContext("/stitch/img/", StitchCloud::image);
	}

	private static void action(HttpExchange ex) throws IOException {
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = ex.getRequestHeaders().getFirst("Content-Type");
		Map<String, String> form = new HashMap<String, String>();
		byte[] file = null;
		if (type != null && type.startsWith("multipart/form-data")) {
			file = parseMultipart(body, type.substring(type.indexOf("boundary=") + 9), form);
		} else {
			parseUrlEncoded(new String(body, StandardCharsets.ISO_8859_1), form);
			parseUrlEncoded(ex.getRequestURI().getRawQuery(), form);
		}
		String action = form.get("action");
		String reply;
		if ("checkappkey".equals(action)) {
			reply = "{\"RetState\":\"0\",\"Message\":\"app key refused\"}";
		} else if ("panoimgup".equals(action)) {
			reply = upload(form, file, ex.getRequestHeaders().getFirst("Host"));
		} else if ("panoprogress".equals(action) || "panoprogresspano".equals(action)) {
			Pano pano = form.get("panoid") == null ? null : byId.get(form.get("panoid"));
			if (pano == null) {
				reply = "{\"RetState\":\"-1\"}";
			} else if ("1".equals(pano.state)) {
				reply = answer("1", pano);
			} else {
				reply = "{\"RetState\":\"" + pano.state + "\"}";
			}
		} else {
			reply = "{\"RetState\":\"-1\",\"Message\":\"unknown action\"}";
		}
		send(ex, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
	}

	private static String upload(Map<String, String> form, byte[] file, String host) {
		String guid = form.get("guid");
		int code;
		try {
			code = Integer.parseInt(form.get("imagecode"));
		} catch (NumberFormatException e) {
			code = 0;
		}
		if (guid == null || file == null || code < 1 || code > 4) {
			return "{\"RetState\":\"0\",\"Message\":\"bad part\"}";
		}
		final Pano pano;
		synchronized (byGuid) {
			Pano p = byGuid.get(guid);
			if (p == null) {
				p = new Pano(String.valueOf(lastId.incrementAndGet()));
				p.host = host == null ? "cloud.stitchservice.example" : host;
				byGuid.put(guid, p);
				byId.put(p.id, p);
			}
			p.parts[code - 1] = file;
			pano = p;
			if (code != 4) {
				return "{\"RetState\":\"1\",\"o\":{\"panoid\":\"" + p.id + "\"}}";
			}
			// the last part: the guid's parts become one panorama; the guid may start another
			byGuid.remove(guid);
		}
		composer.execute(new Runnable() {
			public void run() {
				compose(pano);
			}
		});
		return answer("1", pano);
	}

	private static String answer(String state, Pano pano) {
		String url = "http://" + pano.host + "/stitch/img/" + pano.id;
		return "{\"RetState\":\"" + state + "\",\"o\":{\"panoid\":\"" + pano.id
				+ "\",\"pano2kT1kUrl\":\"" + url + "_2k.jpg\",\"pano4kT2kUrl\":\"" + url + "_4k.jpg\"}}";
	}

	/** Puts the four parts side by side, each a quarter of the width, at both sizes. */
	private static void compose(Pano pano) {
		try {
			BufferedImage[] parts = new BufferedImage[4];
			for (int i = 0; i < 4; i++) {
				parts[i] = pano.parts[i] == null ? null
						: ImageIO.read(new ByteArrayInputStream(pano.parts[i]));
				if (parts[i] == null) {
					pano.state = "2";
					return;
				}
			}
			pano.small = jpeg(parts, 2048);
			pano.big = jpeg(parts, 4096);
			pano.state = "1";
		} catch (Exception e) {
			e.printStackTrace();
			pano.state = "2";
		}
	}

	private static byte[] jpeg(BufferedImage[] parts, int width) throws IOException {
		BufferedImage out = new BufferedImage(width, width / 2, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = out.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, RenderingHints.VALUE_INTERPOLATION_BILINEAR);
		for (int i = 0; i < 4; i++) {
			g.drawImage(parts[i], i * width / 4, 0, width / 4, width / 2, null);
		}
		g.dispose();
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ImageIO.write(out, "jpg", bytes);
		return bytes.toByteArray();
	}

	private static void image(HttpExchange ex) throws IOException {
		ex.getRequestBody().readAllBytes();
		String name = ex.getRequestURI().getPath().substring("/stitch/img/".length());
		int cut = name.lastIndexOf('_');
		Pano pano = cut < 0 ? null : byId.get(name.substring(0, cut));
		byte[] data = pano == null ? null
				: name.endsWith("_2k.jpg") ? pano.small : name.endsWith("_4k.jpg") ? pano.big : null;
		if (data == null) {
			send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		} else {
			send(ex, 200, "image/jpeg", data);
		}
	}

	private static void send(HttpExchange ex, int status, String type, byte[] data) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, data.length);
		OutputStream out = ex.getResponseBody();
		out.write(data);
		out.close();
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

	/** Reads a multipart/form-data body: text fields into form; returns the userfile part's bytes. */
	private static byte[] parseMultipart(byte[] body, String boundary, Map<String, String> form) {
		if (boundary.indexOf(';') >= 0) {
			boundary = boundary.substring(0, boundary.indexOf(';')).trim();
		}
		if (boundary.startsWith("\"")) {
			boundary = boundary.substring(1, boundary.length() - 1);
		}
		byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		byte[] file = null;
		// the body starts with "--boundary"; prefixing CRLF makes every delimiter alike
		byte[] data = new byte[body.length + 2];
		data[0] = '\r';
		data[1] = '\n';
		System.arraycopy(body, 0, data, 2, body.length);
		int start = indexOf(data, delimiter, 0);
		while (start >= 0) {
			int headStart = start + delimiter.length + 2;
			if (headStart > data.length || data[start + delimiter.length] == '-') {
				break;
			}
			int headEnd = indexOf(data, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headStart);
			int next = headEnd < 0 ? -1 : indexOf(data, delimiter, headEnd + 4);
			if (next < 0) {
				break;
			}
			String head = new String(data, headStart, headEnd - headStart, StandardCharsets.ISO_8859_1);
			String name = attribute(head, "name");
			byte[] content = java.util.Arrays.copyOfRange(data, headEnd + 4, next);
			if (attribute(head, "filename") != null) {
				if ("userfile".equals(name)) {
					file = content;
				}
			} else if (name != null) {
				boolean utf8 = head.toLowerCase().contains("charset=utf-8");
				form.put(name, new String(content, utf8 ? StandardCharsets.UTF_8 : StandardCharsets.ISO_8859_1));
			}
			start = next;
		}
		return file;
	}

	private static String attribute(String head, String key) {
		int at = head.indexOf(" " + key + "=\"");
		if (at < 0) {
			at = head.indexOf(";" + key + "=\"");
		}
		if (at < 0) {
			return null;
		}
		int from = at + key.length() + 3;
		return head.substring(from, head.indexOf('"', from));
	}

	private static int indexOf(byte[] data, byte[] what, int from) {
		outer: for (int i = from; i <= data.length - what.length; i++) {
			for (int j = 0; j < what.length; j++) {
				if (data[i + j] != what[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}
}
