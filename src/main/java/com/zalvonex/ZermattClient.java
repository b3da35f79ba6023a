/*
 * Declares the operations a test tool runs against a Spacetime server: session and version checks,
 * registering test plans, build tags and test cycles, reporting results, variables and
 * environments, browsing products, plans, cycles, topology sets, roles and builds, and upkeep such
 * as cleanup, code coverage, audit log and log upload. Every parameter is a string, and most ids
 * are also returned as strings. In the tests a caller gets a session, registers a plan path to get
 * a plan id, and writes a test cycle under that plan. It then reports results against that cycle
 * and a topology set id.
 */
package com.zalvonex;

import com.zalvonex.davos.exceptions.DavosExecutionException;
import com.zalvonex.spacetimeapiclient.exceptions.SpacetimeExecutionException;

import java.io.UnsupportedEncodingException;
import java.net.URISyntaxException;
import java.util.ArrayList;

/**
 * The calls a test tool makes on the Spacetime server; SpacetimeClient
 * implements them over REST.
 */
public interface ZermattClient {
	/**
	 * In the tests this returns quietly when the server's version is at least requiredVersion and
	 * throws otherwise: against 2.4.1, 2.3.9 passes and 2.4.2 fails.
	 */
	void checkVersion(String requiredVersion) throws Exception;
	String getSessionId();
	String heartBeat(String sessionid) throws URISyntaxException;
	String testCycleCleanup(String testCycleid,String testSuiteName,String productId) throws URISyntaxException;
	String testCycleClearTcs(String productId,String topologysetId,String testCycleid,String buildId,String testSuiteName) throws URISyntaxException;
	/**
	 * In the tests this returns true, and a heartBeat with the same session id then reports the
	 * session expired.
	 */
	boolean destorySession(String sessionid) throws SpacetimeExecutionException;
	/**
	 * The two overloads differ only by performanceexecutiondetailid; in the tests both return the
	 * id of the new execution record.
	 */
	String testExecutionDetails_write(String testcaseid, String testcasedescription, String testcycleid, String testcaseresult, String buildno, String testexecutiontime, String performanceexecutiondetailid, String executiondate, String testsuitename, String topologysetid, String rolename, String comments) throws SpacetimeExecutionException;
	String testExecutionDetails_write(String testcaseid, String testcasedescription, String testcycleid, String testcaseresult, String buildno, String testexecutiontime, String executiondate, String testsuitename, String topologysetid, String rolename, String comments) throws SpacetimeExecutionException;
	String reportTestCases(String testCaseLocalPath, String testCaseServerPath, String testplanId, String topologySet, String buildId, String testCycleId, String tcConstruction) throws SpacetimeExecutionException;
	/**
	 * The six-argument form sets no build; the seven-argument form also registers buildtag under
	 * the plan's product and ties it to the cycle.
	 */
	String testCycle_write(String testplan_id, String testcycle_description, String started_date, String modification_date, String initialization_time, String execution_time) throws SpacetimeExecutionException;
	/**
	 * Given the id of an existing cycle, this rewrites that cycle and returns the same id; an
	 * empty buildtag leaves the cycle's build as it was.
	 */
	String testCycle_write(String testplan_id, String testcycle_description, String started_date, String modification_date, String initialization_time, String execution_time, String buildtag, String testcycleid) throws SpacetimeExecutionException;
	String testCycle_write(String testplan_id, String testcycle_description, String started_date, String modification_date, String initialization_time, String execution_time, String buildtag) throws SpacetimeExecutionException;
	String zermattConfig_read(String keyName) throws SpacetimeExecutionException, InterruptedException;
	String variables_write(String testsuitename, String testcaseidentifier, String variablename, String variablevalue) throws SpacetimeExecutionException, InterruptedException;
	/**
	 * The path is colon-separated, product first and plan name last; registering the same path
	 * again gives the same plan id.
	 */
	String testplanpath_write(String testplanpath) throws SpacetimeExecutionException, InterruptedException;
	/**
	 * Registering the same tag for a plan of the same product again gives the same build id.
	 */
	String buildtag_write(String testplanid, String buildtagname) throws SpacetimeExecutionException, InterruptedException;
	String topologyset_read(String topologysetname) throws SpacetimeExecutionException, InterruptedException;
	String validate_Testplan(String testplanid) throws SpacetimeExecutionException, InterruptedException;
	String validate_Topologyset(String topologysetid) throws SpacetimeExecutionException, InterruptedException;
	String validate_TestCycleByTestPlanID(String testplanid, String testcycleid) throws SpacetimeExecutionException, InterruptedException;
	String getTestCycleDescriptionByID(String testcycleid) throws SpacetimeExecutionException, InterruptedException;
	String setTestCycleTopologySetValues(String testcycle_id, String topologyset_id, String machine_name, String role_name, String env_list) throws SpacetimeExecutionException, InterruptedException;
	ArrayList<String> getProductList() throws Exception;
	/**
	 * The ip limits the answer to products that have a machine at that address in one of their
	 * topology sets; the tests expect an exception when none does.
	 */
	ArrayList<String> getTestPlanListForProduct(String pid,String ip) throws Exception;
	ArrayList<String> getTestCycleListForProduct(String pid,String testPlanName,String ip) throws Exception;
	ArrayList<String> getTestCycleTopologySets(String tcid, String ip) throws Exception;
	ArrayList<String> getBuildTagForTestCycleAndTopologyset(String topoid, String tcid) throws Exception;
	ArrayList<String> getBuildTagForTopologyset(String topoid) throws Exception;
	ArrayList<String> getTopoSetsByTestPlanId(String tpid) throws Exception;
	String getTopoSetsByDescription(String desc) throws Exception;
	ArrayList<String> getRolesByTestPlanId(String tpid) throws Exception;
	ArrayList<String> getBuildsByPid(String pid) throws Exception;
	void updateMachineIp(String name, String ip) throws URISyntaxException;
	/**
	 * In the tests this accepts a test cycle id or a colon path of four or five parts and returns
	 * null for a path of two or three parts.
	 */
	String getTestplanTopologies(String optionforxmls) throws DavosExecutionException, InterruptedException;
	String getBuildTagForTestCycle(String testcycleid) throws Exception;
	String getBuildTagByDesc(String desc, String productName) throws Exception;
	String getDefaultRoleOfTopologySet(String topologysetId) throws Exception;
	void updateTotalTcOfTSExec(String testsuiteName, String tcExecId) throws Exception;
	void updateAuditLog(String userName, String tableName, String operationType, String logEntry, String product) throws Exception;
	void updateCodeCoverage(String testCycleId) throws URISyntaxException, UnsupportedEncodingException;
	void updateCodeCoveragePercentageOfBuild(String buildId) throws URISyntaxException;
	void uploadLog(String localPath,String serverPath) throws Exception;
}
