// Stand-in for the SDK's REST server (BralenixSDK.SERVER_PATH): a small plain-http server on
// 127.0.0.1 that answers only the calls BralenixHttpConnection makes, computed from the keys,
// units and bundle files it is given. Used by the tests and the example.
package co.bralenix.powzysdk_android.stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class SdkRestServer
{
	private static final String BASE = "/api/v0.4/";

	private final Map<String, String> keys;
	private final Map<String, JSONObject> units;
	private final Map<String, byte[]> files;
	private HttpServer server;

	/** Token given -> the request that got it (DeveloperKey, ApplicationKey, DeviceIdentifier). */
	public final Map<String, JSONObject> tokens = new ConcurrentHashMap<>();
	public final List<JSONObject> locales = Collections.synchronizedList(new ArrayList<>());
	public final List<JSONObject> servedUnits = Collections.synchronizedList(new ArrayList<>());
	/** Every request as "METHOD path", the path after the server path, e.g. "GET <token>/hasUnitForItemID/item1". */
	public final List<String> requests = Collections.synchronizedList(new ArrayList<>());

	/**
	 * @param keys developer key -> application key
	 * @param units item id -> the unit answer, e.g. {"QuestionUnit": {"ID": 3, ...}}
	 * @param files bundle name -> the bundle's bytes
	 */
	public SdkRestServer(Map<String, String> keys, Map<String, JSONObject> units, Map<String, byte[]> files)
	{
		this.keys = keys;
		this.units = units;
		this.files = files;
	}

	/** Starts on a free port and returns the server path to set as BralenixSDK.SERVER_PATH. */
	public String start() throws IOException
	{
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext(BASE, this::handle);
		server.start();
		return "http://127.0.0.1:" + server.getAddress().getPort() + BASE.substring(0, BASE.length() - 1);
	}

	public void stop()
	{
		server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		String method = exchange.getRequestMethod();
		String[] path = exchange.getRequestURI().getPath().substring(BASE.length()).split("/", 2);
		requests.add(method + " " + exchange.getRequestURI().getPath().substring(BASE.length()));
		String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		int status = 200;
		byte[] answer;
		try
		{
			if (path.length == 1 && path[0].equals("token") && method.equals("GET"))
			{
				JSONObject request = new JSONObject(body);
				JSONObject reply = new JSONObject();
				if (request.optString("ApplicationKey").equals(keys.get(request.optString("DeveloperKey"))))
				{
					String token = UUID.randomUUID().toString();
					tokens.put(token, request);
					reply.put("Token", token);
				}
				answer = bytes(reply.toString());
			}
			else
			{
				String call = path.length == 2 ? path[1] : "";
				String item = call.substring(call.indexOf('/') + 1);
				if (!tokens.containsKey(path[0]))
				{
					status = 401;
					answer = bytes("Invalid Token");
				}
				else if (method.equals("POST") && call.equals("locale"))
				{
					locales.add(new JSONObject(body));
					answer = bytes("{}");
				}
				else if (method.equals("GET") && call.startsWith("hasUnitForItemID/"))
				{
					answer = bytes(new JSONObject().put("hasUnit", units.containsKey(item)).toString());
				}
				else if (method.equals("GET") && call.startsWith("unitForItemID/"))
				{
					answer = bytes(units.containsKey(item) ? units.get(item).toString() : "{}");
				}
				else if (method.equals("PUT") && call.equals("servedUnit"))
				{
					JSONObject served = new JSONObject(body);
					status = holdsUnit(served.getInt("UnitID")) ? 200 : 404;
					if (status == 200)
						servedUnits.add(served);
					answer = bytes("");
				}
				else if (method.equals("GET") && call.startsWith("download/") && files.containsKey(item))
				{
					answer = files.get(item);
				}
				else
				{
					status = 404;
					answer = bytes("Not found");
				}
			}
		}
		catch (JSONException e)
		{
			status = 400;
			answer = bytes("Bad request");
		}
		exchange.sendResponseHeaders(status, answer.length == 0 ? -1 : answer.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(answer);
		}
	}

	private boolean holdsUnit(int unitID) throws JSONException
	{
		for (JSONObject unit : units.values())
			if (unit.getJSONObject(unit.keys().next()).getInt("ID") == unitID)
				return true;
		return false;
	}

	private static byte[] bytes(String text)
	{
		return text.getBytes(StandardCharsets.UTF_8);
	}
}
