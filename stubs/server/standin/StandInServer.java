package standin;

import java.net.InetSocketAddress;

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
}
