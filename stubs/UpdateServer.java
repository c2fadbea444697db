/*
 * Stand-in for the update server that UpdateCheck.SERVER_URL names (the real one can't be had here).
 * It serves one package on 127.0.0.1, JDK only:
 *   .../upgrade.txt  -> two lines: the package's URL on this server and its MD5 (lower-case hex);
 *   /PACKAGE-NAME    -> the package, with Content-Length and Last-Modified; "Range: bytes=a-b" or "bytes=a-" gets 206;
 *   anything else    -> 404 with a small HTML page whose first line starts with "<!".
 * Run: java stubs/UpdateServer.java PACKAGE [PORT]
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class UpdateServer {
	private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

	private final HttpServer server;
	private final File pack;
	private final String md5;

	public UpdateServer(File pack, int port) throws IOException, NoSuchAlgorithmException {
		this.pack = pack;
		md5 = HexFormat.of().formatHex(MessageDigest.getInstance("MD5").digest(Files.readAllBytes(pack.toPath())));
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.setExecutor(Executors.newCachedThreadPool());// 每个请求一个线程
		server.createContext("/", this::handle);
		server.start();
	}

	public String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/" + path;
	}

	public String md5() {
		return md5;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		int status = 200;
		byte[] body;
		if (path.endsWith("upgrade.txt")) {
			body = (url(pack.getName()) + "\n" + md5 + "\n").getBytes(StandardCharsets.UTF_8);
		} else if (path.equals("/" + pack.getName())) {
			body = Files.readAllBytes(pack.toPath());
			ex.getResponseHeaders().set("Last-Modified", DateTimeFormatter.RFC_1123_DATE_TIME
					.format(Instant.ofEpochMilli(pack.lastModified()).atOffset(ZoneOffset.UTC)));
			String range = ex.getRequestHeaders().getFirst("Range");
			Matcher m = RANGE.matcher(range == null ? "" : range);
			if (m.matches()) {
				int from = Integer.parseInt(m.group(1));
				int to = m.group(2).isEmpty() ? body.length - 1 : Math.min(Integer.parseInt(m.group(2)), body.length - 1);
				ex.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + body.length);
				body = Arrays.copyOfRange(body, from, to + 1);
				status = 206;
			}
		} else {
			status = 404;
			body = "<!DOCTYPE html>\n<html><body><h1>404 Not Found</h1></body></html>\n".getBytes(StandardCharsets.UTF_8);
		}
		ex.sendResponseHeaders(status, body.length);
		try (OutputStream out = ex.getResponseBody()) {
			out.write(body);
		}
	}

	public static void main(String[] args) throws Exception {
		UpdateServer server = new UpdateServer(new File(args[0]), args.length > 1 ? Integer.parseInt(args[1]) : 8080);
		System.out.println("Update server: " + server.url("upgrade.txt") + " (MD5 " + server.md5() + ")");
	}
}
