/*
 * Replacement for the push server that ServerProtocol talks to (the real one can't be had here):
 * a small JSON-over-HTTP server on 127.0.0.1 that knows apps by key and keeps what is posted to
 * peer/info, peer/add, peer/disable, push/read and push/reply.
 */
package pushserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PushServer {

	/** What the server knows of an app: its push project id and the beacon regions it listens to. */
	static class App {
		String projectId;
		JSONArray regions;
	}

	final Hashtable<String, App> Apps = new Hashtable<String, App>();
	/** Registered peers by token, as last posted to peer/add. */
	public final Hashtable<String, JSONObject> Peers = new Hashtable<String, JSONObject>();
	/** The "beacon" of each post to peer/add, in order. */
	public final List<String> Beacons = Collections.synchronizedList(new ArrayList<String>());
	/** Message ids posted to push/read and push/reply. */
	public final List<String> Read = Collections.synchronizedList(new ArrayList<String>());
	public final List<String> Replied = Collections.synchronizedList(new ArrayList<String>());
	final HttpServer Server;

	/** Listens on 127.0.0.1 at the given port, 0 for a free one. */
	public PushServer(int port) throws IOException {
		Server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		Server.createContext("/", this::Handle);
		Server.start();
	}

	/** Adds the app of this key, or replaces what the server knew of it. */
	public void AddApp(String key, String projectId, String... regions) {
		App app = new App();
		app.projectId = projectId;
		app.regions = new JSONArray();
		for (String Id : regions)
			app.regions.put(Id);
		Apps.put(key, app);
	}

	public String URL() {
		return "http://127.0.0.1:" + Server.getAddress().getPort();
	}

	public void Stop() {
		Server.stop(0);
	}

	void Handle(HttpExchange ex) throws IOException {
		JSONObject Res;
		try {
			String Body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
			Res = Answer(ex.getRequestURI().getPath().replaceFirst("^/+", ""), new JSONObject(Body));
		} catch (JSONException e) {
			ex.sendResponseHeaders(400, -1);
			ex.close();
			return;
		}
		if (Res == null) {
			ex.sendResponseHeaders(404, -1);
			ex.close();
			return;
		}
		byte[] Out = Res.toString().getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		ex.sendResponseHeaders(200, Out.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(Out);
		}
	}

	synchronized JSONObject Answer(String Path, JSONObject Req) throws JSONException {
		App app = Apps.get(Req.optString("key"));
		if (app == null)
			return Fail("Unknown app key " + Req.optString("key"));
		JSONObject Ok = new JSONObject().put("res", true);
		switch (Path) {
			case "peer/info":
				return Ok.put("projectId", app.projectId).put("listenBeaconRegions", app.regions);
			case "peer/add":
				Peers.put(Req.getString("token"), Req);
				Beacons.add(Req.optString("beacon"));
				return Ok.put("listenBeaconRegions", app.regions);
			case "peer/disable":
				Peers.remove(Req.getString("token"));
				return Ok;
			case "push/read":
				Read.add(Req.getString("id"));
				return Ok;
			case "push/reply":
				Replied.add(Req.getString("id"));
				return Ok;
			default:
				return null;
		}
	}

	static JSONObject Fail(String Message) throws JSONException {
		return new JSONObject().put("res", false).put("message", Message);
	}
}
