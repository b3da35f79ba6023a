/*
 * Runs SpacetimeClient, and once JSONRestClient, against an in-process SpacetimeStub HTTP server.
 * Each test gets a fresh server on a free port and a client logged in to it. The stub keeps its
 * records in memory and numbers each table from 1, so every test starts from the seeded data only
 * and can assert literal ids such as "1" and "2". Many tests register a plan through the colon
 * path and write a test cycle under it. They then exercise the reporting, lookup or cleanup calls
 * against that cycle and the seeded topology sets.
 */
package com.zalvonex.spacetimeapiclient;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.zalvonex.spacetimeapiclient.exceptions.SpacetimeExecutionException;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import stubs.SpacetimeStub;

/**
 * Drives SpacetimeClient as a caller does, against the stand-in server of stubs/, started anew for
 * each test with the seed: version 2.4.1; product Alpha with "Lab A" (roles server, client; machines
 * alpha-srv 127.0.0.11, alpha-cli 127.0.0.12) and "Lab B" (role database; alpha-db 127.0.0.13).
 */
class SpacetimeClientTest {
	/**
	 * A four-part plan path: the stub takes its first part, Alpha, as the product and its last,
	 * Smoke, as the plan name, which is why later lookups pass "Smoke" as the test plan name.
	 */
	static final String PATH = "Alpha:Regression:Nightly:Smoke";
	HttpServer server;
	String domain;
	SpacetimeClient client;

	@BeforeEach
	void start() throws Exception {
		// Port 0 lets the system pick a free port; the seed file path is relative, so the tests
		// must run from the project root.
		server = SpacetimeStub.start(0, "stubs/spacetime-seed.properties");
		domain = "http://localhost:" + server.getAddress().getPort();
		// The constructor logs in at once, so every test starts with a live session; loginRefusals
		// shows that it throws on bad credentials.
		client = new SpacetimeClient(domain, "Demo User", "<password>");
	}

	@AfterEach
	void stop() {
		// Stopping with no delay frees the port at once; the stub and its records go with it, so
		// nothing carries over into the next test.
		server.stop(0);
	}

	/**
	 * Reports one passing TC-1 result through the twelve-argument overload, with an empty
	 * performance id and the role server, and returns the id the stub gives the new execution row.
	 */
	String report(String cycle, String build, String set, String suite) throws Exception {
		return client.testExecutionDetails_write("TC-1", "Login works", cycle, "PASS", build, "12", "",
				"2026-12-17", suite, set, "server", "ok");
	}

	@Test
	void logsIn() throws Exception {
		// The stub's heartbeat reply names the session's user, so finding the user name proves the
		// token from the login was accepted.
		assertTrue(client.heartBeat(client.getSessionId()).contains("Demo User"));
	}

	@Test
	void loginRefusals() throws Exception {
		// Each pair has an empty or null user name or password; the stub never sends this message,
		// so the client rejects these pairs itself.
		for (String[] credentials : new String[][] { { "", "x" }, { "Demo User", "" }, { null, "x" }, { "Demo User", null } })
			assertEquals("missing username or password", assertThrows(SpacetimeExecutionException.class,
					() -> new SpacetimeClient(domain, credentials[0], credentials[1])).getMessage());
		// The stub answers a wrong password with status 200 and an Authentication error text, so
		// the client must throw on the reply text rather than on the status.
		assertTrue(assertThrows(SpacetimeExecutionException.class,
				() -> new SpacetimeClient(domain, "Demo User", "wrong")).getMessage().contains("Authentication error"));
		int closed;
		// Binding and then closing a socket yields a port with nothing listening, so the
		// constructor's connection is refused, and that must surface as
		// SpacetimeExecutionException.
		try (ServerSocket socket = new ServerSocket(0)) {
			closed = socket.getLocalPort();
		}
		assertThrows(SpacetimeExecutionException.class, () -> new SpacetimeClient("http://localhost:" + closed, "Demo User", "<password>"));
	}

	@Test
	void checksVersion() throws Exception {
		// The seeded version is 2.4.1, so a required version equal to or below it passes; 2.3.9
		// and 1.9.9 show that a lower part in any position is enough.
		client.checkVersion("2.4.1");
		client.checkVersion("2.3.9");
		client.checkVersion("1.9.9");
	}

	@Test
	void refusesHigherRequiredVersion() {
		// Each of these exceeds 2.4.1 in one part: the last, the middle or the first; the third
		// argument labels a failure with the version tried.
		for (String required : List.of("2.4.2", "2.5.0", "3.0.0"))
			assertThrows(Exception.class, () -> client.checkVersion(required), required);
	}

	@Test
	void heartBeatReportsEndedSession() throws Exception {
		// An unknown token is reported in the reply text, not by an exception.
		assertTrue(client.heartBeat("no-such-session").startsWith("Session expired"));
	}

	@Test
	void logsOut() throws Exception {
		String session = client.getSessionId();
		// After logout the same token counts as ended, so the heartbeat reports it expired.
		assertTrue(client.destorySession(session));
		assertTrue(client.heartBeat(session).startsWith("Session expired"));
	}

	@Test
	void readsConfiguration() throws Exception {
		// For an unknown key the stub returns status 200 with a JSON error field, which the client
		// turns into SpacetimeExecutionException.
		assertEquals("/var/spacetime/results", client.zermattConfig_read("resultsfolder"));
		assertThrows(SpacetimeExecutionException.class, () -> client.zermattConfig_read("nosuchkey"));
	}

	@Test
	void registersPlansAndBuilds() throws Exception {
		String plan = client.testplanpath_write(PATH);
		// Registering is find-or-add on the path, so the same path gives the same id and another
		// path gives a new one.
		assertEquals(plan, client.testplanpath_write(PATH));
		assertNotEquals(plan, client.testplanpath_write("Alpha:Regression:Nightly:Full"));
		assertEquals(plan, client.validate_Testplan(plan));
		String build = client.buildtag_write(plan, "build-1.0");
		// Build tags are also find-or-add, per product and tag, and getBuildTagByDesc finds the
		// same row by tag and product name.
		assertEquals(build, client.buildtag_write(plan, "build-1.0"));
		assertEquals(build, client.getBuildTagByDesc("build-1.0", "Alpha"));
	}

	@Test
	void unknownPlanThrows() {
		// A fresh stub holds no plan 99, so both calls get a 404 from the stub and throw.
		assertThrows(SpacetimeExecutionException.class, () -> client.validate_Testplan("99"));
		assertThrows(SpacetimeExecutionException.class, () -> client.buildtag_write("99", "build-1.0"));
	}

	@Test
	void writesAndChecksTestCycles() throws Exception {
		String plan = client.testplanpath_write(PATH);
		// The six-argument form sets no build; the seven-argument form also registers build-2.0
		// and ties it to the cycle.
		String first = client.testCycle_write(plan, "first run", "", "", "0", "0");
		String second = client.testCycle_write(plan, "second run", "", "", "0", "0", "build-2.0");
		assertNotEquals(first, second);
		// Passing the existing id rewrites that cycle and returns the same id. The empty build tag
		// leaves its build as it was. The ampersand checks that the description is encoded rather
		// than split into another form field.
		assertEquals(second, client.testCycle_write(plan, "second run & more", "", "", "1", "2", "", second));
		assertEquals("second run & more", client.getTestCycleDescriptionByID(second));
		assertEquals(first, client.validate_TestCycleByTestPlanID(plan, first));
		// The build the cycle holds is the one registered for the tag build-2.0.
		assertEquals(client.getBuildTagByDesc("build-2.0", "Alpha"), client.getBuildTagForTestCycle(second));
		String other = client.testplanpath_write("Alpha:Regression:Nightly:Full");
		// The first cycle belongs to the Smoke plan, so checking it against the Full plan is
		// refused with 404.
		assertThrows(SpacetimeExecutionException.class, () -> client.validate_TestCycleByTestPlanID(other, first));
	}

	@Test
	void looksUpTopologySetsAndRoles() throws Exception {
		String plan = client.testplanpath_write(PATH);
		String cycle = client.testCycle_write(plan, "run", "", "", "0", "0");
		String labA = client.topologyset_read("Lab A"), labB = client.topologyset_read("Lab B");
		assertEquals(labA, client.validate_Topologyset(labA));
		assertEquals(labB, client.getTopoSetsByDescription("Lab B"));
		// Both seeded sets belong to product Alpha, so the plan lists both, each formatted by the
		// client as description and id.
		assertEquals(List.of("Lab A (" + labA + ")", "Lab B (" + labB + ")"), client.getTopoSetsByTestPlanId(plan));
		assertEquals("server", client.getDefaultRoleOfTopologySet(labA));
		// Roles come set by set in seed order, and ids 1 to 3 follow the order in which the stub
		// created them.
		assertEquals(List.of("server (1)", "client (2)", "database (3)"), client.getRolesByTestPlanId(plan));
		// Only Lab B holds a machine at 127.0.0.13.
		assertEquals(List.of("Lab B"), client.getTestCycleTopologySets(cycle, "127.0.0.13"));
		assertThrows(SpacetimeExecutionException.class, () -> client.topologyset_read("No Such Lab"));
	}

	@Test
	void listsMachinesOfTestCycles() throws Exception {
		String cycle = client.testCycle_write(client.testplanpath_write(PATH), "run", "", "", "0", "0");
		// Moves alpha-db to a new ip, which the machine list read next must show.
		client.updateMachineIp("alpha-db", "127.0.0.99");
		String machines = client.getTestplanTopologies(cycle);
		assertTrue(machines.contains("alpha-srv") && machines.contains("127.0.0.99"), machines);
		// The lookup also accepts a plan path in place of a cycle id.
		assertTrue(client.getTestplanTopologies(PATH).contains("alpha-cli"));
		assertTrue(client.getTestplanTopologies("Alpha:Regression:Nightly:nightly-7:Smoke").contains("alpha-db"));
		// Besides run, the lists hold what the path lookups above registered: two test cycles with
		// empty descriptions, and the build nightly-7 taken from the five-part path, which is this
		// stub's first build and so has id 1.
		assertEquals(List.of("run", "", ""), client.getTestCycleListForProduct("Alpha", "Smoke", "127.0.0.11"));
		assertEquals(List.of("nightly-7 (1)"), client.getBuildsByPid("Alpha"));
		// Paths of two or three parts give null rather than an exception.
		assertNull(client.getTestplanTopologies("Alpha:Smoke"));
		assertNull(client.getTestplanTopologies("Alpha:Nightly:Smoke"));
	}

	@Test
	void reportsTestResults() throws Exception {
		String cycle = client.testCycle_write(client.testplanpath_write(PATH), "run", "", "", "0", "0", "build-1.0");
		String build = client.getBuildTagForTestCycle(cycle), set = client.topologyset_read("Lab A");
		String posted = report(cycle, build, set, "Smoke");
		// This second result goes through the eleven-argument overload, without a performance id.
		String sent = client.testExecutionDetails_write("TC-2", "Log out works", cycle, "FAIL", build, "8",
				"2026-12-17", "Smoke", set, "client", "timed out");
		// A fresh stub numbers execution rows from 1, so the two reports return 1 and 2; cleanup
		// then removes both because they share the cycle and the suite.
		assertEquals(List.of("1", "2"), List.of(posted, sent));
		assertEquals("Removed 2 test executions", client.testCycleCleanup(cycle, "Smoke", "Alpha"));
	}

	@Test
	void reportsVariablesAndEnvironments() throws Exception {
		String cycle = client.testCycle_write(client.testplanpath_write(PATH), "run", "", "", "0", "0");
		// The first variable row gets id 1. The stub stores the user of the session token sent
		// with it, and the ampersand in the name checks encoding.
		assertEquals("1", client.variables_write("Smoke", "TC-1", "timeout & retries", "30"));
		String set = client.topologyset_read("Lab A");
		// The reply shows the stored environment row, so the environment list must come back
		// unchanged.
		assertTrue(client.setTestCycleTopologySetValues(cycle, set, "alpha-srv", "server", "JAVA=17;OS=linux")
				.contains("JAVA=17;OS=linux"));
	}

	@Test
	void uploadsFilesAndReportsTestCases(@TempDir Path dir) throws Exception {
		String plan = client.testplanpath_write(PATH);
		String cycle = client.testCycle_write(plan, "run", "", "", "0", "0", "build-1.0");
		// The blank middle line is not a test case, so only two are reported.
		Path cases = Files.writeString(dir.resolve("cases.txt"), "TC-1\n\nTC-2\n");
		client.uploadLog(cases.toString(), "/logs/run1");
		// The stub adds one testcase row for each non-blank line of the file uploaded to the given
		// server path.
		assertEquals("Reported 2 test cases", client.reportTestCases(cases.toString(), "/logs/run2", plan, "Lab A",
				client.getBuildTagForTestCycle(cycle), cycle, "manual"));
		// Storing under an id that already exists throws unless the update flag is true, in which
		// case the document is replaced.
		client.uploadToMongoDB(cases.toString(), "false", "cases-1");
		assertThrows(Exception.class, () -> client.uploadToMongoDB(cases.toString(), "false", "cases-1"));
		client.uploadToMongoDB(cases.toString(), "true", "cases-1");
	}

	@Test
	void missingLocalFileThrows() {
		String missing = "/no/such/file.txt";
		// Each call must fail while reading the local file, with the exception's message naming
		// FileNotFound.
		List<Exception> errors = List.of(assertThrows(Exception.class, () -> client.uploadLog(missing, "/logs")),
				assertThrows(Exception.class, () -> client.reportTestCases(missing, "/logs", "1", "Lab A", "1", "1", "")),
				assertThrows(Exception.class, () -> client.uploadToMongoDB(missing, "false", "x")));
		errors.forEach(e -> assertTrue(e.getMessage().contains("FileNotFound"), e.getMessage()));
	}

	@Test
	void browsesProductsPlansAndCycles() throws Exception {
		String smoke = client.testplanpath_write(PATH);
		client.testplanpath_write("Alpha:Regression:Nightly:Full");
		client.testCycle_write(smoke, "first run", "", "", "0", "0");
		client.testCycle_write(smoke, "second run", "", "", "0", "0");
		// The test never writes Beta, so it comes from the seed.
		assertEquals(List.of("Alpha", "Beta"), client.getProductList());
		// The stub accepts a product id as well as a name, and Alpha, the first product seeded, is
		// id 1; the plan names are sorted so that the test does not depend on their order.
		assertEquals(List.of("Full", "Smoke"), client.getTestPlanListForProduct("1", "127.0.0.12").stream().sorted().toList());
		assertEquals(List.of("first run", "second run"), client.getTestCycleListForProduct("Alpha", "Smoke", "127.0.0.12"));
		assertTrue(assertThrows(Exception.class, () -> client.getTestPlanListForProduct("Alpha", "127.0.0.99"))
				.getMessage().startsWith("No test plan"));
	}

	@Test
	void looksUpBuilds() throws Exception {
		String plan = client.testplanpath_write(PATH);
		String cycle = client.testCycle_write(plan, "run", "", "", "0", "0", "build-1.0");
		String other = client.testCycle_write(plan, "other", "", "", "0", "0", "build-2.0");
		String build = client.getBuildTagForTestCycle(cycle), set = client.topologyset_read("Lab A");
		assertEquals(build, client.getBuildTagByDesc("build-1.0", "Alpha"));
		// Builds are listed in the order they were registered, each as tag and id.
		assertEquals(List.of("build-1.0 (" + build + ")", "build-2.0 (" + client.getBuildTagForTestCycle(other) + ")"),
				client.getBuildsByPid("Alpha"));
		report(cycle, build, set, "Smoke");
		report(other, client.getBuildTagForTestCycle(other), set, "Smoke");
		// The builds of a topology set are the distinct builds of the executions reported on it;
		// naming a cycle narrows them to that cycle's builds.
		assertEquals(List.of("build-1.0", "build-2.0"), client.getBuildTagForTopologyset(set));
		assertEquals(List.of("build-2.0"), client.getBuildTagForTestCycleAndTopologyset(set, other));
	}

	@Test
	void cleansUpTestCycles() throws Exception {
		String cycle = client.testCycle_write(client.testplanpath_write(PATH), "run", "", "", "0", "0", "build-1.0");
		String build = client.getBuildTagForTestCycle(cycle), labA = client.topologyset_read("Lab A");
		// Three executions are reported: Smoke on Lab A, Smoke on Lab B and Full on Lab A.
		report(cycle, build, labA, "Smoke");
		report(cycle, build, client.topologyset_read("Lab B"), "Smoke");
		report(cycle, build, labA, "Full");
		client.updateTotalTcOfTSExec("Smoke", cycle);
		// Clearing matches cycle, suite, set and build, so only the Smoke row on Lab A goes; the
		// cleanup then removes the remaining Smoke row, the one on Lab B.
		assertEquals("Removed 1 test executions", client.testCycleClearTcs("1", labA, cycle, build, "Smoke"));
		assertEquals("Removed 1 test executions", client.testCycleCleanup(cycle, "Smoke", "1"));
		// The Full row on Lab A is untouched, so build-1.0 is still found for that set and cycle.
		assertEquals(List.of("build-1.0"), client.getBuildTagForTestCycleAndTopologyset(labA, cycle));
	}

	@Test
	void writesAuditLog() throws Exception {
		// Passes if the call does not throw; the ampersand checks that the entry is encoded.
		client.updateAuditLog("Demo User", "testcycle", "UPDATE", "renamed cycle 1 & 2", "Alpha");
	}

	@Test
	void updatesCodeCoverage() throws Exception {
		String plan = client.testplanpath_write(PATH);
		client.updateCodeCoverage(client.testCycle_write(plan, "run", "", "", "0", "0"));
		client.updateCodeCoveragePercentageOfBuild(client.buildtag_write(plan, "build-1.0"));
		// Neither cycle 99 nor build 99 exists in a fresh stub, so both updates throw.
		assertThrows(Exception.class, () -> client.updateCodeCoverage("99"));
		assertThrows(Exception.class, () -> client.updateCodeCoveragePercentageOfBuild("99"));
	}

	@Test
	void readsValuesOutOfJson() throws Exception {
		// With an array under x, the value of k is taken from each element; when the top level is
		// an array, its elements are searched for x.
		assertEquals(List.of("a", "b"), SpacetimeClient.getValuesOfKey("{\"x\": [{\"k\": \"a\"}, {\"k\": \"b\"}]}", "x", "k"));
		assertEquals(List.of("a"), SpacetimeClient.getValuesOfKey("[{\"x\": {\"k\": \"a\", \"m\": \"b\"}}]", "x", "k"));
		// The key $ yields the names of the object's keys, here p, instead of their values.
		assertEquals(List.of("p"), SpacetimeClient.getValuesOfKey("{\"x\": {\"p\": \"{}\"}}", "x", "$"));
		// The two-argument form returns a single string, which is empty when the key is absent.
		assertEquals("7", SpacetimeClient.getValuesOfKey("{\"id\": \"7\"}", "id"));
		assertEquals("", SpacetimeClient.getValuesOfKey("{\"id\": \"7\"}", "name"));
	}

	@Test
	void looksUpWithoutLoggingIn() throws Exception {
		// This constructor does not log in, yet the stub serves the product list, topology lookups
		// and the version without a session.
		SpacetimeClient anonymous = new SpacetimeClient(domain);
		assertEquals(List.of("Alpha", "Beta"), anonymous.getProductList());
		assertEquals(client.topologyset_read("Lab B"), anonymous.getTopoSetsByDescription("Lab B"));
		anonymous.checkVersion("2.4.0");
	}

	@Test
	void demoProgramPrintsSessionToken() throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// The stub runs in this JVM and prints a line for each record it creates, so its output is
		// captured too; autoflush puts each println into the buffer at once.
		System.setOut(new PrintStream(printed, true));
		try {
			// The address has no scheme, only host, port and the authenticate path.
			JSONRestClient.main(new String[] { "localhost:" + server.getAddress().getPort() + "/spacetimeapi/authenticate" });
		} finally {
			// Restoring in finally keeps a failing main from leaving System.out redirected for
			// later tests.
			System.setOut(out);
		}
		// The stub logs the new session before it replies, so the test takes the last printed line
		// as the token; a heartbeat that names the user proves that token is live.
		String[] lines = printed.toString().trim().split("\n");
		assertTrue(client.heartBeat(lines[lines.length - 1]).contains("Demo User"));
	}
}
