/*
 * Sends WiFi scan lists, the API key, a device description and GPS readings to a positioning REST
 * service over HTTPS, and turns the JSON replies into scores, recommended locations, location
 * lists or exceptions. Each request method builds a URL-encoded form body by hand, using
 * getBssidJSON to serialise the nested scan lists, then hands it to httpSendData, which POSTs it
 * to a base URL plus a command name and retries on any exception before returning an error JSON
 * string. resultToJSON converts server error objects into APIKeyException or
 * GeneralLibraryException, while parseRecommendations and the inline parser in getLocationsList
 * build NornedexLocation objects. An instance keeps the device description made in its
 * constructor, the list ids of the latest request and the latest location list, while the TLS
 * socket factory is static and shared by all instances.
 */
package com.nornedex.positioning;

import android.location.Location;
import android.os.Build;

import com.nornedex.positioning.data.Recommendation;
import com.nornedex.positioning.data.NornedexLocation;
import com.nornedex.positioning.exceptions.APIKeyException;
import com.nornedex.positioning.exceptions.GeneralLibraryException;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class' responsibility is to communicate with the positioning server via
 * REST API.
 *
 */
class HTTPComm {

    static final boolean DEBUG_MODE = true;
    public static final int REQUEST_TYPE_VERIFICATION = 0;
    public static final int REQUEST_TYPE_RECOMMENDATION = 1;
    public static final int REQUEST_TYPE_DATA_COMMIT = 2;
    public static final int REQUEST_TYPE_SECONDARY_DATA_COMMIT = 3;
    public static final String VERIFICATION_HTTP_INTENT = "com.nornedex.positioning.HTTP_COMPLETE";
    private static final String TAG = "HTTPComm.java";
    private final String VERSION_2 = "trunk";
    /**
     * Regional base URLs; a command name such as "checkin" is appended directly, so each must end
     * with a slash.
     */
    private final String USE_SERVER = "https://use.positioning.example/trunk/";
    private final String USW_SERVER = "https://usw.positioning.example/trunk/";
    private final String EU_SERVER = "https://eu.positioning.example/trunk/";
    private final String LOCATION_LIST_SERVER = "https://api.positioning.example/trunk/list";
    
    /**
     * Static, so every instance uses the factory built on first need by getSocketFactory.
     */
    private static SSLSocketFactory sslSocketFactory;
    /**
     * Overwritten at the start of each request method and read back when the "type" parameter is
     * encoded.
     */
    private String[] listIds;
    private boolean verified;
    private int requestType;
    private static final String LOCATION_LIST_DATA = "data";
    private static final String LOCATION_LIST_NAME = "name";
    private static final String LOCATION_LIST_ID = "id";

    /**
     * Any error encountered during the last request.
     */
    private String errorMessage = "";
    private boolean errorOccured = false;
    private String deviceType = "";
    /**
     * Base URL for the checkin and recommend commands. It starts as the EU server.
     */
    private String SERVER = EU_SERVER;

    private String BestServer;
    /**
     * Holds the list most recently returned by getLocationsList, even when that list is empty.
     */
    private ArrayList<NornedexLocation> footprintLocation;

    public HTTPComm() {

        // A small JSON object, such as {"manufacturer":"X", "model":"Y","os":"23"}, that every
        // request sends as its "device" parameter.
        deviceType = "{\"manufacturer\":\"" + Build.MANUFACTURER + "\", \"model\":\"" + Build.MODEL + "\","
                + "\"os\":\"" + Build.VERSION.SDK + "\"}";
        // getSocketFactory returns the cached static factory when one exists, so later
        // constructions reassign the same object.
        HTTPComm.sslSocketFactory = getSocketFactory();
        // Turns off HTTP connection reuse for the whole process, so each request below opens a new
        // connection.
        System.setProperty("http.keepAlive", "false");
    }

    /**
     * This method sends WiFi info, device ID and other data to the server's
     * checkin command and returns the score it reports.
     *
     * @param bssids          an array containing info about every currently viewed WiFi Access
     *                        Point
     * @param locationId      location ID to be tested against.
     * @param locationName    a non-unique location name.
     * @param deviceId        id of this device
     * @param applicationId   the API key
     * @param gpsPosition     the current GPS position
     * @param shouldVerify    sent to the server as shouldVerify=0 if true, 1 if false
     * @param isReference     sent to the server as ref=1 if true
     * @return the score and GPS distance reported by the server, or the error it returned
     */
    public Results verify(ArrayList<ArrayList<String[]>> bssids, String locationId, String locationName, String deviceId,
                          String applicationId, Location gpsPosition, boolean shouldVerify, boolean isReference, int requestType, String[] listIds)
            throws GeneralLibraryException, APIKeyException {
        this.listIds = listIds;
        this.requestType = requestType;
        // An empty scan list is rejected before any network traffic and reported as insufficient
        // WiFi.
        if (bssids.size() > 0) {
            // Protocol version sent as the "v" parameter. getRecommendation also sends 2, but
            // sendData and sendSecondaryData send no version.
            int v = 2;
            String result = "";
            String bssidData = getBssidJSON(bssids);
            int ref = 0;
            int ver = 0;
            if (shouldVerify == false)
                ver = 1;
            if (isReference == true)
                ref = 1;

            try {
                String data = URLEncoder.encode("bssids", "UTF-8") + "="
                        + URLEncoder.encode(bssidData, "UTF-8");
                data += "&" + URLEncoder.encode("apikey", "UTF-8");
                data += "=" + URLEncoder.encode(applicationId, "UTF-8");
                data += "&" + URLEncoder.encode("location", "UTF-8");
                data += "=" + URLEncoder.encode(locationId, "UTF-8");
                data += "&" + URLEncoder.encode("locationName", "UTF-8");
                data += "=" + URLEncoder.encode(locationName, "UTF-8");
                data += "&" + URLEncoder.encode("gps", "UTF-8");
                // The position is sent as the text "[lat,lng]", for example "[50.06,12.74]",
                // before URL encoding.
                data += "=" + URLEncoder.encode("[" + gpsPosition.getLatitude() + ","
                        + gpsPosition.getLongitude() + "]", "UTF-8");
                data += "&" + URLEncoder.encode("gps_ac", "UTF-8");
                data += "=" + URLEncoder.encode(String.valueOf(gpsPosition.getAccuracy()), "UTF-8");
                data += "&" + URLEncoder.encode("ref", "UTF-8");
                data += "=" + URLEncoder.encode(String.valueOf(ref), "UTF-8");
                data += "&" + URLEncoder.encode("uid", "UTF-8");
                data += "=" + URLEncoder.encode(deviceId, "UTF-8");
                data += "&" + URLEncoder.encode("device", "UTF-8");
                data += "=" + URLEncoder.encode(deviceType, "UTF-8");
                data += "&" + URLEncoder.encode("shouldVerify", "UTF-8");
                data += "=" + URLEncoder.encode(String.valueOf(ver), "UTF-8");
                data += "&" + URLEncoder.encode("type", "UTF-8");
                // Arrays.toString renders {"a","b"} as "[a, b]" and a null array as "null". The
                // server receives that text and not a JSON array of strings.
                data += "=" + URLEncoder.encode(Arrays.toString(this.listIds), "UTF-8");
                data += "&" + URLEncoder.encode("v", "UTF-8");
                data += "=" + URLEncoder.encode(String.valueOf(v), "UTF-8");

                result = httpSendData(data, SERVER, "checkin", 0);
                // resultToJSON throws on any error reply. An error object without "errorCode",
                // such as the one httpSendData builds after its last retry, makes getInt throw
                // JSONException, which is reported below as code 101.
                JSONObject jo = resultToJSON(result);
                if (jo.has("error")) {
                    return new Results(true, jo.getInt("errorCode"), jo.getString("error"));
                } else {
                    // A reply with no "result" object also ends in JSONException. Missing score or
                    // gpsDistance fields become NaN.
                    JSONObject resultObject = jo.getJSONObject("result");
                    return new Results(resultObject.optDouble("score"), resultObject.optDouble("gpsDistance"));
                }
            } catch (UnsupportedEncodingException e) {
                throw new GeneralLibraryException("Invalid input data");
            } catch (JSONException e) {
                throw new GeneralLibraryException(101, "Server error, unknown response");
            }
        } else {
            throw new GeneralLibraryException(NornedexError.CLIENT_ERROR_INSUFFICIENT_WIFI, "Insufficient WiFi networks visible");
        }
    }

    /**
     * Returns a list of possibly nearby locations recommended by the server.
     *
     * @return the recommended locations, or an empty list if no WiFi data is given
     * @throws GeneralLibraryException
     */
    public ArrayList<NornedexLocation> getRecommendation(ArrayList<ArrayList<String[]>> bssids, String applicationId,
                                                         Location GPSPosition, String deviceId, String[] listIds) throws APIKeyException, GeneralLibraryException {
        this.listIds = listIds;
        String result = "";
        // This runs before the null check. For a null list, getBssidJSON returns "" instead of
        // throwing, so the else branch can still return an empty list.
        String bssidData = getBssidJSON(bssids);
        try {
            if (bssids != null && bssids.size() >= 1) {
                String data = URLEncoder.encode("bssid", "UTF-8") + "=" + URLEncoder.encode(bssidData, "UTF-8");
                data += "&" + URLEncoder.encode("apikey", "UTF-8") + "="
                        + URLEncoder.encode(applicationId, "UTF-8");
                data += "&" + URLEncoder.encode("gps", "UTF-8") + "="
                        + URLEncoder.encode("[" + GPSPosition.getLatitude() + ","
                        + GPSPosition.getLongitude() + "]", "UTF-8");
                data += "&" + URLEncoder.encode("gps_ac", "UTF-8") + "="
                        + URLEncoder.encode(String.valueOf(GPSPosition.getAccuracy()), "UTF-8");
                data += "&" + URLEncoder.encode("device", "UTF-8") + "="
                        + URLEncoder.encode(deviceType, "UTF-8");
                data += "&" + URLEncoder.encode("type", "UTF-8") + "="
                        + URLEncoder.encode(Arrays.toString(this.listIds), "UTF-8");

                // return everything in one object!
                data += "&v=" + 2 + "&returnType=object";

                result = httpSendData(data, SERVER, "recommend", 0);
                JSONObject jo = resultToJSON(result);
                // create WB location objects
                return parseRecommendations(jo);
            } else {
                return new ArrayList<NornedexLocation>();
            }
        } catch (UnsupportedEncodingException e) {
            throw new GeneralLibraryException("Invalid input data");
        } catch (JSONException e) {
            throw new GeneralLibraryException("Server error, unknown response");
        }
    }

    /**
     * Returns the parsed reply only when it has no "error" key. Text that is not JSON, including
     * the empty string, throws JSONException, and so does an error object missing "errorCode".
     */
    public JSONObject resultToJSON(String result) throws JSONException, APIKeyException, GeneralLibraryException {
        JSONObject jo = new JSONObject(result);
        if (jo.has("error")) {
            // Only the API-key error code gets its own exception type. Any other code is passed
            // through with the server's message.
            if (jo.getInt("errorCode") == APIKeyException.errorCode) {
                throw new APIKeyException(jo.getString("error"));
            } else if (jo.has("error")) {
                throw new GeneralLibraryException(jo.getInt("errorCode"), jo.optString("error"));
            } else {
                throw new GeneralLibraryException();
            }
        }
        return jo;
    }

    /**
     * Sends WiFi data for a location to the server's checkin command.
     * Any failure is ignored.
     */
    public void sendData(ArrayList<ArrayList<String[]>> bssids, String applicationId, String locationId, String locationName,
                                String GPSPosition, String GPSAccuracy, String deviceId, int requestType, String[] listIds) {
        // Unlike verify, this sends ref and shouldVerify as the literal text "false" rather than 0
        // or 1. It takes the GPS position and accuracy as text already formatted by the caller.
        this.listIds = listIds;
        this.requestType = requestType;
        String result = "";
        String bssidData = getBssidJSON(bssids);

        try {
            String data = URLEncoder.encode("bssids", "UTF-8") + "="
                    + URLEncoder.encode(bssidData, "UTF-8");
            data += "&" + URLEncoder.encode("location", "UTF-8") + "="
                    + URLEncoder.encode(locationId, "UTF-8");
            data += "&" + URLEncoder.encode("locationName", "UTF-8") + "="
                    + URLEncoder.encode(locationName, "UTF-8");
            data += "&" + URLEncoder.encode("apikey", "UTF-8") + "="
                    + URLEncoder.encode(applicationId, "UTF-8");
            data += "&" + URLEncoder.encode("gps", "UTF-8") + "="
                    + URLEncoder.encode(GPSPosition, "UTF-8");
            data += "&" + URLEncoder.encode("gps_ac", "UTF-8") + "="
                    + URLEncoder.encode(String.valueOf(GPSAccuracy), "UTF-8");
            data += "&" + URLEncoder.encode("device", "UTF-8") + "="
                    + URLEncoder.encode(deviceType, "UTF-8");
            data += "&" + URLEncoder.encode("ref", "UTF-8") + "="
                    + URLEncoder.encode(String.valueOf(false), "UTF-8");
            data += "&" + URLEncoder.encode("uid", "UTF-8") + "="
                    + URLEncoder.encode(deviceId, "UTF-8");
            data += "&" + URLEncoder.encode("shouldVerify", "UTF-8") + "="
                    + URLEncoder.encode(String.valueOf(false), "UTF-8");
            data += "&" + URLEncoder.encode("type", "UTF-8") + "="
                    + URLEncoder.encode(Arrays.toString(this.listIds), "UTF-8");

            // The reply is not examined. Encoding errors, network failures and server errors all
            // end silently.
            result = httpSendData(data, SERVER, "checkin", 0);

        } catch (Exception e) {
        }
    }

    /**
     * Sends the same checkin body as sendData, but the list ids go under the key "listId" instead
     * of "type". Any failure is ignored in the same way.
     */
    public void sendSecondaryData(ArrayList<ArrayList<String[]>> bssids, String applicationId, String locationId, String locationName,
                                         String GPSPosition, String GPSAccuracy, String deviceId, int requestType, String[] listIds) {
        this.listIds = listIds;
        this.requestType = requestType;
        String result = "";
        String bssidData = getBssidJSON(bssids);

        try {
            String data = URLEncoder.encode("bssids", "UTF-8") + "="
                    + URLEncoder.encode(bssidData, "UTF-8");
            data += "&" + URLEncoder.encode("apikey", "UTF-8") + "="
                    + URLEncoder.encode(applicationId, "UTF-8");
            data += "&" + URLEncoder.encode("location", "UTF-8") + "="
                    + URLEncoder.encode(locationId, "UTF-8");
            data += "&" + URLEncoder.encode("locationName", "UTF-8") + "="
                    + URLEncoder.encode(locationName, "UTF-8");

            data += "&" + URLEncoder.encode("gps", "UTF-8") + "="
                    + URLEncoder.encode(GPSPosition, "UTF-8");
            data += "&" + URLEncoder.encode("gps_ac", "UTF-8") + "="
                    + URLEncoder.encode(String.valueOf(GPSAccuracy), "UTF-8");
            data += "&" + URLEncoder.encode("ref", "UTF-8") + "="
                    + URLEncoder.encode(String.valueOf(false), "UTF-8");
            data += "&" + URLEncoder.encode("uid", "UTF-8") + "="
                    + URLEncoder.encode(deviceId, "UTF-8");
            data += "&" + URLEncoder.encode("device", "UTF-8") + "="
                    + URLEncoder.encode(deviceType, "UTF-8");
            data += "&" + URLEncoder.encode("shouldVerify", "UTF-8") + "="
                    + URLEncoder.encode(String.valueOf(false), "UTF-8");
            data += "&" + URLEncoder.encode("listId", "UTF-8") + "="
                    + URLEncoder.encode(Arrays.toString(listIds), "UTF-8");

            result = httpSendData(data, SERVER, "checkin", 0);

        } catch (Exception e) {
        }
    }

    /**
     * Parses a reply of the form {"result":[[[id, name, score, type], ...], ...]} and reads only
     * the first inner array. It returns an empty list when the reply is an error, when it is
     * malformed, or when the JSON does not match that shape.
     */
    private List<Recommendation> analyzeRecommendations(String result) {
        // The type carries over between rows. If row 1 has type "A" and row 2 has a missing or
        // null fourth element, row 2 also gets "A". The first row defaults to "FSQ".
        String type = "FSQ";
        if (stringContainsError(result) == false) {
            JSONObject response;
            try {
                response = new JSONObject(result);
                JSONArray resultsData = response.getJSONArray("result");
                // Only the first element of "result" is used. Any later groups are ignored.
                JSONArray locations = resultsData.getJSONArray(0);
                ArrayList<Recommendation> returnLocations = new ArrayList<Recommendation>();

                // skip locations whose id was already added
                ArrayList<String> checkUniqueness = new ArrayList<String>();

                for (int i = 0; i < locations.length(); i++) {
                    JSONArray temp = locations.getJSONArray(i);
                    // isNull is also true when the row has fewer than four elements, so short rows
                    // keep the previous type.
                    if (!temp.isNull(3)) {
                        type = temp.getString(3);
                    }
                    Recommendation data = new Recommendation(String.valueOf(temp.get(0)), String.valueOf(temp.get(1)), temp.getDouble(2), type);
                    // The first row with a given id wins. For rows with ids 7, 9, 7, only the
                    // first 7 and the 9 are returned.
                    if (!checkUniqueness.contains(String.valueOf(temp.get(0)))) {
                        returnLocations.add(data);
                        checkUniqueness.add(String.valueOf(temp.get(0)));
                    }
                }
                return returnLocations;
            } catch (JSONException e) {
                e.printStackTrace();
                return new ArrayList<Recommendation>();

            }
        } else {
            return new ArrayList<Recommendation>();
        }
    }

    /**
     * Expects {"result":[{id, name, listId, gpsCoordinates:[lat,lng], gpsCoordinatesAcc, score,
     * extra}, ...]}. Missing strings become "" and missing numbers, coordinates included, NaN.
     * Returns null, not an empty list, when "result" is not an array.
     */
    private static ArrayList<NornedexLocation> parseRecommendations(JSONObject jo) throws JSONException {
        JSONArray jsonRecommendationsArray = jo.optJSONArray("result");
        if (jsonRecommendationsArray != null) {
            int jsonLength = jsonRecommendationsArray.length();
            ArrayList<NornedexLocation> alr = new ArrayList<NornedexLocation>();
            JSONObject j;
            JSONArray gpsCord;
            for (int i = 0; i < jsonLength; i++) {
                // An entry that is not a JSON object throws JSONException, and getRecommendation
                // reports it as an unknown server response.
                j = jsonRecommendationsArray.getJSONObject(i);
                gpsCord = j.optJSONArray("gpsCoordinates");
                if (gpsCord == null) {
                    gpsCord = new JSONArray();
                }
                alr.add(new NornedexLocation(j.optString("id"), j.optString("name"), j
                        .optString("listId"), gpsCord.optDouble(0), gpsCord.optDouble(1),
                        j.optDouble("gpsCoordinatesAcc"), j.optDouble("score"), j
                        .optJSONObject("extra")
                ));
            }
            return alr;
        }
        return null;
    }

    /**
     * POSTs the form body to serviceURL + command and returns the response body as one string. It
     * never throws. After its last failed try it returns {"error":"Failed to send data!"}, which
     * has no errorCode.
     */
    private String httpSendData(String data, String serviceURL, String command, int attemptNr) {
        String result = "";
        int max_attempts = 5;
        int attempt = attemptNr;
        // Cleared on every call, including each retry.
        this.errorOccured = false;
        try {
            // getLocationsList passes an empty command, so the list URL is used exactly as given.
            URL url = new URL(serviceURL + command);
            HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
            conn.setSSLSocketFactory(sslSocketFactory);
            // Enabling output makes the connection send the body as a POST request.
            conn.setDoOutput(true);
            conn.setConnectTimeout(10000);
            OutputStreamWriter wr = new OutputStreamWriter(conn.getOutputStream());
            wr.write(data);
            wr.flush();
            BufferedReader rd;
            try {
                // Lines are joined without separators. An HTTP error status makes getInputStream
                // throw, which leads into the retry branch like a network failure.
                rd = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                while ((line = rd.readLine()) != null) {
                    result += line;
                }
            } finally {
                // The connection is released here even when reading fails, before the exception
                // reaches the retry branch.
                conn.disconnect();
            }
            wr.close();
            return result;
        } catch (Exception e) {
            // Both branches recurse in the same way, so the limit in effect is max_attempts * 2.
            // Starting from 0, the tries run as attempts 0 through 9, ten in all. The failure of
            // attempt 9 raises the count to 10 and returns the error text.
            if (++attempt < max_attempts) {
                return httpSendData(data, serviceURL, command, attempt);
            } else if (attempt < max_attempts * 2) { //increase attempts
                return httpSendData(data, serviceURL, command, attempt);
            } else {
                return createErrorMessage("Failed to send data!");
            }
        }
    }

    /**
     * Builds {"error": message} with no errorCode. Callers that call getInt on errorCode therefore
     * hit a JSONException for this object.
     */
    private String createErrorMessage(String message) {
        JSONObject error = new JSONObject();
        try {
            error.put("error", message);
        } catch (JSONException e1) {
            e1.printStackTrace();
        }
        return error.toString();
    }

    /**
     * Builds a JSON array of scans, each an array of [string, number, string] triples taken from
     * elements 0, 1 and 2 of each String[]. Elements 0 and 2 are quoted as JSON strings, and
     * element 1 is inserted unquoted, so it must be a numeric literal. Example: two scans holding
     * {"a","-50","x"} and {"b","-70","y"} give [[["a",-50,"x"]],[["b",-70,"y"]]]. An empty list
     * gives "[]", and a null list gives "". An exception part way through returns the text built so
     * far, without the outer brackets.
     */
    private String getBssidJSON(ArrayList<ArrayList<String[]>> bssidArray) {
        String output = "";
        try {
            for (int i = 0; i < bssidArray.size(); i++) {
                output += "[";
                for (int j = 0; j < bssidArray.get(i).size(); j++) {
                    // Every triple except the last in a scan is followed by a comma, so a scan of
                    // two triples gives [[..],[..]].
                    if (j < bssidArray.get(i).size() - 1) {
                        output += "[" + JSONObject.quote(bssidArray.get(i).get(j)[0]) + "," + bssidArray.get(i).get(j)[1] + "," + JSONObject.quote(bssidArray.get(i).get(j)[2]) + "],";
                    } else {
                        output += "[" + JSONObject.quote(bssidArray.get(i).get(j)[0]) + "," + bssidArray.get(i).get(j)[1] + "," + JSONObject.quote(bssidArray.get(i).get(j)[2]) + "]";
                    }
                }
                if (i < bssidArray.size() - 1) {
                    output += "],";
                } else {
                    output += "]";
                }
            }
            // The outer brackets are added only after every scan has been serialised, which is why
            // an exception part way through returns text without them.
            output = "[" + output + "]";
        } catch (Exception e) {
            return output;
        }
        try {
            new JSONArray(output);
        } catch (JSONException e) {
        }

        return output;
    }

    /**
     * Fetches the whole list with no "search" filter.
     */
    public ArrayList<NornedexLocation> getLocationsList(String apiKey, Location currentLocation, String listId) throws APIKeyException {
        return getLocationsList(apiKey, currentLocation, listId, null);
    }

    /**
     * Requests the locations in one list, optionally narrowed by filterName, from the list
     * endpoint. It returns an empty list when the reply is empty, is not JSON or cannot be parsed.
     * Only an API-key error code is thrown.
     */
    public ArrayList<NornedexLocation> getLocationsList(String apiKey, Location currentLocation, String listId, String filterName) throws APIKeyException {
        ArrayList<NornedexLocation> results = new ArrayList<NornedexLocation>();
        try {
            String data = URLEncoder.encode("listId", "UTF-8") + "=" + URLEncoder.encode(listId, "UTF-8");
            if(filterName != null){
                data += "&" + URLEncoder.encode("search", "UTF-8") +"="+ URLEncoder.encode(filterName, "UTF-8");
            }
            data += "&" + URLEncoder.encode("apikey", "UTF-8") + "=" + URLEncoder.encode(apiKey, "UTF-8");
            data += "&" + URLEncoder.encode("device", "UTF-8") + "=" + URLEncoder.encode(deviceType, "UTF-8");

            String results_ = httpSendData(data, LOCATION_LIST_SERVER, "", 0);
            // httpSendData never returns null, but an empty body is possible and is treated as no
            // locations.
            if (results_ != null && !results_.equals("")) {
                JSONObject jo;
                try {
                    jo = new JSONObject(results_);
                    JSONArray names;
                    // Other error replies are not thrown. Their "error" string value fails
                    // getJSONObject in the loop, so parsing stops and the list keeps only entries
                    // read before that key.
                    if (jo.has("error") && jo.getInt("errorCode") == APIKeyException.errorCode) {
                        throw new APIKeyException(jo.getString("error"));
                    } else {
                        // Every top-level key is taken as one location whose object must hold name
                        // and id. Missing lat or lon become NaN, and data is passed on when
                        // present. If one entry fails to parse, the loop stops and the entries
                        // added before it are kept. An empty object has no names and gives an
                        // empty list.
                        names = jo.names();
                        String name, id;
                        double latitude, longitude;
                        JSONObject extra = null, next;
                        for (int i = 0; names != null && i < names.length(); i++) {
                            next = jo.getJSONObject(names.getString(i));
                            name = next.getString(LOCATION_LIST_NAME);
                            id = next.getString(LOCATION_LIST_ID);
                            latitude = next.optDouble("lat");
                            longitude = next.optDouble("lon");
                            extra = null;
                            if(next.has(LOCATION_LIST_DATA)){
                                extra = next.getJSONObject(LOCATION_LIST_DATA);
                            }
                            // Accuracy is fixed at -1.0 because the list reply carries none.
                            // listId comes from the request, not from the entry.
                            results.add(new NornedexLocation(id, name, listId, latitude, longitude, -1.0, extra));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        // Overwritten on every call, including calls that found nothing.
        footprintLocation = results;
        return results;
    }

    /**
     * This method takes a JSON encoded string and fetches relevant information
     * for quality assessment. This could be in the form: {"score":94,
     * "gpsDistance": 385}
     *
     * @return the score and GPS distance, or -1 for both if the string is not valid JSON
     */
    private double[] checkAccuracyJSON(String result) {
        // A field that is missing keeps 0, so {"score":94} gives {94.0, 0.0}. Only a string that
        // is not JSON gives {-1, -1}.
        double accuracyScore = 0;
        double gpsDistance = 0;

        try {

            JSONObject json = new JSONObject(result);

            if (json.has("score")) {
                // getInt truncates fractional numbers, so a score of 94.7 becomes 94.0. A
                // non-numeric value throws JSONException and also gives {-1, -1}.
                accuracyScore = Double.valueOf(json.getInt("score"));
            }
            if (json.has("gpsDistance")) {
                gpsDistance = Double.valueOf(json.getInt("gpsDistance"));
            }

            return new double[]{accuracyScore, gpsDistance};
        } catch (JSONException e) {
            // Invalid JSON string!
            return new double[]{-1, -1};
        }
    }

    /**
     * Checks whether a string contains an error in JSON format, and stores the
     * error message.
     *
     * @param result in JSON format
     * @return True if there is an error, false otherwise
     */
    private boolean stringContainsError(String result) {
        // Besides returning the answer, it updates errorMessage and errorOccured. For a string
        // that is not JSON, it returns false and leaves both fields unchanged.
        JSONObject json;
        try {
            json = new JSONObject(result);
            if (json.has("error")) {
                this.errorMessage = getErrorMessage(result);
                this.errorOccured = true;
                return true;
            } else {
                this.errorMessage = "";
                this.errorOccured = false;
                return false;
            }
        } catch (JSONException e) {
            return false;
        }

    }

    /**
     * Returns the "error" text, or "" when the key is missing or the string is not JSON.
     */
    private String getErrorMessage(String result) {
        JSONObject json;
        try {
            json = new JSONObject(result);
            if (json.has("error")) {
                return json.getString("error");
            } else {
                return "";
            }
        } catch (JSONException e) {
            return "";
        }
    }

    /**
     * Returns -1 both when "errorCode" is missing and when the string is not JSON, so -1 cannot be
     * told apart from a server code of -1.
     */
    private int getErrorCode(String result) {
        JSONObject json;
        try {
            json = new JSONObject(result);
            if (json.has("errorCode")) {
                return json.getInt("errorCode");
            } else {
                return -1;
            }
        } catch (JSONException e) {
            return -1;
        }
    }


    /**
     * Picks the regional server whose reference point is nearest to the given coordinates, using a
     * flat approximation rather than great-circle distance.
     */
    private String getBestServer(double latitude, double longitude) {
        final double latEurope = 50.0641920;
        final double lngEurope = 12.7441410;
        final double latUS_EAST = 41.6072280;
        final double lngUS_EAST = -87.2314450;
        final double latUS_WEST = 37.6490340;
        final double lngUS_WEST = -122.1240230;


        // The east-west difference is scaled by the cosines of both latitudes, with 57.29578
        // degrees per radian. The factor 12434.4235108 / 180, about 69.08, turns the degree
        // distance into miles, and the next line converts miles to meters.
        double distanceEurope = 12434.423510800001 * Math.sqrt((latEurope - latitude) * (latEurope - latitude) + Math.cos(latEurope / 57.29578) * Math
                .cos(latitude / 57.29578) * (lngEurope - longitude) * (lngEurope - longitude)) / 180;
        distanceEurope *= 1609.344;//convert miles to meters

        double distanceUS_east = 12434.423510800001 * Math.sqrt((latUS_EAST - latitude) * (latUS_EAST - latitude) + Math.cos(latUS_EAST / 57.29578) * Math
                .cos(latitude / 57.29578) * (lngUS_EAST - longitude) * (lngUS_EAST - longitude)) / 180;
        distanceUS_east *= 1609.344;

        double distanceUS_west = 12434.423510800001 * Math.sqrt((latUS_WEST - latitude) * (latUS_WEST - latitude) + Math.cos(latUS_WEST / 57.29578) * Math
                .cos(latitude / 57.29578) * (lngUS_WEST - longitude) * (lngUS_WEST - longitude)) / 180;
        distanceUS_west *= 1609.344;

        // A US server is chosen only when both US points are strictly nearer than Europe. A tie
        // with Europe returns EU, and a tie between the two US points returns USE. For coordinates
        // at the US_WEST point, distanceUS_west is 0 and USW_SERVER is returned.
        if (distanceUS_west < distanceEurope && distanceUS_east < distanceEurope) {
            if (distanceUS_west < distanceUS_east) {
                return USW_SERVER;
            } else {
                return USE_SERVER;
            }
        }
        return EU_SERVER;
    }

    /**
     * Lazily builds a TLS SSLContext with no client keys and caches its factory in the static
     * field. If setup throws, nothing is cached, and null is returned until a later call succeeds.
     */
    public final SSLSocketFactory getSocketFactory() {
        if (sslSocketFactory == null) {
            try {
                SSLContext context = SSLContext.getInstance("TLS");

                // null trust managers: use the platform's default certificate validation
                context.init(new KeyManager[0], null, new SecureRandom());
                sslSocketFactory = context.getSocketFactory();
                return sslSocketFactory;
            } catch (KeyManagementException | NoSuchAlgorithmException e) {

            }

        }
        // Reached when the factory was already cached or when context setup failed.
        return sslSocketFactory;
    }

    // Used to ignore https certificate errors.
    public class NaiveTrustManager implements X509TrustManager {
        @Override
        public void checkClientTrusted(X509Certificate[] cert, String s) throws CertificateException {
        }

        @Override
        public void checkServerTrusted(X509Certificate[] cert, String s) throws CertificateException {
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            return null;
        }
    }
}
