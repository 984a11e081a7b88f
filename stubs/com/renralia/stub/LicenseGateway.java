/*
 * Stand-in for the licence gateway that VerifyTask and FileDownloader fetch their lists from and
 * report to: it listens on 127.0.0.1 and refuses every request (403).
 */
package com.renralia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class LicenseGateway {
	/** Every request's path and query, in order of arrival. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private HttpServer server;

	/** Starts on a port the system picks and returns the base URL, ending in '/'. */
	public String start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::refuse);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
	}

	public void stop() {
		server.stop(0);
	}

	private void refuse(HttpExchange ex) throws IOException {
		requests.add(ex.getRequestURI().toString());
		ex.sendResponseHeaders(403, -1);
		ex.close();
	}
}
