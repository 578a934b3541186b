/*
 * Performs HTTP GET requests for the SDK and returns the response body, with a static stub list
 * that replaces the network entirely in unit test mode. Stubs are added with addUnitTestStub,
 * matched by substring in the order they were added, and each is consumed by the first call it
 * matches; clearStubs resets them between tests. Unlike DonateServiceUtils.readHttpContent, every
 * non-200 status throws PurchaseException.
 */
package com.belvaren.sdk.monetization;

import android.util.Log;

import com.belvaren.sdk.monetization.exception.PurchaseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

/**
 * SDK adapter to http layer functions.
 */
public class HttpAdapter {

    /**
     * Unit test stub for http calls. Used for testing without real api calls.
     */
    static final class UnitTestStub {
        public String url = "";
        public String result = "";
    }

    /**
     * Shared by all instances; order matters because takeStubResult picks the earliest matching
     * entry.
     */
    private static List<UnitTestStub> stubs = new ArrayList<UnitTestStub>();

    /**
     * Reading http content as string.
     * @param link url of the call
     * @return http response
     * @throws PurchaseException
     */
    public String readHttpContent(String link) throws PurchaseException {
        Log.d("MONETIZATION", "readHttpContent for url: "+link);
        String result = null;
        if (MonetizationConfiguration.unitTestMode) {
            // getting stub
            result = takeStubResult(link);
            if ("error502".equals(result)) {
                throw new PurchaseException("Http call receiced error 502 for url: " + link);
            } else if (result == null) {
                throw new RuntimeException("Unexpected http call: " + link);
            } else {
                return result;
            }
        }
        StringBuilder builder = new StringBuilder();
        HttpParams httpParameters = new BasicHttpParams();
        // Connecting may take up to 30 seconds and each wait for data up to 60 seconds; a timeout
        // surfaces as an IOException and so as PurchaseException.
        int timeoutConnection = 30000;
        HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
        // Set the default socket timeout (SO_TIMEOUT)
        // in milliseconds which is the timeout for waiting for data.
        int timeoutSocket = 60000;
        HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

        HttpClient client = new DefaultHttpClient(httpParameters);
        HttpGet httpGet = new HttpGet(link);
        try {
            HttpResponse response = client.execute(httpGet);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if (statusCode == 200) {
                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                String line;
                while ((line = reader.readLine()) != null) {
                    // Lines are concatenated without their line breaks.
                    builder.append(line);
                }
            } else {
                Log.e("MONETIZATION", "Failed to get http content for " + link);
                throw new PurchaseException("Http call receiced error "+statusCode+" for url: " + link);
            }
            result = builder.toString();
        } catch (ClientProtocolException e) {
            Log.e("MONETIZATION", "Failed to get http content for " + link + ", " + e.toString());
            throw new PurchaseException("Http call failed: " + e.toString());
        } catch (IOException e) {
            Log.e("MONETIZATION", "Failed to get http content for " + link + ", " + e.toString());
            throw new PurchaseException("Http call failed: " + e.toString());
        }
        return result;
    }

    /**
     * Appends instead of replacing, so several stubs for the same fragment are answered one per
     * call in insertion order.
     */
    public static void addUnitTestStub(String urlSearch, String result) {
        Log.d("MONETIZATION", "addUnitTestStub: "+urlSearch+" with result: "+result);
        UnitTestStub s = new UnitTestStub();
        s.url = urlSearch;
        s.result = result;
        stubs.add(s);
    }

    public static void clearStubs() {
        stubs.clear();
    }

    /**
     * The loop breaks right after removing the matched stub, so iteration never resumes over the
     * changed list. Returns null when no stub matches.
     */
    private static String takeStubResult(String url) {
        String result = null;
        for (UnitTestStub s : stubs) {
            if (url.indexOf(s.url) >= 0) {
                result = s.result;
                stubs.remove(s);
                break;
            }
        }
        return result;
    }
}
