package com.talbemex.dms.resolver.server;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the maker's resolver server, on this machine's loopback address. GET
 * /resolve?id=ID answers 200 with the id's payoff from the payoff file (title, subtitle, content
 * and correlation key, tab-separated), 404 for an id the file does not hold.
 *
 * The payoff file has a line per id: id, title, subtitle, content, correlation key, separated by
 * tabs; lines starting with # are comments.
 *
 * Run: java stubs/com/talbemex/dms/resolver/server/ResolverServer.java stubs/payoffs.tsv 8080
 */
public class ResolverServer
{
	public static void main(String[] args) throws IOException
	{
		HttpServer server = start(Paths.get(args[0]), Integer.parseInt(args[1]));
		System.out.println("Resolver stand-in on http://127.0.0.1:" + server.getAddress().getPort());
	}

	/**
	 * @param port 0 for any free port
	 */
	public static HttpServer start(Path payoffFile, int port) throws IOException
	{
		Map<String, String> payoffs = new HashMap<>();
		for( String line : Files.readAllLines(payoffFile, StandardCharsets.UTF_8) )
		{
			int tab = line.indexOf('\t');
			if( !line.startsWith("#") && (tab > 0) )
				payoffs.put(line.substring(0, tab), line.substring(tab + 1));
		}

		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/resolve", exchange ->
		{
			String query = exchange.getRequestURI().getRawQuery();
			String id = ((query != null) && query.startsWith("id=")) ? URLDecoder.decode(query.substring(3), "UTF-8") : null;
			String payoff = payoffs.get(id);
			byte[] body = (payoff == null) ? new byte[0] : payoff.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders((payoff == null) ? 404 : 200, (body.length == 0) ? -1 : body.length);
			try( OutputStream out = exchange.getResponseBody() )
			{
				out.write(body);
			}
		});
		server.start();
		return server;
	}
}
