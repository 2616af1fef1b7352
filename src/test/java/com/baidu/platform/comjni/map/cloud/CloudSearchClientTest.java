/*
 * Runs CloudSearchClient's three searches against the stub HTTP server and records each listener
 * callback as "kind:error". Callbacks arrive through the main looper, so awaitResult idles
 * Robolectric's looper until the expected number of results has arrived. lastRequest reads the
 * stub's request log to check the query that was actually sent.
 */
package com.baidu.platform.comjni.map.cloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Looper;

import com.baidu.mapapi.cloud.CloudListener;
import com.baidu.mapapi.cloud.CloudRgcResult;
import com.baidu.mapapi.cloud.CloudSearchResult;
import com.baidu.mapapi.cloud.DetailSearchResult;
import com.baidu.mapapi.http.HttpClient;
import com.car.stubs.CloudSearchServer;
import com.car.stubs.HttpStub;
import com.car.stubs.StubServers;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The LBS cloud search client against the stand-in search service on lbs-cloud.example. */
@RunWith(RobolectricTestRunner.class)
public class CloudSearchClientTest {
    static final String BASE = "http://" + CloudSearchServer.HOST;

    /** "kind:error" of each callback, in order. */
    final List<String> results = new CopyOnWriteArrayList<>();
    final CloudSearchClient client = new CloudSearchClient();
    HttpStub http;

    @Before
    public void setUp() {
        http = StubServers.start().http();
        // The request log is cleared so that requests from earlier tests cannot satisfy
        // lastRequest or the isEmpty check.
        http.clearRequests();
        client.setListener(new CloudListener() {
            @Override
            public void onGetSearchResult(CloudSearchResult result, int error) {
                results.add("poi:" + error);
            }

            @Override
            public void onGetDetailSearchResult(DetailSearchResult result, int error) {
                results.add("detail:" + error);
            }

            @Override
            public void onGetCloudRgcResult(CloudRgcResult result, int error) {
                results.add("rgc:" + error);
            }
        });
    }

    @After
    public void tearDown() {
        // The token is static HttpClient state and is reset so it does not carry over into other
        // tests.
        HttpClient.setAuthTokenForTest(null);
    }

    /** Runs the main looper until n results have arrived, and returns the last. */
    String awaitResult(int n) throws InterruptedException {
        // Allows at most 500 rounds of 20 ms, about ten seconds, before the count assertion fails.
        for (int i = 0; i < 500 && results.size() < n; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertEquals(n, results.size());
        return results.get(n - 1);
    }

    /** The query the stand-in received for the last request to its host. */
    Uri lastRequest() {
        List<String> log = http.requests();
        String last = log.get(log.size() - 1);
        assertTrue(last, last.startsWith("GET " + CloudSearchServer.HOST + "/"));
        // A log entry reads "GET host/path?query". Dropping the four characters of "GET " and
        // adding a scheme lets Uri parse it.
        return Uri.parse("http://" + last.substring(4));
    }

    @Test
    public void sendsItsParametersSignedAndHandsOnTheAnswer() throws Exception {
        HttpClient.setAuthTokenForTest("tok/1");

        assertTrue(client.searchPoi(BASE + "/geosearch/v3/local?ak=KEY&geotable_id=7&q=coffee%20shop&region=131"));
        assertEquals("poi:" + CloudSearchServer.STATUS_OK, awaitResult(1));
        Uri poi = lastRequest();
        assertEquals("KEY", poi.getQueryParameter("ak"));
        assertEquals("7", poi.getQueryParameter("geotable_id"));
        // The decoded value is "coffee shop", so the %20 in the given URL was sent as one escape
        // and not encoded a second time.
        assertEquals("coffee shop", poi.getQueryParameter("q"));
        assertEquals("131", poi.getQueryParameter("region"));
        assertEquals("android", poi.getQueryParameter("os"));
        // The POI search carries no token even though one is set; only the reverse geocode below
        // adds it.
        assertEquals(null, poi.getQueryParameter("token"));
        // The sign must be exactly 32 lowercase hex characters.
        assertTrue(poi.getQueryParameter("sign").matches("[0-9a-f]{32}"));

        // the reverse geocode also carries the SDK's token, within what the sign covers
        assertTrue(client.searchRgc(BASE + "/cloudrgc/v1?ak=KEY&geotable_id=7&location=39.9,116.4"));
        assertEquals("rgc:" + CloudSearchServer.STATUS_OK, awaitResult(2));
        Uri rgc = lastRequest();
        assertEquals("39.9,116.4", rgc.getQueryParameter("location"));
        assertEquals("tok/1", rgc.getQueryParameter("token"));
    }

    @Test
    public void failuresReachTheListenerWithTheirCodes() throws Exception {
        // without the SDK's token nothing is sent
        assertFalse(client.searchDetail(BASE + "/geosearch/v3/detail/12?ak=KEY&geotable_id=7"));
        // The failure is reported at once with code -4, without idling the looper, and the stub
        // logged no request.
        assertEquals("detail:-4", results.get(0));
        assertTrue(http.requests().isEmpty());

        HttpClient.setAuthTokenForTest("tok");
        // the service's own refusal is passed on as its status
        client.searchDetail(BASE + "/geosearch/v3/detail/12?geotable_id=7");
        assertEquals("detail:" + CloudSearchServer.STATUS_NO_AK, awaitResult(2));
        // a reply that is not 2xx
        client.searchPoi(BASE + "/geosearch/v9/none?ak=KEY");
        // The non-2xx reply from an unknown path is reported as error 1.
        assertEquals("poi:1", awaitResult(3));
        // nothing listening
        client.searchPoi(BASE + ":9/geosearch/v3/local?ak=KEY");
        // Nothing listens on port 9, so the connection fails and error -3 is reported.
        assertEquals("poi:-3", awaitResult(4));
    }
}
