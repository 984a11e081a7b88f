/*
 * Replacement for the reader's content server (SWS and SBC), which can't be had here: a small
 * HTTP server on 127.0.0.1 that serves a folder of contents, one subfolder per cid, answering what
 * BinBServer asks (content info, file list, files, core update).
 */
package com.renralia.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public class ContentServer {
	/** Every request's path and query, in order of arrival. */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

	private final File root;
	private final String appToken;
	private final String authorization;
	private final Map<String, String> issued = Collections.synchronizedMap(new HashMap<String, String>());
	private int serverType = 0;
	private HttpServer server;
	private String baseUrl;

	/**
	 * @param root folder of contents (one subfolder per cid) and binbcore_v*.zip core archives
	 * @param appToken the app token it accepts ("" accepts any)
	 * @param user basic user ("" for none); with pass, a request without them is refused (401)
	 */
	public ContentServer(File root, String appToken, String user, String pass) {
		this.root = root;
		this.appToken = appToken;
		this.authorization = user.isEmpty() ? null
				: "Basic " + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes());
	}

	/** 0: files through sbcChkDlCntnt/sbcGetDlCntnt; 2: through raw. */
	public void setServerType(int serverType) {
		this.serverType = serverType;
	}

	/** Starts on a port the system picks and returns the base URL, ending in '/'. */
	public String start() throws IOException {
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", this::handle);
		server.start();
		baseUrl = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
		return baseUrl;
	}

	public void stop() {
		server.stop(0);
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getRawPath();
			requests.add(ex.getRequestURI().toString());
			Map<String, String> query = parseQuery(ex.getRequestURI().getRawQuery());
			if (authorization != null && !authorization.equals(ex.getRequestHeaders().getFirst("Authorization"))) {
				send(ex, 401, new byte[0]);
			} else if (path.startsWith("/bibGetCntntInfo")) {
				contentInfo(ex, query);
			} else if (path.equals("/binbcore")) {
				coreInfo(ex);
			} else if (path.startsWith("/binbcore_v")) {
				sendFile(ex, new File(root, path.substring(1)));
			} else if (path.startsWith("/sbc/")) {
				String rest = path.substring("/sbc/".length());
				int slash = rest.indexOf('/');
				String cid = rest.substring(0, slash);
				String api = URLDecoder.decode(rest.substring(slash + 1), "UTF-8");
				File dir = new File(root, cid);
				if (api.startsWith("raw/")) {
					sendFile(ex, new File(dir, api.substring(4)));
				} else if (!api.equals("raw") && !issuedTo(cid, query.get("p"))) {
					sendJson(ex, new JSONObject().put("result", -3));
				} else if (api.equals("raw") || api.startsWith("sbcChkDlCntnt")) {
					fileList(ex, dir);
				} else if (api.startsWith("sbcGetDlCntnt")) {
					sendFile(ex, new File(dir, query.get("src")));
				} else {
					send(ex, 404, new byte[0]);
				}
			} else {
				send(ex, 404, new byte[0]);
			}
		} catch (JSONException | RuntimeException e) {
			send(ex, 500, new byte[0]);
		}
	}

	private boolean issuedTo(String cid, String token) {
		return token != null && token.equals(issued.get(cid));
	}

	private void contentInfo(HttpExchange ex, Map<String, String> query) throws IOException, JSONException {
		String cid = query.get("cid");
		File dir = new File(root, cid == null ? "" : cid);
		if (cid == null || cid.isEmpty() || !dir.isDirectory()) {
			sendJson(ex, new JSONObject().put("result", -1));
			return;
		}
		if (!appToken.isEmpty() && !appToken.equals(query.get("aat"))) {
			sendJson(ex, new JSONObject().put("result", -2));
			return;
		}
		String token = UUID.randomUUID().toString();
		issued.put(cid, token);
		JSONObject item = new JSONObject()
				.put("p", token)
				.put("ContentDate", String.valueOf(dir.lastModified()))
				.put("ContentsServer", baseUrl + "sbc/" + cid + "/")
				.put("ServerType", serverType);
		sendJson(ex, new JSONObject().put("result", 1).put("ShopUserID", "").put("items", new JSONArray().put(item)));
	}

	private void fileList(HttpExchange ex, File dir) throws IOException, JSONException {
		JSONArray files = new JSONArray();
		listFiles(dir, "", files);
		sendJson(ex, new JSONObject().put("result", 1).put("version", String.valueOf(dir.lastModified())).put("files", files));
	}

	private void listFiles(File dir, String prefix, JSONArray out) throws JSONException {
		File[] children = dir.listFiles();
		if (children == null) {
			return;
		}
		for (File f : children) {
			if (f.isDirectory()) {
				listFiles(f, prefix + f.getName() + "/", out);
			} else {
				out.put(new JSONObject().put("path", prefix + f.getName()).put("size", f.length()));
			}
		}
	}

	/** The newest binbcore_v*.zip in the root folder. */
	private void coreInfo(HttpExchange ex) throws IOException, JSONException {
		File newest = null;
		float newestVersion = -1;
		File[] files = root.listFiles();
		for (File f : files == null ? new File[0] : files) {
			String name = f.getName();
			if (name.startsWith("binbcore_v") && name.endsWith(".zip")) {
				float version = Float.parseFloat(name.substring("binbcore_v".length(), name.length() - 4));
				if (version > newestVersion) {
					newest = f;
					newestVersion = version;
				}
			}
		}
		if (newest == null) {
			send(ex, 404, new byte[0]);
			return;
		}
		String name = newest.getName();
		sendJson(ex, new JSONObject()
				.put("latest_ver", name.substring("binbcore_v".length(), name.length() - 4))
				.put("dl_url", name)
				.put("core_file_size", newest.length()));
	}

	private static Map<String, String> parseQuery(String query) throws IOException {
		Map<String, String> map = new HashMap<String, String>();
		if (query == null) {
			return map;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				map.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		return map;
	}

	private static void sendFile(HttpExchange ex, File file) throws IOException {
		if (file.isFile()) {
			send(ex, 200, Files.readAllBytes(file.toPath()));
		} else {
			send(ex, 404, new byte[0]);
		}
	}

	private static void sendJson(HttpExchange ex, JSONObject json) throws IOException {
		ex.getResponseHeaders().set("Content-Type", "application/json");
		send(ex, 200, json.toString().getBytes("UTF-8"));
	}

	private static void send(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			OutputStream os = ex.getResponseBody();
			os.write(body);
		}
		ex.close();
	}
}
