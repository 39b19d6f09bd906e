package standin;

import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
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
		Map<String, String> form = new HashMap<String, String>();
		byte[] file = StandInServer.readForm(ex, form);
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
		StandInServer.send(ex, 200, "application/json; charset=utf-8", reply.getBytes(StandardCharsets.UTF_8));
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
			StandInServer.send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
		} else {
			StandInServer.send(ex, 200, "image/jpeg", data);
		}
	}
		}
