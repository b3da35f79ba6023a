/*
 * Sends HTTP requests with Basic Authorization headers, either over HttpURLConnection or through a
 * caller-supplied Spring RestTemplate. The HttpURLConnection login posts an empty body with
 * base64-encoded "user:password" and keeps any non-empty reply as the session token on the
 * instance. sendRequest and sendRequestOnce then send that token after the "Basic " prefix, so the
 * login has to run first or the header reads "Basic null". The RestTemplate overloads keep no
 * state. Connection failures are wrapped in SpacetimeExecutionException, while logout returns null
 * instead.
 */
package com.zalvonex.spacetimeapiclient;

import com.zalvonex.spacetimeapiclient.exceptions.SpacetimeExecutionException;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import org.apache.commons.codec.binary.Base64;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.ResponseEntity;
import org.springframework.util.MultiValueMap;
import org.springframework.web.client.RestClientException;
import org.springframework.web.client.RestTemplate;

/**
 * This class will provide the ability to send rest web request to the
 * Spacetime Server, using Basic authentication.
 */

public class JSONRestClient {
	final String CHARSET = "UTF-8";
	final int MAX_RETRY_COUNT = 5;
	private final long retry_interval = 3000;
	/**
	 * Written only by the HttpURLConnection authenticate and read by sendRequestOnce; it stays
	 * null until a login returns a non-empty body.
	 */
	private String session = null;
	private static String authheaderPrefix = "Basic ";

	/**
	 * Builds a URL from the server address, prefixing "http://" when no
	 * scheme is given.
	 */
	private URL createURL(String serverAdd)
			throws SpacetimeExecutionException {
		String urlString = null;
		try {
			if (serverAdd.startsWith("http://")
					|| serverAdd.startsWith("HTTP://")
					|| serverAdd.startsWith("https://")
					|| serverAdd.startsWith("HTTPS://")){
				urlString = serverAdd;
				return new URL(serverAdd);
			}
			urlString = "http://" + serverAdd;
			return new URL(urlString);
		} catch (Exception ex) {
			// urlString is still null when serverAdd is null, because startsWith throws before the
			// assignment, so the message can be null.
			throw new SpacetimeExecutionException(urlString, ex);
		}

	}

	/**
	 * Sends a single request using the current session as the
	 * Authorization token and returns the response body.
	 */
	protected synchronized String sendRequestOnce(String serverAdd,
			String method, String reqBody) throws SpacetimeExecutionException {

		String responseBody = null;

		try {

			HttpURLConnection connection;

			URL url = createURL(serverAdd);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod(method.toUpperCase());
			connection.setRequestProperty("Accept-Charset", CHARSET);
			// The stored session is sent as-is, not base64-encoded like the login credentials.
			connection.setRequestProperty("Authorization", authheaderPrefix + session);
			// Only POST writes a body, so reqBody must be non-null for POST and is ignored for
			// other methods. getOutputStream already opens the connection, so the later connect()
			// adds nothing here.
			if (method.equalsIgnoreCase("POST")) {
				connection.setDoOutput(true);

				// RequestBody String to OutputStream
				OutputStream messageBodyStream = connection.getOutputStream();
				messageBodyStream.write(reqBody.getBytes(CHARSET));

			}

			connection.connect();
			// Reads with the platform default charset rather than CHARSET. readLine drops line
			// terminators, so a multi-line body comes back joined without newlines.
			BufferedReader in = new BufferedReader(new InputStreamReader(
					connection.getInputStream()));
			String inputLine;
			StringBuffer response = new StringBuffer();

			while ((inputLine = in.readLine()) != null) {
				response.append(inputLine);
			}
			in.close();
			responseBody = response.toString();
			connection.disconnect();
		} catch (Exception e) {
			throw new SpacetimeExecutionException(
					"!!!!!!!!!Database reporting Failure!!!!!!!!:\n"
							+ e.getLocalizedMessage(), e);
		}

		return responseBody;
	}

	/**
	 * Sends the request once and returns the response body.
	 */
	protected synchronized String sendRequest(String serverAdd, String method,
			String reqBody) throws SpacetimeExecutionException,
			InterruptedException {

		// Makes a single attempt. Both methods synchronize on the instance, so concurrent callers
		// run one at a time against the same session.
		return sendRequestOnce(serverAdd, method, reqBody);
	}

	/**
	 * Uses the platform default charset and produces unchunked base64; for example "a:b" (bytes 61
	 * 3A 62) encodes to "YTpi".
	 */
	String encodeBase(String string) {
		return new String(Base64.encodeBase64(string
				.getBytes()));
	}

	/**
	 * Authenticates with Basic credentials and stores a non-empty response
	 * as the session token.
	 */
	String authenticate(String serverAdd, String userName, String password)
			throws SpacetimeExecutionException {

		// One-byte buffer, so the response is copied a byte at a time.
		byte[] b = new byte[1];

		int n;
		// The body stays empty because the credentials travel only in the Authorization header.
		String reqBody = "";
		String method = "POST";
		String responseBody = null;

		try {

			HttpURLConnection connection;
			URL url = createURL(serverAdd);
			connection = (HttpURLConnection) url.openConnection();
			connection.setRequestMethod(method.toUpperCase());
			connection.setRequestProperty("Accept-Charset", CHARSET);

			String authheader = authheaderPrefix
					+ encodeBase(userName + ":" + password);
			connection.setRequestProperty("Authorization", authheader);
			connection.setDoOutput(true);
			connection.setAllowUserInteraction(true);
			connection.setDoInput(true);
			// RequestBody String to OutputStream
			OutputStream messageBodyStream = connection.getOutputStream();
			messageBodyStream.write(reqBody.getBytes(CHARSET));
			connection.connect();
			InputStream responseBodyStream = connection.getInputStream();

			ByteArrayOutputStream buffer = new ByteArrayOutputStream();

			while ((n = responseBodyStream.read(b)) != -1) {
				buffer.write(b, 0, n);

			}
			responseBody = buffer.toString(CHARSET);
			// An empty reply leaves any earlier session in place but is still returned to the
			// caller.
			if (responseBody != null && !responseBody.isEmpty()){
				session = responseBody;
			}
			connection.disconnect();
		} catch (Exception e) {
			e.printStackTrace();
			throw new SpacetimeExecutionException(
					"!!!!!!!!!Database reporting Failure!!!!!!!!:\n"
							+ e.getLocalizedMessage(), e);
		}

		return responseBody;
	}

	/**
	 * Base64-encodes the whole payload, so it is expected in "user:password" form. The session
	 * field is not updated. Error statuses surface as RestClientException and a malformed path as
	 * URISyntaxException.
	 */
	public String authenticate(RestTemplate rt, String serverPath, String payload) throws RestClientException, URISyntaxException {
        HttpHeaders headers = new HttpHeaders();
        headers.add("Authorization", authheaderPrefix + encodeBase(payload));
        HttpEntity<String> request = new HttpEntity<>(headers);
        ResponseEntity<String> jsonResult = rt.exchange(new URI(serverPath), HttpMethod.POST, request, String.class);
        return jsonResult.getBody();
    }
	
	/**
	 * The token is sent unencoded. Any exception, including a bad URI or an error status, is
	 * swallowed and yields null.
	 */
	public String logout(RestTemplate rt, String serverPath, String authToken) {
		try {
	        HttpHeaders headers = new HttpHeaders();
	        headers.add("Authorization", authheaderPrefix + authToken);
	        HttpEntity<String> request = new HttpEntity<>(headers);
	        ResponseEntity<String> jsonResult = rt.exchange(new URI(serverPath), HttpMethod.POST, request, String.class);
	        return jsonResult.getBody();
		} catch (Exception ex) {
			return null;
		}
        
    }	
	
	public static void main(String[] args) {
		try {
			JSONRestClient restClient = new JSONRestClient();
			// The server address may be given as the first argument, e.g. localhost:8080/spacetimeapi/authenticate
			String serverAdd = args.length > 0 ? args[0] : "192.168.0.4:8080/spacetimeapi/authenticate";
			System.out.println(restClient.authenticate(serverAdd,"Demo User","<password>"));
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

}
