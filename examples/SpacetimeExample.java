/*
 * Example: through SpacetimeClient, logs in, registers a test plan path, writes a test cycle with a
 * build tag, reports two results, lists products, plans and cycles, and logs out, printing what the
 * server hands back. The server address is the first argument (default http://localhost:8080); the
 * README tells how to run it against the stand-in of stubs/.
 */
import com.zalvonex.spacetimeapiclient.SpacetimeClient;

public class SpacetimeExample {
	public static void main(String[] args) throws Exception {
		String server = args.length > 0 ? args[0] : "http://localhost:8080";
		SpacetimeClient client = new SpacetimeClient(server, "Demo User", "<password>");
		System.out.println("session: " + client.getSessionId());

		String plan = client.testplanpath_write("Alpha:Regression:Nightly:Smoke");
		System.out.println("test plan: " + plan);
		String cycle = client.testCycle_write(plan, "Nightly run", "", "", "0", "0", "build-1.0");
		String build = client.getBuildTagForTestCycle(cycle);
		System.out.println("test cycle: " + cycle + ", build: " + build);

		String set = client.topologyset_read("Lab A");
		System.out.println("result: " + client.testExecutionDetails_write("TC-1", "Login works", cycle,
				"PASS", build, "12", "", "2026-12-17", "Smoke", set, "server", "ok"));
		System.out.println("result: " + client.testExecutionDetails_write("TC-2", "Logout works", cycle,
				"FAIL", build, "8", "", "2026-12-17", "Smoke", set, "server", "timed out"));

		System.out.println("products: " + client.getProductList());
		System.out.println("test plans: " + client.getTestPlanListForProduct("Alpha", "127.0.0.11"));
		System.out.println("test cycles: " + client.getTestCycleListForProduct("Alpha", "Smoke", "127.0.0.11"));
		System.out.println("logged out: " + client.destorySession(client.getSessionId()));
	}
}
