// Stands in for the channel server http://data.sms-channel.example/wlist.php that com.garsario.channel.ChannelInfo
// asks for a game's SMS channel. Plain HTTP on 127.0.0.1; the phone's JVM reaches it by http.proxyHost=127.0.0.1 and
// http.proxyPort=<port>. Run by hand: java stubs/channelserver/ChannelServer.java [port] (default 8099).
package channelserver;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public final class ChannelServer {
	public static HttpServer start(int port) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/wlist.php", ChannelServer::answer);
		server.start();
		return server;
	}

	/** Reply status|number|code|flag|fee|tip (flag "0": fee on), the code made of the ids; nothing for ids not all digits. */
	static void answer(HttpExchange x) throws IOException {
		InputStream in = x.getRequestBody();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buf = new byte[256];
		for (int n; (n = in.read(buf)) != -1;)
			body.write(buf, 0, n);
		Map<String, String> f = new HashMap<>();
		String q = x.getRequestURI().getRawQuery();
		for (String pair : ((q == null ? "" : q) + "&" + body.toString("UTF-8")).split("&"))
			if (pair.indexOf('=') > 0)
				f.put(pair.substring(0, pair.indexOf('=')), URLDecoder.decode(pair.substring(pair.indexOf('=') + 1), "UTF-8"));
		String ids = f.get("supcpid") + f.get("gameid") + f.get("channelid");
		String reply = ids.matches("[0-9]{13}") ? "1|9029|GS " + ids + "|0|1000|Phí 1000đ mỗi tin nhắn. <a href=\"http://data.sms-channel.example/help.php\">Chi tiết</a>" : "";
		System.out.println("wlist.php " + f + " -> " + reply);
		byte[] b = reply.getBytes("UTF-8");
		x.sendResponseHeaders(200, b.length == 0 ? -1 : b.length);
		x.getResponseBody().write(b);
		x.close();
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8099;
		start(port);
		System.out.println("channel server stand-in on 127.0.0.1:" + port);
	}
}
