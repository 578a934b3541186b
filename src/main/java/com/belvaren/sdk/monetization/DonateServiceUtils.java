/*
 * Gives the monetization SDK its device, configuration and network helpers over one Android
 * Context: SIM operator codes, device id and phone number from the telephony service, string and
 * boolean meta-data from the application manifest, account names from the account manager,
 * connectivity state, and plain HTTP GET and form POST calls that return the response body as one
 * string. Configuration lookups combine static settings with manifest values; for example
 * getServerHost consults isTestMode, which reads TEST_MODE_PARAMETER from the manifest. Failures
 * in the device and manifest lookups are caught and turned into fallback values, while HTTP
 * transport failures become PurchaseException.
 */
package com.belvaren.sdk.monetization;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.belvaren.sdk.monetization.db.TransactionLog;
import com.belvaren.sdk.monetization.exception.PurchaseConfigurationException;
import com.belvaren.sdk.monetization.exception.PurchaseException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.StatusLine;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Mobile purchase adapter class. Responsible for low level methods, like http and system api calls.
 */
public class DonateServiceUtils implements IDonatePurchasing {
    /**
     * Promotion id set in code instead of the manifest; being static it applies to every instance,
     * and getPromotionId throws when it and a non-empty manifest value are both set.
     */
    public static String forcedPromotionId = null;
    /**
     * Maps a URL fragment to a canned response for readHttpContent in unit test mode; each entry
     * is used by one matching call and then removed.
     */
    private static Map<String, String> unitTestStubs = new HashMap<String, String>();
    public static final String URL_GET_ANSWER_BY_META = "/api1/billing/get_payment_status_by_meta_info?";
    public static final String URL_GET_ANSWER = "/api1/billing/get_payment_status?";
    /**
     * Fallback kept when the telephony value cannot be read; the next three constants play the
     * same role for their own lookups.
     */
    public static final String IMEI_UNAVAILABLE = "0";
    public static final String MNC_UNAVAILABLE = "0";
    public static final String MCC_UNAVAILABLE = "0";
    public static final String PHONE_NUMBER_UNAVAILABLE = "0";
    /**
     * Hosts chosen by getServerHost when MonetizationConfiguration gives no explicit host.
     */
    public final String TEST_SERVER_HOST = "http://monetization.test.billing-vendor.example";
    public final String PRODUCTION_SERVER_HOST = "https://monetization.billing-vendor.example";
    /**
     * Manifest meta-data keys read through getStringValueFromManifest and
     * getBooleanValueFromManifest.
     */
    public final String PROMOTION_ID_PARAMETER = "com.belvaren.sdk.monetization.PROMOTION_ID";
    public final String PAYPAL_LIVE_ID_PARAMETER = "com.belvaren.sdk.monetization.PAYPAL_LIVE_ID";
    public final String PAYPAL_SANDBOX_ENABLED = "com.belvaren.sdk.monetization.PAYPAL_SANDBOX_ENABLED";
    public final String TEST_MODE_PARAMETER = "com.belvaren.sdk.monetization.TEST_MODE";
    /**
     * Every system service, package manager and account lookup in this class goes through this
     * context.
     */
    private Context context;

    public DonateServiceUtils(Context context) {
        this.context = context;
    }

    /**
     * Returns the first three characters of the SIM operator code, the mobile country code, so
     * "25001" gives "250". A missing code, one shorter than four characters, or any exception
     * leaves MCC_UNAVAILABLE.
     */
    public String getMCC(){
    	String mcc=MCC_UNAVAILABLE;
    	try{
    		TelephonyManager tel=(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    		String networkOperator = tel.getSimOperator();
    		if(networkOperator!=null && networkOperator.length()>=4) {
    			mcc=networkOperator.substring(0, 3);
    		}
    	}
    	catch(Exception ex){}
    	return mcc;
    }
    
    /**
     * Returns everything after the first three characters of the SIM operator code, so "25001"
     * gives "01"; the same length check as getMCC keeps the two results consistent, and failures
     * leave MNC_UNAVAILABLE.
     */
    public String getMNC(){
    	String mnc=MNC_UNAVAILABLE;
    	try{
    		TelephonyManager tel=(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    		String networkOperator = tel.getSimOperator();
    		if(networkOperator!=null && networkOperator.length()>=4) {
    			mnc=networkOperator.substring(3);
    		}
    	}
    	catch(Exception ex){}
    	return mnc;
    }

    /**
     * Returns the device id as the telephony service reports it; IMEI_UNAVAILABLE is kept only
     * when the call throws, such as a SecurityException.
     */
    public String getIMEI(){
    	String imei=IMEI_UNAVAILABLE;
    	try{
    		TelephonyManager tel=(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
    		imei=tel.getDeviceId();
    	}
    	catch(Exception ex){}
    	return imei;
    }

    /**
     * Returns the line number trimmed and without a leading plus sign, so "+15550100" becomes
     * "15550100". Returns null when the platform reports no number, and PHONE_NUMBER_UNAVAILABLE
     * only when the lookup throws.
     */
    public String getPhoneNumber(){
        String phoneNumber=PHONE_NUMBER_UNAVAILABLE;
        try{
            TelephonyManager tel=(TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            phoneNumber=tel.getLine1Number();
            if (phoneNumber==null) return null;
            phoneNumber=phoneNumber.trim();
            if (phoneNumber.startsWith("+")) phoneNumber=phoneNumber.substring(1);
        }
        catch(Exception ex){}
        return phoneNumber;
    }

    @Deprecated
    public String readHttpContent(String link) throws PurchaseException {
        // In unit test mode the first stub whose key occurs anywhere in the link is consumed and
        // returned without a network call; when none matches, the real request still runs.
        String result = null;
        if (MonetizationConfiguration.unitTestMode) {
            // getting stub
            String stubResult = null;
            for (String stubUrl : unitTestStubs.keySet()) {
                if (link.indexOf(stubUrl) >= 0) {
                    stubResult = unitTestStubs.get(stubUrl);
                    // The break right after the removal ends iteration, so the loop never
                    // continues over the changed map.
                    unitTestStubs.remove(stubUrl);
                    break;
                }
            }
            if (stubResult == "empty") return null;
            if (stubResult != null) return stubResult;
        }
        // A non-200 status is only logged and yields an empty string, not an exception; body lines
        // are joined without their line breaks.
        StringBuilder builder = new StringBuilder();
        HttpClient client = new DefaultHttpClient();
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
                    builder.append(line);
                }
            } else {
                Log.e("MONETIZATION", "Failed to get http content for " + link);
            }
            result = builder.toString();
        } catch (ClientProtocolException e) {
            Log.e("MONETIZATION", "Failed to get http content for " + link + ", " + e.toString());
            throw new PurchaseException("Confirmation failed: " + e.toString());
        } catch (IOException e) {
            Log.e("MONETIZATION", "Failed to get http content for " + link + ", " + e.toString());
            throw new PurchaseException("Confirmation failed: " + e.toString());
        }
        return result;
    }

    /**
     * Registers or replaces the canned response for URLs containing urlSearch; it stays until one
     * readHttpContent call matches it.
     */
    public static void addUnitTestStub(String urlSearch, String json) {
        if (unitTestStubs.containsKey(urlSearch)) {
            unitTestStubs.remove(urlSearch);
        }
        unitTestStubs.put(urlSearch, json);
    }

    public String getPayPalLiveId() {
        return getStringValueFromManifest(PAYPAL_LIVE_ID_PARAMETER, null);
    }

    public boolean isPayPalSanboxEnabled() {
        return getBooleanValueFromManifest(PAYPAL_SANDBOX_ENABLED, false);
    }

    /**
     * Resolution order: forcedPromotionId is used when the manifest value is null or empty, the
     * manifest value is used when nothing is forced, and a null manifest value with nothing forced
     * throws. An empty manifest string with nothing forced is returned as it is.
     */
    public String getPromotionId() throws PurchaseConfigurationException {
        String manifestPromotionId = getStringValueFromManifest(PROMOTION_ID_PARAMETER, null);
        // Both sources set, for example forced "A" and manifest "B", is treated as a configuration
        // error instead of picking one.
        if (forcedPromotionId != null && manifestPromotionId != null && manifestPromotionId.length() > 0) {
            // when promotionId configured both manually and via manifest
            throw new PurchaseConfigurationException(
                    "Unable to configure PROMOTION_ID both manually and via manifest. Expected parameter: " + PROMOTION_ID_PARAMETER);
        }
        String result;
        if (forcedPromotionId != null) {
            result = forcedPromotionId;
        } else if (manifestPromotionId == null) {
            Log.e("MONETIZATION", "Unable to load parameter from manifest: " + PROMOTION_ID_PARAMETER);
            throw new PurchaseConfigurationException("PROMOTION_ID is not configured in manifest. Expected parameter: " + PROMOTION_ID_PARAMETER);
        } else {
            result = manifestPromotionId;
        }
        return result;
    }

    /**
     * Sends data as a URL-encoded form body; as in readHttpContent, a non-200 status only logs and
     * returns an empty string, and no unit-test stubs are consulted here.
     */
    public String readPostHttpContent(String link, List<NameValuePair> data) throws PurchaseException {
        try {
            StringBuilder builder = new StringBuilder();
            HttpClient client = new DefaultHttpClient();
            HttpPost httpPost = new HttpPost(link);

            httpPost.setEntity(new UrlEncodedFormEntity(data));

            HttpResponse response = client.execute(httpPost);
            StatusLine statusLine = response.getStatusLine();
            int statusCode = statusLine.getStatusCode();
            if (statusCode == 200) {
                HttpEntity entity = response.getEntity();
                InputStream content = entity.getContent();
                BufferedReader reader = new BufferedReader(new InputStreamReader(content));
                String line;
                while ((line = reader.readLine()) != null) {
                    builder.append(line);
                }
            } else {
                Log.e(DonateDataService.class.toString(), "Failed to download file");
            }
            return builder.toString();
        } catch (ClientProtocolException e) {
            Log.e(DonateDataService.class.toString(), e.toString());
            throw new PurchaseException("Confirmation failed: " + e.toString());
        } catch (IOException e) {
            Log.e(DonateDataService.class.toString(), e.toString());
            throw new PurchaseException("Confirmation failed: " + e.toString());
        }
    }
    
    /**
     * Precedence is an explicit host from MonetizationConfiguration, then the test host when
     * isTestMode is true, else the production host.
     */
    public String getServerHost() {
        String serverHost;
        if (MonetizationConfiguration.getServerHost() != null) {
            serverHost = MonetizationConfiguration.getServerHost();
        } else if (isTestMode()) {
            serverHost = TEST_SERVER_HOST;
        } else {
            serverHost = PRODUCTION_SERVER_HOST;
        }
        return serverHost;
    }

    /**
     * Test mode is on when either the runtime switch or the manifest flag is set.
     */
    public boolean isTestMode() {
        if (MonetizationConfiguration.isTestApplicationServerEnabled()) return true;
        return getBooleanValueFromManifest(TEST_MODE_PARAMETER, false);
    }

    /**
     * defaultValue survives only when the meta-data bundle is absent or the lookup throws; a key
     * missing from a present bundle yields null from Bundle.getString.
     */
    public String getStringValueFromManifest(String paramName, String defaultValue) {
        String value = defaultValue;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(
                    context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai != null) {
                Bundle data = ai.metaData;
                if (data != null) {
                    value = data.getString(paramName);
                }
            }
        } catch (Exception e) {
            Log.e(DonateDataService.class.toString(), "Failed to load meta-data for param " + paramName + ", error: " + e.getMessage());
        }
        return value;
    }

    /**
     * Bundle.getBoolean returns false for a missing or non-boolean key, so defaultValue is
     * returned only when there is no meta-data bundle or the lookup throws.
     */
    public Boolean getBooleanValueFromManifest(String paramName, Boolean defaultValue) {
        Boolean result = defaultValue;
        try {
            ApplicationInfo ai = context.getPackageManager().getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            if (ai != null) {
                Bundle data = ai.metaData;
                if (data != null) {
                    result = data.getBoolean(paramName);
                }
            }
        } catch (Exception ex) {
            Log.w("MONETIZATION", "getBooleanParamFromManifest for parameter " + paramName + ", ex=" + ex.toString());
        }
        return result;
    }

    /**
     * Takes the first name from getAccountNames; both a failed lookup (null) and an empty list
     * give defaultValue.
     */
    public String getPrimaryAccountName(String defaultValue) {
        List<String> accounts = getAccountNames();
        if (accounts==null || accounts.size()==0){
            return defaultValue;
        }
        else {
            return accounts.get(0);
        }
    }

    public String getAccountNamesAsString(String defaultValue) {
        String accString=defaultValue;
        List<String> accounts = getAccountNames();
        if (accounts!=null){
            accString="";
            for (String acc:accounts){
                if (accString.length()>0) accString+=";";
                accString+=acc;
            }
        }
        return accString;
    }

    /**
     * Lists the full names of accounts of the given type in account-manager order. When the lookup
     * throws it logs, writes a TransactionLog entry and returns null, so callers must handle null
     * as well as an empty list.
     */
    public List<String> getAccountNames(){
        try{
            AccountManager am = AccountManager.get(context);
            Account[] accounts = am.getAccountsByType("com.google");
            List<String> names=new LinkedList<String>();
            for (Account acc:accounts){
                String[] arr=acc.name.split("@");
                if (arr.length>0 && arr[0]!=null){
                    names.add(acc.name);
                    Log.i("MONETIZATION","Account name: "+acc.name);
                }
            }
            return names;
        }
        catch (Exception ex){
            Log.e("MONETIZATION", "getAccountsNames error", ex);
            TransactionLog.add(context, "", "", "getAccountsNames error: " + ex.toString(), true);
        }
        return null;
    }

    /**
     * True when either the mobile or the Wi-Fi network reports connected.
     */
    public boolean hasInternetConnection(){
        return hasMobileConnection() || hasWifiConnection();
    }

    public boolean hasMobileConnection(){
        return hasConnection("MOBILE");
    }

    public boolean hasWifiConnection(){
        return hasConnection("WIFI");
    }

    /**
     * Only the first network whose type name matches case-insensitively decides the result; no
     * match or an exception gives false, and an exception is also written to TransactionLog.
     */
    private boolean hasConnection(String type){
        ConnectivityManager connManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        try {
            NetworkInfo[] infos = connManager.getAllNetworkInfo();
            for (NetworkInfo info : infos) {
                if (info.getTypeName().equalsIgnoreCase(type)) {
                    return info.isConnected();
                }
            }
        }
        catch (Exception ex){
            Log.e("MONETIZATION", "hasConnection for "+type+" received exception: "+ex.toString());
            TransactionLog.add(context, "hasConnection for "+type+" received exception: "+ex.toString(), true);
        }
        return false;
    }
}
