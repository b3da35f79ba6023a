/*
 * Client for a test-management HTTP API rooted at the given domain plus "/spacetimeapi". It logs
 * in, records test cycles, executions, variables and builds, reads catalog lists and uploads
 * files. Requests go out three ways: Spring RestTemplate for most lookups and form posts, a
 * JSONRestClient helper that takes a URL, a method and a body string, and Apache HttpClient
 * multipart posts for uploads. Methods that call the helper need the authenticating constructor,
 * because the one-argument constructor never creates it; destorySession is the only other place
 * one is made. Several writes keep the last returned id in fields, and most list lookups store
 * their request in the shared url field.
 */
package com.zalvonex.spacetimeapiclient;

import com.zalvonex.ZermattClient;
import com.zalvonex.davos.exceptions.DavosExecutionException;
import com.zalvonex.spacetimeapiclient.exceptions.SpacetimeExecutionException;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import net.minidev.json.parser.JSONParser;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.CoreProtocolPNames;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.springframework.http.HttpEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestTemplate;

/**
 *
 * SpacetimeClient provides the APIs for the connectivity between
 * the Spacetime and the clients.
 */
public class SpacetimeClient implements ZermattClient {
	/**
	 * String constants used when building requests and reading replies; AMP joins query and body
	 * pairs, TAGVALUE names the field read by zermattConfig_read, and POST is the method name
	 * passed to the helper client.
	 */
	public final String TAGNAMEID = "id";
	public final String POST = "POST";
	public final String AMP = "&";
	public final String TAGNAMEERROR = "error";
	public final String TAGVALUE = "value";
	public final String ENCODE_AMP = "%26";
	/**
	 * One RestTemplate is shared by every RestTemplate-based method and also passed to the helper
	 * client for login and logout.
	 */
	private RestTemplate restTemplate = new RestTemplate();
	/**
	 * Set only by the authenticating constructor and by destorySession; every method that calls
	 * sendRequest depends on it.
	 */
	private JSONRestClient client;

	private String request = null;
	/**
	 * Holds the token from a successful login, or whatever logout returns after destorySession;
	 * variables_write sends it in its request body.
	 */
	private String session_id = null;
	private String testplan_id = null;
	private String testcase_id = null;
	private String testsuite_id = null;
	private String topologyset_id = null;
	/**
	 * Overwritten by the longest testCycle_write with the id of the latest cycle written.
	 */
	private String testcycle_id = null;
	/**
	 * Overwritten by both testExecutionDetails_write overloads with the id from the latest reply,
	 * which is "" when the reply lacks the key.
	 */
	private String testexecutiondetail_id = null;
	private String testcycletopologyset_id = null;
	private String domain = null;

	public HashMap<String, String> webservicevariablemap =  new HashMap<String, String>();
	/**
	 * Shared target for most catalog lookups and update calls; each call overwrites it before its
	 * request.
	 */
	private URI url;

	/**
	 * Rejects null or empty credentials before any network call, then logs in and keeps the
	 * returned token as the session id; any failure ends in a SpacetimeExecutionException, so a
	 * constructed instance always has a non-null session id.
	 */
	public SpacetimeClient(String domain, String username, String password)
			throws SpacetimeExecutionException {
		String response = "";
		if ((username == null) || (password == null) || username.equals("")
				|| password.equals("")) {
			System.err
					.println("Authentication error : missing username or password");
			this.session_id = null;
			throw new SpacetimeExecutionException(
					"missing username or password");
		}
		this.domain = domain + "/spacetimeapi";
		client = new JSONRestClient();

		try {
			// The user name and password go to the helper's authenticate call as one
			// "user:password" string.
			response = client.authenticate(restTemplate,this.domain+"/authenticate", username+":"+password);

			// Both sides are lowercased, so a reply such as "AUTHENTICATION ERROR: bad user" is
			// treated as a failed login rather than as a token.
			if (response.toLowerCase().startsWith(
					"Authentication error".toLowerCase())) {
				System.err.println(response);
				this.session_id = null;
			} else {
				this.session_id = response;
			}

		} catch (Exception e) {
			System.err.println("\nCannot connect to Spacetime at address :"
					+ domain.substring(domain.indexOf("//") + 2) + "");
			this.session_id = null;
		}
		// Single exit for both failure paths; when authenticate threw, response is still "" and
		// the message ends with nothing after the server text.
		if (this.session_id == null) {
			throw new SpacetimeExecutionException(
					"Spacetime-client ERROR in Response from " + "Spacetime Server."
							+ response);
		}
	}

	/**
	 * Method to check the version of Spacetime
	 *
	 * @return none
	 */
	@Override
	public void checkVersion(String requiredVersion) throws Exception {
		// Both versions must have at least three dot-separated numeric parts, otherwise indexing
		// or Integer.parseInt throws before any comparison.
		String reqVersion[] = requiredVersion.split("\\.");
		URI url = new URI(domain + "/version");
		String spacetimeVersion = restTemplate.getForObject(url, String.class);
		// Takes the text after the last space of the server's version string, so a reply of
		// "Server 2.4.1" yields ["2","4","1"].
		String installedVersion[] = spacetimeVersion.substring(
				spacetimeVersion.lastIndexOf(" ") + 1).split("\\.");

		// Throws only when the installed version is lower: an equal major and minor with a lower
		// patch, an equal major with a lower minor, or a lower major. For installed 2.4.1 and
		// required 2.5.0 the second branch throws; installed 3.0.0 against required 2.9.9 matches
		// no branch and passes.
		if (Integer.parseInt(installedVersion[0]) == Integer.parseInt(reqVersion[0])
				&& Integer.parseInt(installedVersion[1]) == Integer
						.parseInt(reqVersion[1])
				&& Integer.parseInt(installedVersion[2]) < Integer
						.parseInt(reqVersion[2])) {
			throw new Exception(
					"Installed spactime version is lower than required version.");
		} else if (Integer.parseInt(installedVersion[0]) == Integer
				.parseInt(reqVersion[0])
				&& Integer.parseInt(installedVersion[1]) < Integer
						.parseInt(reqVersion[1])) {
			throw new Exception(
					"Installed spactime version is lower than required version.");
		} else if (Integer.parseInt(installedVersion[0]) < Integer
				.parseInt(reqVersion[0])) {
			throw new Exception(
					"Installed spactime version is lower than required version.");
		}
	}

	/**
	 * Sets only the base address: no login, no helper client and a null session id, so only the
	 * RestTemplate-based methods work on such an instance.
	 */
	public SpacetimeClient(String domain) {
		this.domain = domain + "/spacetimeapi";
	}

	private static void printf(Object o) {
		System.out.println(o);
	}

	/**
	 * Parses the reply and reads one integer field; a malformed reply or a missing field becomes a
	 * SpacetimeExecutionException whose message starts with the raw JSON and the exception class.
	 */
	private int getIntValueFromJSON(String json, String field)
			throws SpacetimeExecutionException {
		try {
			JSONObject object = new JSONObject(json);
			return object.getInt(field);

		} catch (JSONException e) {
			throw new SpacetimeExecutionException(json + ":Error-"
					+ e.getClass(), e);
		}

	}

	/**
	 * Same as getIntValueFromJSON but reads a string field.
	 */
	private String getStringValueFromJSON(String json, String field)
			throws SpacetimeExecutionException {
		try {
			JSONObject object = new JSONObject(json);
			return object.getString(field);
		} catch (JSONException e) {
			throw new SpacetimeExecutionException(json + ":Error-"
					+ e.getClass(), e);
		}

	}

	@Override
	public String getSessionId() {
		return session_id;
	}

	/**
	 * Sends the given session id, not the stored one, as a form field named "authorization" with a
	 * "Basic " prefix; it travels in the body, since the entity has no headers. The raw reply is
	 * returned.
	 */
	@Override
	public String heartBeat(String sessionid) throws URISyntaxException {


		URI url = new URI(domain + "/heartbeat");

		MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
		params.add("authorization","Basic " + sessionid);
		HttpEntity<Map> request = new HttpEntity<Map>(params, null);

		
		String response = restTemplate.postForObject(url, request, String.class);

		return response;
	}
	/**
	 * RestTemplate writes the MultiValueMap as a form body; the reply text is returned unparsed.
	 */
	@Override
	public String testCycleCleanup(String testCycleid,String testSuiteName,String productId) throws URISyntaxException{
		URI url = new URI(domain + "/testexecution/tccleanup");
		MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
		params.add("testcycleid", testCycleid);
		params.add("testsuitename", testSuiteName);
		params.add("productid", productId);
		String response = restTemplate.postForObject(url, params,String.class);
		return response;
	}

	/**
	 * Form post like testCycleCleanup with five fields; the reply is returned unparsed.
	 */
	@Override
	public String testCycleClearTcs(String productId,String topologysetId,String testCycleid,String buildId,String testSuiteName) throws URISyntaxException{
		URI url = new URI(domain + "/testexecution/tcclear");
		MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
		params.add("productid", productId);
		params.add("testcycleid", testCycleid);
		params.add("buildid", buildId);
		params.add("topologysetid", topologysetId);
		params.add("testsuitename", testSuiteName);
		String response = restTemplate.postForObject(url, params,String.class);
		return response;
	}


	/**
	 * Builds a fresh helper client and stores the logout result as the session id. Any exception
	 * gives false and leaves session_id as it was.
	 */
	@Override
	public boolean destorySession(String sessionid)
			throws SpacetimeExecutionException {
		client = new JSONRestClient();
		try {
			session_id = client.logout(restTemplate, domain + "/logout", sessionid);
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	/**
	 * Form-posts one execution result. The engineer comes from the JVM's user.name property, and
	 * the reply is re-serialised through JSONParser before the id is read. A reply without
	 * testExecutionDetailsId yields "" rather than an exception.
	 */
	@Override
	public String testExecutionDetails_write(String testcaseid,
			String testcasedescription, String testcycleid,
			String testcaseresult, String buildno, String testexecutiontime,
			String performanceexecutiondetailid, String executiondate,
			String testsuitename, String topologysetid, String rolename,
			String comments) throws SpacetimeExecutionException {

		try {

			MultiValueMap<String, String> params = new LinkedMultiValueMap<String, String>();
			params.add("testcycleid", testcycleid);
			params.add("topologysetid", topologysetid);
			params.add("buildid", buildno);
			params.add("rolename", rolename);
			params.add("testsuitename", testsuitename);
			params.add("testcaseidentifier", testcaseid);
			params.add("testcasedescription", testcasedescription);
			params.add("executiondate", executiondate);
			params.add("testengineer", System.getProperty("user.name"));
			params.add("status", testcaseresult);
			params.add("comments", comments);
			params.add("testexecutiontime", testexecutiontime);
			params.add("performanceexecutiondetailid",
					performanceexecutiondetailid);

			String url = domain + "/testexecution/reportte";
			String jsonResult = restTemplate.postForObject(url, params,
					String.class);
			String json = new JSONParser().parse(jsonResult).toString();
			testexecutiondetail_id = getValuesOfKey(json, "testExecutionDetailsId");
			return testexecutiondetail_id;

		} catch (Exception ex) {
			throw new SpacetimeExecutionException(
					"SpacetimeClient/testExecutionDetails_write:: "
							+ ex.getMessage(), ex);
		}
	}

	/**
	 * Same report as the form overload, sent as a GET with every value in the query string; the
	 * performance detail id is always left empty.
	 */
	@Override
	public String testExecutionDetails_write(String testcaseid,
			String testcasedescription, String testcycleid,
			String testcaseresult, String buildno, String testexecutiontime,
			String executiondate, String testsuitename, String topologysetid,
			String rolename, String comments) throws SpacetimeExecutionException {
		try{
			// The ids and role name are appended raw, while free-text fields go through
			// URLEncoder, which turns spaces into "+".
			String url = domain + "/testexecution/reportexec"
					+ "?testcycleid=" + testcycleid
					+ "&topologysetid=" + topologysetid
					+ "&buildid=" + buildno
					+ "&rolename=" + rolename
					+ "&testsuitename=" + URLEncoder.encode(testsuitename,"UTF-8")
					+ "&testcaseidentifier=" + URLEncoder.encode(testcaseid,"UTF-8")
					+ "&testcasedescription=" + URLEncoder.encode(testcasedescription,"UTF-8")
					+ "&executiondate="+  URLEncoder.encode(executiondate,"UTF-8")
					+ "&testengineer=" + System.getProperty("user.name")
					+ "&status=" + URLEncoder.encode(testcaseresult,"UTF-8")
					+ "&comments=" +URLEncoder.encode(comments,"UTF-8")
					+ "&testexecutiontime=" + URLEncoder.encode(testexecutiontime,"UTF-8")
					+ "&performanceexecutiondetailid=";


			// Runs on the whole URL after it is built, so it only touches characters left in the
			// raw parts: a role "lab role" becomes "lab%20role" and newlines vanish.
			url = url.trim().replace(" ", "%20").replace("\n", "");
			String jsonResult = client.sendRequest(url, "GET", "");

			String json = new JSONParser().parse(jsonResult).toString();
			testexecutiondetail_id = getValuesOfKey(json, "testExecutionDetailsId");
			return testexecutiondetail_id;
		} catch (Exception ex) {
			throw new SpacetimeExecutionException("SpacetimeClient/testExecutionDetails_write:: " + ex.getMessage(), ex);
		}

	}


	/**
	 * Uploads the local file first, so no report request is sent when the upload throws. Any
	 * failure is rethrown as SpacetimeExecutionException with a method prefix.
	 */
	@Override
	public String reportTestCases(String testCaseLocalPath,
			String testCaseServerPath, String testplanId, String topologySet,
			String buildId, String testCycleId, String tcConstruction)
			throws SpacetimeExecutionException {

		try {
			uploadLog(testCaseLocalPath, testCaseServerPath);
			// reportname is only the file-name part of the local path, so "/tmp/run/results.xml"
			// is reported as "results.xml".
			String url = domain + "/testexecution/report_test_cases"
					+ "?reportname=" + new File(testCaseLocalPath).getName()
					+ "&serverpath="
					+ URLEncoder.encode(testCaseServerPath, "UTF-8")
					+ "&testplanid=" + testplanId + "&topologyset="
					+ URLEncoder.encode(topologySet, "UTF-8") + "&buildid="
					+ buildId + "&testcycleid=" + testCycleId
					+ "&tcConstruction=" + tcConstruction
					+ "&testengineer="
					+ System.getProperty("user.name");
			String result = client.sendRequest(url, "GET", "");

			return result;
		} catch (Exception ex) {
			throw new SpacetimeExecutionException(
					"SpacetimeClient/reportTestCases:: " + ex.getMessage(), ex);
		}
	}


	/**
	 * Delegates with an empty build tag; the started and modification dates are accepted but not
	 * sent by the overload that builds the request.
	 */
	@Override
	public String testCycle_write(String testplan_id,
			String testcycle_description, String started_date,
			String modification_date, String initialization_time,
			String execution_time) throws SpacetimeExecutionException {
		return testCycle_write(testplan_id, testcycle_description, started_date, modification_date,initialization_time, execution_time, "");
	}

	/**
	 * All values travel in the query of a POST with an empty body; an empty testcycleid is still
	 * sent as "testcycleid=". The returned cycle id is stored before being returned.
	 */
	@Override
	public String testCycle_write(String testplan_id,
			String testcycle_description, String started_date,
			String modification_date, String initialization_time,
			String execution_time, String buildtag, String testcycleid)
			throws SpacetimeExecutionException {
		try {
			String url = domain + "/testcycle";
			url += "?testplanid=" + testplan_id + AMP
					+ "testcycledescription="
					+ URLEncoder.encode(testcycle_description, "UTF-8") + AMP
					+ "initializationtime=" + initialization_time + AMP
					+ "executiontime=" + execution_time + AMP + "buildtag="
					+ URLEncoder.encode(buildtag, "UTF-8") + AMP
					+ "testcycleid=" + testcycleid;
			String jsonResult = client.sendRequest(url, POST, "");
			int tc_id = getIntValueFromJSON(jsonResult, "testCycleId");
			// The integer from the reply is turned into text, so an id of 42 is kept and returned
			// as "42".
			testcycle_id = tc_id + "";
			return testcycle_id;
		} catch (Exception ex) {
			throw new SpacetimeExecutionException("SpacetimeClient "
					+ ex.getMessage(), ex);
		}
	}

	/**
	 * Delegates with an empty test cycle id.
	 */
	@Override
	public String testCycle_write(String testplan_id,
			String testcycle_description, String started_date,
			String modification_date, String initialization_time,
			String execution_time, String buildtag)
			throws SpacetimeExecutionException {
		return testCycle_write(testplan_id, testcycle_description, started_date,
				modification_date, initialization_time, execution_time,
				buildtag, "");

	}

	/**
	 *
	 * @param keyName
	 * @return
	 * @throws SpacetimeExecutionException
	 */
	@Override
	public String zermattConfig_read(String keyName)
			throws SpacetimeExecutionException, InterruptedException {
		// Reads one configuration value by key from the metadata endpoint's "value" field; every
		// failure is rethrown as SpacetimeExecutionException.
		String value = null;
		String url = domain + "/home/metadata";
		try {
			url += "?key=" + URLEncoder.encode(keyName, "UTF-8");
			value = getStringValueFromJSON(client.sendRequest(url, "GET", ""), TAGVALUE);
		} catch (Exception ex) {
			throw new SpacetimeExecutionException("SpacetimeClient "
					+ ex.getMessage(), ex);
		}
		return value;
	}

	@Override
	public String variables_write(String testsuitename,
			String testcaseidentifier, String variablename, String variablevalue)
			throws SpacetimeExecutionException, InterruptedException {
		String value = null;
		try {
			// The suite name and test case id travel in the query; the variable itself goes in the
			// POST body below.
			String url = domain + "/testexecution/reportvar?"
					+ "testsuitename=" + URLEncoder.encode(testsuitename, "UTF-8")
					+ AMP
					+ "testcaseidentifier="
					+ URLEncoder.encode(testcaseidentifier, "UTF-8");

			// The variable name and value are form-encoded, so an ampersand, plus or percent sign
			// inside them stays part of the value.
			String body = "session_id=" + session_id + AMP
					+ "&" + "variableName="
					+ URLEncoder.encode(variablename, "UTF-8") + AMP
					+ "variableDescription=" + URLEncoder.encode(variablevalue, "UTF-8");

			// The id comes back as an integer and is returned as text.
			value = getIntValueFromJSON(
					client.sendRequest(url, POST, body), "testsuitevariableid")
					+ "";

		} catch (Exception ex) {
			throw new SpacetimeExecutionException("SpacetimeClient "
					+ ex.getMessage(), ex);
		}
		return value;
	}

	@Override
	// Returns testplan id
	public String testplanpath_write(String testplanpath)
			throws SpacetimeExecutionException, InterruptedException {
		String value = null;
		try {
			// Posts the build path and returns the created or matching test plan id from the
			// reply's "testplanid" field.
			String url = domain + "/product/create/objects?buildpath="
					+ URLEncoder.encode(testplanpath, "UTF-8");

			value = getIntValueFromJSON(client.sendRequest(url, POST, ""),
					"testplanid")
					+ "";

		} catch (Exception ex) {
			throw new SpacetimeExecutionException("SpacetimeClient "
					+ ex.getMessage(), ex);
		}
		return value;
	}


	@Override
	public String buildtag_write(String testplanid, String buildtagname)
			throws SpacetimeExecutionException, InterruptedException {
		try {
			String value = null;
			String url = domain + "/build";
			// Posts a build tag for a test plan and returns the "buildId" from the reply as text.
			url += "?buildtag=" + URLEncoder.encode(buildtagname, "UTF-8")
					+ AMP + "testplanid=" + testplanid;
			value = getIntValueFromJSON(client.sendRequest(url, POST, ""),
					"buildId")
					+ "";

			return value;
		} catch (Exception ex) {
			throw new SpacetimeExecutionException("SpacetimeClient "
					+ ex.getMessage(), ex);
		}
	}


	@Override
	public String topologyset_read(String topologysetname)
			throws SpacetimeExecutionException, InterruptedException {
		try {
			String value = null;
			String url = domain + "/topologyset";
			// Looks up a topology set by its description; the reply must carry an integer
			// "topologySetId".
			url += "?description="
					+ URLEncoder.encode(topologysetname, "UTF-8");
			value = getIntValueFromJSON(client.sendRequest(url, "GET", ""),
					"topologySetId")
					+ "";

			return value;
		} catch (Exception ex) {
			throw new SpacetimeExecutionException("SpacetimeClient "
					+ ex.getMessage(), ex);
		}
	}

	
	@Override
	// Returns testplan id
	public String validate_Testplan(String testplanid)
			throws SpacetimeExecutionException, InterruptedException {
		String value = null;
		// Not wrapped in try, but JSON failures already arrive as SpacetimeExecutionException from
		// getIntValueFromJSON. The id is placed in the path unencoded.
		String url = domain + "/testplan/" + testplanid;
		value = getIntValueFromJSON(client.sendRequest(url, "GET", ""),
				"testPlanId")
				+ "";

		return value;
	}

	@Override
	// Returns topologyset id
	public String validate_Topologyset(String topologysetid)
			throws SpacetimeExecutionException, InterruptedException {
		String value = null;
		String url = domain + "/topologyset";
		// The id is appended unencoded; the reply's "topologySetId" is returned, so it echoes back
		// only when the set exists.
		url += "?id=" + topologysetid;

		value = getIntValueFromJSON(client.sendRequest(url, "GET", ""),
				"topologySetId")
				+ "";

		return value;
	}

	@Override
	// Returns testcycleid
	public String validate_TestCycleByTestPlanID(String testplanid,
			String testcycleid) throws SpacetimeExecutionException,
			InterruptedException {
		String value = null;
		String url = domain + "/testcycle";
		// Both ids are sent unencoded; the cycle id from the reply is returned as text.
		url += "?testplanid=" + testplanid + AMP + "testcycleid="
				+ testcycleid;

		value = getIntValueFromJSON(client.sendRequest(url, "GET", ""),
				"testCycleId")
				+ "";

		return value;
	}

	@Override
	public String getTestCycleDescriptionByID(String testcycleid)
			throws SpacetimeExecutionException, InterruptedException {
		String value = null;
		String url = domain + "/testcycle";
		url += "?testcycleid=" + testcycleid;
		// Returns the "testCycleDescription" string field of the cycle found by id.
		value = getStringValueFromJSON(client.sendRequest(url, "GET", ""),
				"testCycleDescription");

		return value;
	}

	@Override
	public String setTestCycleTopologySetValues(String testcycle_id,
			String topologyset_id, String machine_name, String role_name,
			String env_list) throws SpacetimeExecutionException,
			InterruptedException {
		String value = null;
		String url = domain + "/testexecution/reportenvar";
		// Every value goes into the form body as is, without URL encoding, and the raw reply is
		// returned.
		String body = "testcycleid=" + testcycle_id + AMP
				+ "topologysetid=" + topologyset_id + AMP + "machinename="
				+ machine_name + AMP + "rolename=" + role_name + AMP
				+ "envlist=" + env_list;
		value = client.sendRequest(url, POST, body);
		return value;
	}

	@Override
	public ArrayList<String> getProductList() throws Exception {
		// Expects a "products" array of objects and returns each object's "name".
		url = new URI(domain + "/product/list");

		String jsonResult = restTemplate.getForObject(url, String.class);
		String json = new JSONParser().parse(jsonResult).toString();

		return getValuesOfKey(json, "products", "name");
	}
	
	@Override
	public ArrayList<String> getTestPlanListForProduct(String pid,String ip) throws Exception {
		url = new URI(domain + "/product/" + pid + "/" + ip + "/testplan/all");

		String jsonResult = restTemplate.getForObject(url, String.class);
		String json = new JSONParser().parse(jsonResult).toString();

		try {
			// "$" asks getValuesOfKey for the key names of the "testplans" object. When that
			// fails, the server's "message" field, or "" if absent, becomes the exception text.
			return getValuesOfKey(json, "testplans", "$");
		} catch (Exception e) {
			throw new Exception(getValuesOfKey(json, "message"));
		}
	}

	@Override
	public ArrayList<String> getTestCycleListForProduct(String pid,String testPlanName,String ip) throws Exception {
		url = new URI(domain + "/product/" + pid + "/" + ip + "/testplan/all");

		String jsonResult = restTemplate.getForObject(url, String.class);
		String json = new JSONParser().parse(jsonResult).toString();

		// The first call returns a one-element list holding the named plan's value; its toString
		// prints as "[...]", and the outer call strips those brackets before parsing and then
		// reads each cycle's "name".
		return getValuesOfKey(getValuesOfKey(json, "testplans", testPlanName).toString(), "testcycles", "name");
	}

	@Override
	public ArrayList<String>  getTestCycleTopologySets(String tcid, String ip) throws Exception{
		// The path ends with the ip followed by ".0"; each "desc" of the "toposet" entries is
		// returned.
		url = new URI(domain + "/product/topologysets/" + tcid + "/" + ip + ".0");

		String jsonResult = restTemplate.getForObject(url, String.class);
		String json = new JSONParser().parse(jsonResult).toString();
		return getValuesOfKey(json, "toposet", "desc");
	}

	@Override
	public ArrayList<String> getBuildTagForTestCycleAndTopologyset(String topoid, String tcid) throws Exception{
		// Returns each "tag" in the reply's "builds" array for the given topology set and test
		// cycle.
		url = new URI(domain + "/product/build/" + topoid + "/" + tcid);
		String jsonResult = restTemplate.getForObject(url, String.class);
		String json = new JSONParser().parse(jsonResult).toString();
		return getValuesOfKey(json, "builds", "tag");
	}

	@Override
	public ArrayList<String>  getBuildTagForTopologyset(String topoid) throws Exception{
		// Same lookup as the two-id variant, for a topology set alone.
		url = new URI(domain + "/product/build/" + topoid);
		String jsonResult = restTemplate.getForObject(url, String.class);
		String json = new JSONParser().parse(jsonResult).toString();
		return getValuesOfKey(json, "builds", "tag");
	}


	@Override
	public ArrayList<String> getTopoSetsByTestPlanId(String tpid) throws Exception {
		url = new URI(domain + "/testplan/" + tpid + "/toposets");
		// Posts with no body; the reply must be a JSON array of objects.
		String jsonResult = restTemplate.postForObject(url, null,String.class);
		String json = new JSONParser().parse(jsonResult).toString();

		JSONArray jarray = new JSONArray(json);
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < jarray.length(); i++) {
			// Each entry is shown as "description (id)", e.g. "Lab A (12)"; an element that is not
			// an object makes optJSONObject return null and the loop throw.
			list.add(jarray.optJSONObject(i).getString("topologySetDescription")
					+ " (" + jarray.optJSONObject(i).getString("topologySetId")
					+ ")");
		}
		return list;
	}

	@Override
	public String getTopoSetsByDescription(String desc) throws Exception{
		url = new URI(domain + "/topologyset?description="+ URLEncoder.encode(desc,"UTF-8"));
		String jsonResult = restTemplate.getForObject(url, String.class);
		String json = new JSONParser().parse(jsonResult).toString();
		return getValuesOfKey(json, "topologySetId");
	}

	@Override
	public ArrayList<String> getRolesByTestPlanId(String tpid) throws Exception {
		url = new URI(domain + "/testplan/" + tpid + "/roles");
		String jsonResult = restTemplate.postForObject(url, null,String.class);
		String json = new JSONParser().parse(jsonResult).toString();

		JSONArray jarray = new JSONArray(json);
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < jarray.length(); i++) {
			// Formats roles as "name (id)", the same way as topology sets.
			list.add(jarray.optJSONObject(i).getString("roleName")
					+ " (" + jarray.optJSONObject(i).getString("roleId")
					+ ")");
		}
		return list;
	}	
	
	@Override
	public ArrayList<String> getBuildsByPid(String pid) throws Exception {
		url = new URI(domain + "/product/" + pid + "/builds");
		String jsonResult = restTemplate.postForObject(url, null,String.class);
		String json = new JSONParser().parse(jsonResult).toString();

		JSONArray jarray = new JSONArray(json);
		ArrayList<String> list = new ArrayList<String>();
		for (int i = 0; i < jarray.length(); i++) {
			// Formats builds as "tag (id)".
			list.add(jarray.optJSONObject(i).getString("buildTag")
					+ " (" + jarray.optJSONObject(i).getString("buildId")
					+ ")");
		}
		return list;
	}

	@Override
	public void updateMachineIp(String name, String ip) throws URISyntaxException {
		// Path ends with ip plus ".0"; the reply is discarded.
		url = new URI(domain + "/machinecatalog/" + name + "/" + ip + ".0");
		restTemplate.postForObject(url,null, String.class);
	}

	/**
	 * Resolves a machine list either from a test cycle id or from a colon-separated plan path that
	 * first creates or finds the plan and cycle.
	 */
	@Override
	public String getTestplanTopologies(String optionforxmls)
			throws DavosExecutionException, InterruptedException {
		String value = null;
		String testcycleid = "";

		String url;
		if (optionforxmls.contains(":")) {
			String segments[] = optionforxmls.split(":");
			// Only four or five segments are accepted; any other count returns null without a
			// request.
			if (segments.length != 5 && segments.length != 4) {
				return value;
			} else if (segments.length == 5) {
				// With five segments the fourth is the build tag and is left out of the plan path:
				// "a:b:c:tag:d" gives path "a:b:c:d" and tag "tag". Initialisation and execution
				// times are sent as "0".
				optionforxmls = segments[0] + ":" + segments[1] + ":" + segments[2] + ":"
						+ segments[4];
				String testplanId = testplanpath_write(optionforxmls);
				testcycleid = testCycle_write(testplanId, "", "", "", "0", "0",
						segments[3]);
			} else {
				// With four segments the whole string is the plan path and the cycle has no build
				// tag.
				String testplanId = testplanpath_write(optionforxmls);
				testcycleid = testCycle_write(testplanId, "", "", "", "0", "0");
			}
			try {
				url = domain + "/testcycle/" + testcycleid + "/machines";
				return client.sendRequest(url, "GET", "");

			} catch (Exception ex) {
				throw new SpacetimeExecutionException("SpacetimeClient "
						+ ex.getMessage(), ex);
			}
		} else {
			// Input without a colon is used directly as the test cycle id.
			url = domain + "/testcycle/" + optionforxmls + "/machines";
			return client.sendRequest(url, "GET", "");
		}
	}

	/**
	 * Returns Key Values for Two Nested Arrays
	 *
	 * @param json
	 * @param object
	 * @param key
	 * @return
	 * @throws JSONException
	 */
	public static ArrayList<String> getValuesOfKey(String json, String object, String key)
			throws JSONException {
		// Reads values from the array or object named object inside json; returns an empty list
		// when that array or object is empty.
		ArrayList<String> list = new ArrayList<String>();
		// Removes the first and last characters when the input starts with "[", so "[{...}]"
		// becomes "{...}"; this lets a printed one-element list be parsed as an object.
		if (json.startsWith("[")) {
          json = json.substring(1, json.length() - 1);
        }
		JSONObject jObject = new JSONObject(json);
		try {
			// First try: object names an array of objects, and key is read from each element in
			// order.
			JSONArray jarray = jObject.getJSONArray(object);
			for (int i = 0; i < jarray.length(); i++) {
				list.add(jarray.optJSONObject(i).getString(key));
			}
		} catch (Exception ex) {
			// Fallback when object names an object: key "$" collects all its key names in the
			// order JSONObject.getNames gives, any other key adds that one value and stops after
			// it.
			jObject = jObject.getJSONObject(object);
			for (int i = 0; i < jObject.length(); i++) {
				if (key.equals("$")) {
					list.add(JSONObject.getNames(jObject)[i]);
				} else {
					list.add(jObject.getString(key));
					break;
				}
			}
		}
		return list;
	}

	/**
	 * Returns Key Value from JSON OBJECT
	 *
	 * @param json
	 * @param key
	 * @return
	 * @throws JSONException
	 */
	public static String getValuesOfKey(String json, String key)
			throws JSONException {
		String id = "";
		try {
			JSONObject jObject = new JSONObject(json);
			id = jObject.getString(key);
		} catch (Exception ex) {

		}
		return id;
	}

	@Override
	public String getBuildTagForTestCycle(String testcycleid) throws Exception {
		url = new URI(domain + "/testcycle/" + testcycleid
				+ "/build");
		String id = null;
		// Posts with no body and reads "buildId" from the first array element, so the reply must
		// hold at least one object.
		String jsonResult = restTemplate.postForObject(url, null,String.class);
		String json = new JSONParser().parse(jsonResult).toString();
		JSONArray jarray = new JSONArray(json);
		id = jarray.optJSONObject(0).getString("buildId");
		return id;
	}

	@Override
	public String getBuildTagByDesc(String desc, String productName) throws Exception {
		// The reply is a single object, wrapped in brackets so it can be read as element 0 of an
		// array. The build tag is URL-encoded and the product name is sent as is.
		url = new URI(domain + "/build/get_by_tag_product?buildtag=" + URLEncoder.encode(desc,"UTF-8") + "&productname="+productName);
		String id = null;
		String jsonResult = restTemplate.getForObject(url,String.class);
		String json = new JSONParser().parse(jsonResult).toString();
		JSONArray jarray = new JSONArray("["+json+"]");
		id = jarray.optJSONObject(0).getString("buildId");
		return id;
	}

	@Override
	public String getDefaultRoleOfTopologySet(String topologysetId)
			throws Exception {
		// Reads "roleName" from the single object reply, using the same bracket wrapping as
		// getBuildTagByDesc.
		url = new URI(domain + "/topologyset/role?id=" + topologysetId);
		String value = null;

			String jsonResult = restTemplate.getForObject(url,String.class);
			String json = new JSONParser().parse(jsonResult).toString();
			JSONArray jarray = new JSONArray("["+json+"]");
			value = jarray.optJSONObject(0).getString("roleName");

		return value;

	}

	@Override
	public void updateTotalTcOfTSExec(String testsuiteName, String tcExecId)
			throws Exception {
		// GET that triggers a count update for the suite execution; the reply is discarded.
		url = new URI(domain + "/testexecution/update_total_tc?testsuiteName="
				+ URLEncoder.encode(testsuiteName, "UTF-8") + "&tcExecId=" + tcExecId);
		restTemplate.getForObject(url, String.class);		
	}

	@Override
	public void updateAuditLog(String userName, String tableName, String operationType, String logEntry, String product) throws Exception {
		// Every audit value is URL-encoded and sent as a GET query; the reply is discarded.
		url = new URI(domain + "/auditlog/save?userName="+ URLEncoder.encode(userName, "UTF-8") + "&tableName="+ URLEncoder.encode(tableName, "UTF-8") + "&operationType="+ URLEncoder.encode(operationType, "UTF-8") + "&logEntry="+ URLEncoder.encode(logEntry, "UTF-8") + "&product="+ URLEncoder.encode(product, "UTF-8") +"");
		restTemplate.getForObject(url, String.class);
	}

	@Override
	public void updateCodeCoverage(String testCycleId) throws URISyntaxException, UnsupportedEncodingException {
		// GET with the cycle id unencoded; the reply is discarded.
		url = new URI(domain + "/testcycle/update_code_coverage?testCycleId="+ testCycleId);
		restTemplate.getForObject(url, String.class);
	}

	@Override
	public void updateCodeCoveragePercentageOfBuild(String buildId) throws URISyntaxException {

		// GET with the build id unencoded; the reply is discarded.
		url = new URI(domain + "/build/update_code_coverage_pct?buildid="+ buildId);
		restTemplate.getForObject(url, String.class);		
	}

	/**
	 * Multipart-uploads one local file, sending the target directory and the file name as request
	 * headers. A new HttpClient is made per call and shut down after the reply is read.
	 */
	@Override
	public void uploadLog(String localPath,String serverPath) throws Exception {
		try {

			HttpClient httpclient = new DefaultHttpClient();
			httpclient.getParams().setParameter(
					CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
			HttpPost httppost = new HttpPost(domain+"/uploadLogFile");
			File file = new File(localPath);
			// The file is checked before any connection is opened, so a wrong path fails locally.
			if (!file.exists()) {
				throw new Exception("FileOperation/uploadPerfLog: File path is not correct: FileNotFound "+ localPath);
			}
			MultipartEntity mpEntity = new MultipartEntity();
			ContentBody cbFile = new FileBody(file, "multipart/form-data");
			mpEntity.addPart("file", cbFile);
			httppost.setEntity(mpEntity);

			httppost.addHeader("uploadPath", serverPath);
			httppost.addHeader("fileName", file.getName());
			HttpResponse response = httpclient.execute(httppost);

			// A single read fills at most 1024 bytes of the reply; those bytes become the error
			// text when the status is not 200.
			byte[] b = new byte[1024];

			response.getEntity().getContent().read(b);
			// The connection manager is shut down before the status is checked, so both success
			// and HTTP error paths release it.
			httpclient.getConnectionManager().shutdown();
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new Exception(new String(b));
			}
			return;
		} catch (Exception e) {
			// Every failure, including the missing-file case, is rethrown as a plain Exception
			// with this prefix and without the original as its cause.
			throw new Exception("Could not upload file. Exception :: "+e.getMessage());
		}
	}

	/**
	 * Same multipart flow as uploadLog against a second upload endpoint, passing the update flag
	 * and id as headers instead of a path and file name.
	 */
	public void uploadToMongoDB(String localPath,String update,String id) throws Exception {
		try {

			HttpClient httpclient = new DefaultHttpClient();
			httpclient.getParams().setParameter(
					CoreProtocolPNames.PROTOCOL_VERSION, HttpVersion.HTTP_1_1);
			HttpPost httppost = new HttpPost(domain+"/uploadFileToMongoDb");
			File file = new File(localPath);
			if (!file.exists()) {
				throw new Exception("FileOperation/uploadPerfLog: File path is not correct: FileNotFound "+ localPath);
			}
			MultipartEntity mpEntity = new MultipartEntity();
			ContentBody cbFile = new FileBody(file, "multipart/form-data");
			mpEntity.addPart("file", cbFile);
			httppost.setEntity(mpEntity);

			httppost.addHeader("update", update);
			httppost.addHeader("id", id);
			HttpResponse response = httpclient.execute(httppost);

			byte[] b = new byte[1024];

			// As in uploadLog, up to 1024 bytes of the reply are read once and used as the error
			// message on a non-200 status.
			response.getEntity().getContent().read(b);
			httpclient.getConnectionManager().shutdown();
			if (response.getStatusLine().getStatusCode() != 200) {
				throw new Exception(new String(b));
			}
			return;
		} catch (Exception e) {
			throw new Exception("Could not upload file. Exception :: "+e.getMessage());
		}
	}
	

	
}
