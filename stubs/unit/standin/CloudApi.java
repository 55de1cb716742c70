/*
 * Stand-in for the cloud REST API (a server that can't be had): a small working replacement on
 * http://127.0.0.1:80/api/RestApi.php (every value in the query string, the body is the answer)
 * with its store of users, units, energy settings, alarms, counter readings and state changes
 * loaded from a data file (history made relative to now); GET /videostream stands in for the
 * camera stream page.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Element;

public final class CloudApi {
	private static final long DAYS30 = 30L * 24 * 3600 * 1000;

	/** An alarm (item "", text = message), a reading (item = sensor) or a state change (item = entity, text = state). */
	private static final class Row {
		String id_, item_, text_;
		long time_;
		double value_;

		Row(String id, String item, String text, long time, double value) {
			id_ = id;
			item_ = item;
			text_ = text;
			time_ = time;
			value_ = value;
		}
	}

	private static final class Unit {
		String code_;
		List<String> users_ = new ArrayList<String>();
		Map<String, String> energy_;
		List<Row> alarms_ = new ArrayList<Row>(), readings_ = new ArrayList<Row>(), changes_ = new ArrayList<Row>();
	}

	private final String file_;
	private final Map<String, String[]> users_ = new LinkedHashMap<String, String[]>(); // name -> password, mail
	private final Map<String, Unit> units_ = new HashMap<String, Unit>();
	private HttpServer http_;

	CloudApi(String file) {
		file_ = file;
	}

	void Start() throws Exception {
		Load();
		http_ = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http_.createContext("/api/RestApi.php", new HttpHandler() {
			@Override
			public void handle(HttpExchange x) throws IOException {
				String body;
				try {
					body = Answer(Query(x.getRequestURI().getRawQuery()));
				} catch (Exception e) {
					body = "error";
				}
				Send(x, body, "text/plain; charset=utf-8");
			}
		});
		http_.createContext("/videostream", new HttpHandler() {
			@Override
			public void handle(HttpExchange x) throws IOException {
				Send(x, "<!DOCTYPE html><html><head><title>Camera</title></head><body><p>This page stands in for the"
						+ " camera stream of the control unit: there is no camera here.</p></body></html>", "text/html; charset=utf-8");
			}
		});
		http_.start();
	}

	void Stop() {
		if (http_ != null)
			http_.stop(0);
	}

	private static void Send(HttpExchange x, String body, String type) throws IOException {
		byte[] b = body.getBytes(StandardCharsets.UTF_8);
		x.getResponseHeaders().set("Content-Type", type);
		x.sendResponseHeaders(200, b.length);
		x.getResponseBody().write(b);
		x.close();
	}

	synchronized void Load() throws Exception {
		users_.clear();
		units_.clear();
		long now = System.currentTimeMillis();
		for (Element e : StandIns.Children(StandIns.Xml(file_, true))) {
			if (e.getTagName().equals("user")) {
				users_.put(e.getAttribute("name"), new String[] { e.getAttribute("password"), e.getAttribute("mail") });
				continue;
			}
			Unit u = new Unit();
			u.code_ = e.getAttribute("code");
			u.users_.addAll(Arrays.asList(e.getAttribute("users").trim().split("\\s+")));
			units_.put(e.getAttribute("serial"), u);
			for (Element h : StandIns.Children(e)) {
				String tag = h.getTagName(), id = h.getAttribute("id");
				if (tag.equals("energy"))
					u.energy_ = StandIns.Attrs(h);
				else if (tag.equals("alarm"))
					u.alarms_.add(new Row(id, "", h.getAttribute("msg"), now - Long.parseLong(h.getAttribute("ago")) * 60000, 0));
				else if (tag.equals("readings")) {
					String[] values = h.getAttribute("values").trim().split("\\s+");
					long every = Long.parseLong(h.getAttribute("every")) * 60000;
					for (int k = 1; k * every <= DAYS30; k++)
						u.readings_.add(new Row(id, h.getAttribute("sensor"), "", now - k * every, Double.parseDouble(values[k % values.length])));
				} else if (tag.equals("changes")) {
					long every = Long.parseLong(h.getAttribute("every")) * 60000, run = Long.parseLong(h.getAttribute("run")) * 60000;
					for (int k = 1; k * every <= DAYS30; k++) {
						u.changes_.add(new Row(id, h.getAttribute("entity"), "run", now - k * every, 0));
						u.changes_.add(new Row(id, h.getAttribute("entity"), "stop", now - k * every + run, 0));
					}
				}
			}
			for (List<Row> rows : Arrays.asList(u.alarms_, u.readings_, u.changes_))
				Collections.sort(rows, new Comparator<Row>() {
					@Override
					public int compare(Row a, Row b) {
						return Long.compare(a.time_, b.time_);
					}
				});
		}
	}

	/** Values come raw from the query string: only %XX is decoded ('+' stays '+'). */
	private static Map<String, String> Query(String raw) {
		Map<String, String> q = new HashMap<String, String>();
		for (String pair : (raw == null ? "" : raw).split("&")) {
			int eq = pair.indexOf('=');
			String name = eq < 0 ? pair : pair.substring(0, eq), value = eq < 0 ? "" : pair.substring(eq + 1);
			try {
				value = URLDecoder.decode(value.replace("+", "%2B"), "UTF-8");
			} catch (Exception e) {
				// kept as sent
			}
			q.put(name, value);
		}
		return q;
	}

	private static String Get(Map<String, String> q, String name) {
		String v = q.get(name);
		return v == null ? "" : v;
	}

	synchronized String Answer(Map<String, String> q) throws Exception {
		String action = Get(q, "action");
		if (action.equals("addusr")) {
			String[] user = users_.get(Get(q, "usr"));
			if (Get(q, "usr").isEmpty() || user != null && !user[0].equals(Get(q, "password")))
				return "error";
			users_.put(Get(q, "usr"), new String[] { Get(q, "password"), Get(q, "mail") });
			return "ok";
		}
		Unit u = units_.get(Get(q, "serial"));
		if (u == null || !u.code_.equals(Get(q, "code")))
			return "error";
		String id = Get(q, "id");
		JSONArray out = new JSONArray();
		if (action.equals("getsettings")) {
			for (String name : u.users_) {
				String[] user = users_.get(name);
				if (user != null)
					out.put(new JSONObject().put("serial", Get(q, "serial")).put("username", name).put("password", user[0]).put("mail", user[1]));
			}
		} else if (action.equals("addserial")) {
			String[] user = users_.get(Get(q, "usr"));
			if (user == null || !user[0].equals(Get(q, "password")))
				return "error";
			if (!u.users_.contains(Get(q, "usr")))
				u.users_.add(Get(q, "usr"));
			return "ok";
		} else if (action.equals("hasalarms")) {
			Map<String, Integer> count = new TreeMap<String, Integer>();
			for (Row r : u.alarms_)
				count.put(r.id_, count.containsKey(r.id_) ? count.get(r.id_) + 1 : 1);
			for (Map.Entry<String, Integer> c : count.entrySet())
				out.put(new JSONObject().put("id", c.getKey()).put("number", c.getValue()));
		} else if (action.equals("getalarmvalueby")) {
			long start = Time(q, "start", 0), end = Time(q, "end", Long.MAX_VALUE);
			for (Row r : u.alarms_)
				if (r.id_.equals(id) && r.time_ >= start && r.time_ <= end)
					out.put(new JSONObject().put("outmsg", r.text_).put("outtime", Format("yyyy-MM-dd HH:mm:ss", r.time_)));
		} else if (action.equals("clearalarm")) {
			for (Iterator<Row> i = u.alarms_.iterator(); i.hasNext();)
				if (i.next().id_.equals(id))
					i.remove();
			return "ok";
		} else if (action.equals("getenergy")) {
			JSONObject energy = new JSONObject();
			for (Map.Entry<String, String> e : u.energy_.entrySet())
				if (e.getKey().equals("price"))
					energy.put(e.getKey(), Double.parseDouble(e.getValue()));
				else
					energy.put(e.getKey(), Long.parseLong(e.getValue()));
			return energy.toString();
		} else if (action.equals("setenergy")) {
			String name = Get(q, "name"), value = Get(q, "value");
			if (!u.energy_.containsKey(name))
				return "error";
			if (name.equals("price"))
				Double.parseDouble(value);
			else
				Long.parseLong(value);
			u.energy_.put(name, value);
			return "ok";
		} else if (action.equals("getjcountervalue") || action.equals("getcountervalueby")) {
			boolean sum = action.equals("getcountervalueby");
			String sensor = sum ? "" : Get(q, "sensorid"), pattern = Pattern(q);
			long start = Time(q, "start", 0), end = Time(q, "end", Long.MAX_VALUE);
			Map<String, double[]> buckets = new TreeMap<String, double[]>();
			for (Row r : u.readings_) {
				if (!r.id_.equals(id) || !sensor.isEmpty() && !sensor.equals(r.item_) || r.time_ < start || r.time_ > end)
					continue;
				String key = Format(pattern, r.time_);
				if (!buckets.containsKey(key))
					buckets.put(key, new double[2]);
				buckets.get(key)[0] += r.value_;
				buckets.get(key)[1]++;
			}
			for (Map.Entry<String, double[]> b : buckets.entrySet())
				out.put(new JSONObject().put("value", Math.round((sum ? b.getValue()[0] : b.getValue()[0] / b.getValue()[1]) * 100) / 100.0)
						.put("outtime", b.getKey()));
		} else if (action.equals("getstateduration")) {
			String entity = Get(q, "entity"), state = Get(q, "state"), pattern = Pattern(q);
			long now = System.currentTimeMillis(), start = Time(q, "start", 0), end = Math.min(Time(q, "end", now), now);
			Map<String, Long> buckets = new TreeMap<String, Long>();
			List<Row> rows = u.changes_;
			for (int i = 0; i < rows.size(); i++) {
				Row r = rows.get(i);
				if (!r.id_.equals(id) || !entity.isEmpty() && !entity.equals(r.item_) || !r.text_.equals(state))
					continue;
				long until = now;
				for (int j = i + 1; j < rows.size(); j++)
					if (rows.get(j).id_.equals(id) && rows.get(j).item_.equals(r.item_)) {
						until = rows.get(j).time_;
						break;
					}
				for (long a = Math.max(r.time_, start), z = Math.min(until, end); a < z;) {
					long cut = Math.min(z, NextBucket(a, pattern.length() > 10));
					String key = Format(pattern, a);
					buckets.put(key, (buckets.containsKey(key) ? buckets.get(key) : 0) + cut - a);
					a = cut;
				}
			}
			for (Map.Entry<String, Long> b : buckets.entrySet())
				out.put(new JSONObject().put("duration", b.getValue() / 1000).put("outtime", b.getKey()));
		} else
			return "error";
		return out.toString();
	}

	private static String Pattern(Map<String, String> q) {
		return Get(q, "group").equals("DAY") ? "yyyy-MM-dd" : "yyyy-MM-dd HH";
	}

	/** Local time "yyyy-MM-dd HH:mm:ss" (sent as yyyy-MM-dd%20HH:mm:ss); empty or missing gives the default. */
	private static long Time(Map<String, String> q, String name, long otherwise) throws ParseException {
		String v = Get(q, name);
		return v.isEmpty() ? otherwise : new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse(v).getTime();
	}

	private static String Format(String pattern, long time) {
		return new SimpleDateFormat(pattern).format(new Date(time));
	}

	private static long NextBucket(long time, boolean hour) {
		Calendar c = Calendar.getInstance();
		c.setTimeInMillis(time);
		c.set(Calendar.MILLISECOND, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MINUTE, 0);
		if (!hour)
			c.set(Calendar.HOUR_OF_DAY, 0);
		c.add(hour ? Calendar.HOUR_OF_DAY : Calendar.DAY_OF_MONTH, 1);
		return c.getTimeInMillis();
	}
}
