/*
 * STAND-IN: a small working replacement for the Spacetime test-management server, which cannot be had
 * here. It serves only the endpoints that com.zalvonex.spacetimeapiclient calls, keeps its records in
 * memory, reads what the client never writes from a seed file, and prints one line for each record it
 * creates, changes or removes.
 * Start it alone with: java stubs/SpacetimeStub.java 8080 [seed file]
 */
package stubs;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static java.nio.charset.StandardCharsets.UTF_8;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.FileReader;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;
import java.util.Set;
import java.util.UUID;
import java.util.stream.IntStream;

public class SpacetimeStub {
	/** The fixed words of the paths served; any other part of a path is a value, matched as "*". */
	private static final Set<String> WORDS = Set.of(("authenticate logout heartbeat version home metadata product"
			+ " create objects testplan toposets roles build builds get_by_tag_product update_code_coverage_pct"
			+ " testcycle machines update_code_coverage topologyset role topologysets machinecatalog list all"
			+ " testexecution reportenvar reportte reportexec reportvar report_test_cases tccleanup tcclear"
			+ " update_total_tc auditlog save uploadLogFile uploadFileToMongoDb").split(" "));

	/** A request the stand-in refuses, answered with its status and text. */
	static class Refusal extends RuntimeException {
		final int status;

		Refusal(int status, String text) {
			super(text);
			this.status = status;
		}
	}

	private final Properties seed = new Properties();
	private final Map<String, List<Map<String, String>>> tables = new HashMap<>();
	private final Map<String, Integer> lastIds = new HashMap<>();
	private final Map<String, byte[]> files = new HashMap<>();
	private final Map<String, byte[]> documents = new HashMap<>();

	public SpacetimeStub(String seedFile) throws IOException {
		try (FileReader in = new FileReader(seedFile, UTF_8)) {
			seed.load(in);
		}
		for (int n = 1; seed.getProperty("toposet." + n) != null; n++) {
			String[] f = seed.getProperty("toposet." + n).split("\\|");
			String set = add("toposet", "description", f[0], "product", findOrAdd("product", "name", f[1]).get("id")).get("id");
			for (String role : f[2].split(","))
				add("role", "name", role, "toposet", set);
			for (String machine : f[3].split(",")) {
				String[] m = machine.trim().split(" ");
				add("machine", "name", m[0], "ip", m[1], "role", m[2], "toposet", set);
			}
		}
	}

	/** Starts the stand-in on localhost; port 0 takes a free one. */
	public static HttpServer start(int port, String seedFile) throws IOException {
		SpacetimeStub stub = new SpacetimeStub(seedFile);
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/spacetimeapi", stub::handle);
		server.start();
		return server;
	}

	public static void main(String[] args) throws IOException {
		HttpServer server = start(Integer.parseInt(args[0]), args.length > 1 ? args[1] : "stubs/spacetime-seed.properties");
		System.out.println("Spacetime stand-in at http://localhost:" + server.getAddress().getPort() + "/spacetimeapi");
	}

	private void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String reply;
		try {
			reply = answer(ex);
		} catch (Refusal r) {
			status = r.status;
			reply = r.getMessage();
		} catch (RuntimeException e) {
			status = 500;
			reply = e.toString();
		}
		byte[] out = reply.getBytes(UTF_8);
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		ex.getResponseBody().write(out);
		ex.close();
	}

	private String answer(HttpExchange ex) throws IOException {
		String method = ex.getRequestMethod();
		String path = ex.getRequestURI().getRawPath().substring("/spacetimeapi/".length());
		Map<String, String> q = form(ex.getRequestURI().getRawQuery());
		byte[] body = ex.getRequestBody().readAllBytes();
		String type = String.valueOf(header(ex, "Content-Type"));
		if (type.contains("urlencoded"))
			q.putAll(form(new String(body, UTF_8)));
		List<String> v = new ArrayList<>();
		StringBuilder route = new StringBuilder(method + " ");
		for (String part : path.split("/")) {
			boolean word = WORDS.contains(part);
			if (!word)
				v.add(URLDecoder.decode(part, UTF_8));
			route.append('/').append(word ? part : "*");
		}
		switch (route.toString()) {
		case "POST /authenticate": {
			String[] user = new String(Base64.getDecoder().decode(token(header(ex, "Authorization"))), UTF_8).split(":", 2);
			if (user.length < 2 || !user[1].equals(seed.getProperty("user." + user[0])))
				return "Authentication error: wrong user name or password";
			return add("session", "token", UUID.randomUUID().toString(), "user", user[0]).get("token");
		}
		case "POST /logout":
			return "Ended " + remove("session", where("session", "token", token(header(ex, "Authorization")))) + " session";
		case "POST /heartbeat": {
			Map<String, String> session = first("session", "token", token(q.get("authorization")));
			return session == null ? "Session expired" : "Session of " + session.get("user") + " is alive";
		}
		case "GET /version":
			return seed.getProperty("version");
		case "GET /home/metadata": {
			String value = seed.getProperty("metadata." + q.get("key"));
			return json(value == null ? obj("error", "No metadata key " + q.get("key")) : obj("value", value));
		}
		case "POST /product/create/objects": {
			String[] parts = q.get("buildpath").split(":");
			String product = findOrAdd("product", "name", parts[0]).get("id");
			return json(obj("testplanid", findOrAdd("plan", "product", product, "path", q.get("buildpath"), "name", parts[parts.length - 1]).get("id")));
		}
		case "GET /testplan/*":
			return json(obj("testPlanId", need("plan", "id", v.get(0)).get("id")));
		case "POST /build":
			return json(obj("buildId", build(need("plan", "id", q.get("testplanid")), q.get("buildtag")).get("id")));
		case "POST /testcycle": {
			Map<String, String> plan = need("plan", "id", q.get("testplanid"));
			String[] fields = { "plan", plan.get("id"), "description", q.get("testcycledescription"),
					"initializationtime", q.get("initializationtime"), "executiontime", q.get("executiontime") };
			Map<String, String> cycle = q.get("testcycleid").isEmpty() ? add("cycle", fields)
					: set("cycle", need("cycle", "id", q.get("testcycleid")), fields);
			if (!q.get("buildtag").isEmpty())
				set("cycle", cycle, "build", build(plan, q.get("buildtag")).get("id"));
			return json(obj("testCycleId", cycle.get("id")));
		}
		case "GET /testcycle": {
			Map<String, String> cycle = need("cycle", "id", q.get("testcycleid"));
			if (q.containsKey("testplanid") && !q.get("testplanid").equals(cycle.get("plan")))
				throw new Refusal(404, "Test cycle " + cycle.get("id") + " is not of test plan " + q.get("testplanid"));
			return json(obj("testCycleId", cycle.get("id"), "testCycleDescription", cycle.get("description")));
		}
		case "GET /topologyset": {
			Map<String, String> set = q.containsKey("id") ? need("toposet", "id", q.get("id"))
					: need("toposet", "description", q.get("description"));
			return json(obj("topologySetId", set.get("id"), "topologySetDescription", set.get("description")));
		}
		case "GET /topologyset/role":
			return json(obj("roleName", need("role", "toposet", need("toposet", "id", q.get("id")).get("id")).get("name")));
		case "POST /testplan/*/toposets":
			return json(setsOf(need("plan", "id", v.get(0))).stream()
					.map(s -> obj("topologySetDescription", s.get("description"), "topologySetId", s.get("id"))).toList());
		case "POST /testplan/*/roles":
			return json(setsOf(need("plan", "id", v.get(0))).stream().flatMap(s -> where("role", "toposet", s.get("id")).stream())
					.map(r -> obj("roleName", r.get("name"), "roleId", r.get("id"))).toList());
		case "GET /product/topologysets/*/*": {
			String ip = withoutExtension(v.get(1));
			return json(obj("toposet", setsOf(planOf(v.get(0))).stream()
					.filter(s -> first("machine", "toposet", s.get("id"), "ip", ip) != null).map(s -> obj("desc", s.get("description"))).toList()));
		}
		case "POST /machinecatalog/*/*":
			return "Machine " + set("machine", need("machine", "name", v.get(0)), "ip", withoutExtension(v.get(1)));
		case "GET /testcycle/*/machines":
			return json(setsOf(planOf(v.get(0))).stream().flatMap(s -> where("machine", "toposet", s.get("id")).stream()
					.map(m -> obj("name", m.get("name"), "ip", m.get("ip"), "role", m.get("role"), "topologySet", s.get("description")))).toList());
		case "POST /testexecution/reportenvar":
			return "Environment " + upsert("environment", new String[] { "testcycleid", q.get("testcycleid"), "topologysetid",
					q.get("topologysetid"), "machinename", q.get("machinename") }, "rolename", q.get("rolename"), "envlist", q.get("envlist"));
		case "POST /testexecution/reportte":
		case "GET /testexecution/reportexec":
			return json(obj("testExecutionDetailsId", add("execution", q).get("id")));
		case "POST /testexecution/reportvar":
			q.put("user", need("session", "token", q.remove("session_id")).get("user"));
			return json(obj("testsuitevariableid", add("variable", q).get("id")));
		case "POST /uploadLogFile": {
			if (header(ex, "uploadPath") == null || header(ex, "fileName") == null)
				throw new Refusal(400, "The uploadPath and fileName headers are needed");
			String name = header(ex, "uploadPath") + "/" + header(ex, "fileName");
			files.put(name, filePart(type, body));
			log("created", "file", name);
			return "Uploaded " + name;
		}
		case "GET /testexecution/report_test_cases": {
			byte[] file = files.get(q.get("serverpath") + "/" + q.get("reportname"));
			if (file == null)
				throw new Refusal(404, "No uploaded file " + q.get("serverpath") + "/" + q.get("reportname"));
			int count = 0;
			for (String line : new String(file, UTF_8).split("\r?\n"))
				if (!line.isBlank()) {
					Map<String, String> testcase = new LinkedHashMap<>(q);
					testcase.put("testcase", line.trim());
					add("testcase", testcase);
					count++;
				}
			return "Reported " + count + " test cases";
		}
		case "POST /uploadFileToMongoDb": {
			String id = header(ex, "id");
			if (documents.containsKey(id) && !"true".equals(header(ex, "update")))
				throw new Refusal(409, "Document " + id + " exists");
			log(documents.put(id, filePart(type, body)) == null ? "created" : "changed", "document", id);
			return "Stored document " + id;
		}
		case "GET /product/list":
			return json(obj("products", rows("product")));
		case "GET /product/*/*/testplan/all": {
			Map<String, Object> plans = new LinkedHashMap<>();
			Map<String, String> product = product(v.get(0));
			if (product != null && where("toposet", "product", product.get("id")).stream()
					.anyMatch(s -> first("machine", "toposet", s.get("id"), "ip", v.get(1)) != null))
				for (Map<String, String> plan : where("plan", "product", product.get("id")))
					plans.put(plan.get("name"), json(obj("testcycles", where("cycle", "plan", plan.get("id")).stream()
							.map(c -> obj("name", c.get("description"))).toList())));
			return json(plans.isEmpty() ? obj("message", "No test plan of product " + v.get(0) + " for machine " + v.get(1))
					: obj("testplans", plans));
		}
		case "POST /product/*/builds":
			return json(where("build", "product", need("product", "id", productId(v.get(0))).get("id")).stream()
					.map(b -> obj("buildTag", b.get("tag"), "buildId", b.get("id"))).toList());
		case "POST /testcycle/*/build": {
			String build = need("cycle", "id", v.get(0)).get("build");
			return json(build == null ? List.of() : List.of(obj("buildId", build)));
		}
		case "GET /build/get_by_tag_product":
			return json(obj("buildId", need("build", "product", productId(q.get("productname")), "tag", q.get("buildtag")).get("id")));
		case "GET /product/build/*":
		case "GET /product/build/*/*":
			return json(obj("builds", where("execution", "topologysetid", v.get(0)).stream()
					.filter(e -> v.size() == 1 || v.get(1).equals(e.get("testcycleid"))).map(e -> e.get("buildid")).distinct()
					.map(id -> first("build", "id", id)).filter(Objects::nonNull).map(b -> obj("tag", b.get("tag"))).toList()));
		case "POST /testexecution/tccleanup":
			return "Removed " + remove("execution", where("execution", "testcycleid", q.get("testcycleid"),
					"testsuitename", q.get("testsuitename"))) + " test executions";
		case "POST /testexecution/tcclear":
			return "Removed " + remove("execution", where("execution", "testcycleid", q.get("testcycleid"), "testsuitename",
					q.get("testsuitename"), "topologysetid", q.get("topologysetid"), "buildid", q.get("buildid"))) + " test executions";
		case "GET /testexecution/update_total_tc": {
			String total = String.valueOf(where("execution", "testcycleid", q.get("tcExecId"), "testsuitename", q.get("testsuiteName")).size());
			upsert("suitetotal", new String[] { "testcycleid", q.get("tcExecId"), "testsuitename", q.get("testsuiteName") }, "total", total);
			return "Total test cases of " + q.get("testsuiteName") + ": " + total;
		}
		case "GET /auditlog/save":
			return "Audit log entry " + add("auditlog", q).get("id");
		case "GET /testcycle/update_code_coverage":
			return "Code coverage updated: " + set("cycle", need("cycle", "id", q.get("testCycleId")), "codeCoverageUpdated", Instant.now().toString());
		case "GET /build/update_code_coverage_pct":
			return "Code coverage updated: " + set("build", need("build", "id", q.get("buildid")), "codeCoverageUpdated", Instant.now().toString());
		default:
			throw new Refusal(404, "No such endpoint: " + method + " /" + path);
		}
	}

	private static String header(HttpExchange ex, String name) {
		return ex.getRequestHeaders().getFirst(name);
	}

	private static String token(String authorization) {
		return authorization.replaceFirst("^Basic ", "");
	}

	/** Drops the last ".0" of an ip in a path, as a Spring server drops a file extension. */
	private static String withoutExtension(String part) {
		return part.substring(0, part.lastIndexOf('.'));
	}

	private Map<String, String> build(Map<String, String> plan, String tag) {
		return findOrAdd("build", "product", plan.get("product"), "tag", tag);
	}

	private Map<String, String> planOf(String cycleId) {
		return need("plan", "id", need("cycle", "id", cycleId).get("plan"));
	}

	/** A plan's and a cycle's topology sets are those of its product. */
	private List<Map<String, String>> setsOf(Map<String, String> plan) {
		return where("toposet", "product", plan.get("product"));
	}

	/** The product whose id or name is given. */
	private Map<String, String> product(String pid) {
		Map<String, String> product = first("product", "id", pid);
		return product != null ? product : first("product", "name", pid);
	}

	private String productId(String pid) {
		Map<String, String> product = product(pid);
		return product == null ? pid : product.get("id");
	}

	private List<Map<String, String>> rows(String table) {
		return tables.computeIfAbsent(table, t -> new ArrayList<>());
	}

	private List<Map<String, String>> where(String table, String... kv) {
		return rows(table).stream()
				.filter(row -> IntStream.range(0, kv.length / 2).allMatch(i -> Objects.equals(kv[2 * i + 1], row.get(kv[2 * i]))))
				.toList();
	}

	private Map<String, String> first(String table, String... kv) {
		List<Map<String, String>> found = where(table, kv);
		return found.isEmpty() ? null : found.get(0);
	}

	private Map<String, String> need(String table, String... kv) {
		Map<String, String> row = first(table, kv);
		if (row == null)
			throw new Refusal(404, "No " + table + " with " + String.join(" ", kv));
		return row;
	}

	private Map<String, String> add(String table, Map<String, String> fields) {
		Map<String, String> row = new LinkedHashMap<>();
		row.put("id", String.valueOf(lastIds.merge(table, 1, Integer::sum)));
		row.putAll(fields);
		rows(table).add(row);
		log("created", table, row);
		return row;
	}

	private Map<String, String> add(String table, String... kv) {
		Map<String, String> fields = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			fields.put(kv[i], kv[i + 1]);
		return add(table, fields);
	}

	private Map<String, String> findOrAdd(String table, String... kv) {
		Map<String, String> row = first(table, kv);
		return row != null ? row : add(table, kv);
	}

	private Map<String, String> set(String table, Map<String, String> row, String... kv) {
		for (int i = 0; i < kv.length; i += 2)
			row.put(kv[i], kv[i + 1]);
		log("changed", table, row);
		return row;
	}

	/** Sets the values on the row that the key names, adding it where absent. */
	private Map<String, String> upsert(String table, String[] key, String... values) {
		Map<String, String> row = first(table, key);
		return row != null ? set(table, row, values) : set(table, add(table, key), values);
	}

	private int remove(String table, List<Map<String, String>> gone) {
		rows(table).removeAll(gone);
		gone.forEach(row -> log("removed", table, row));
		return gone.size();
	}

	private static void log(String what, String table, Object record) {
		System.out.println(what + " " + table + " " + record);
	}

	private static Map<String, String> form(String text) {
		Map<String, String> fields = new LinkedHashMap<>();
		for (String pair : text == null ? new String[0] : text.split("&"))
			if (!pair.isEmpty()) {
				String[] f = pair.split("=", 2);
				fields.put(URLDecoder.decode(f[0], UTF_8), f.length > 1 ? URLDecoder.decode(f[1], UTF_8) : "");
			}
		return fields;
	}

	/** The content of the first part of a multipart/form-data body: the "file" part, the only one sent. */
	private static byte[] filePart(String type, byte[] body) {
		String boundary = "\r\n--" + type.replaceAll(".*boundary=([^;]*).*", "$1"), text = new String(body, ISO_8859_1);
		int start = text.indexOf("\r\n\r\n") + 4;
		return text.substring(start, text.indexOf(boundary, start)).getBytes(ISO_8859_1);
	}

	private static Map<String, Object> obj(Object... kv) {
		Map<String, Object> object = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2)
			object.put((String) kv[i], kv[i + 1]);
		return object;
	}

	private static String json(Object value) {
		StringBuilder out = new StringBuilder();
		if (value instanceof Map<?, ?> map) {
			map.forEach((k, v) -> out.append(out.length() == 0 ? "{" : ", ").append(json(k)).append(": ").append(json(v)));
			return map.isEmpty() ? "{}" : out.append("}").toString();
		}
		if (value instanceof Collection<?> list) {
			list.forEach(v -> out.append(out.length() == 0 ? "[" : ", ").append(json(v)));
			return list.isEmpty() ? "[]" : out.append("]").toString();
		}
		out.append('"');
		for (char c : String.valueOf(value).toCharArray())
			out.append(c == '"' || c == '\\' ? "\\" + c : c < ' ' ? String.format("\\u%04x", (int) c) : String.valueOf(c));
		return out.append('"').toString();
	}
}
