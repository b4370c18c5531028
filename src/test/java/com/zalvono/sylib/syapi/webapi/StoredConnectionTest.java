/*
 * Plain JUnit checks of two stored-state classes. One is ConnectionData read from JSON that has
 * only loginInfo and apis, which upgrade() fills in exactly once. The other is
 * PersistentCookieStore, whose adds, lookups, removals and expiry are checked along with how often
 * its change listener fires.
 */
package com.zalvono.sylib.syapi.webapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.zalvono.sylib.syapi.webapi.data.ConnectData;
import com.zalvono.sylib.syapi.webapi.net.ConnectInfo;
import com.zalvono.sylib.syapi.webapi.net.ConnectionData;
import com.zalvono.sylib.syapi.webapi.net.LoginInfo;
import com.zalvono.sylib.syapi.webapi.net.PersistentCookieStore;

import org.junit.Test;

import java.net.HttpCookie;
import java.net.URI;
import java.net.URL;

public class StoredConnectionTest {

    @Test
    public void anOldConnectionGainsItsConnectInfoFromTheLoginOnce() throws Exception {
        // This JSON has no connect info, so upgrade() can only take the input address and the
        // https scheme from the login info's fields.
        String old = "{\"loginInfo\":{\"address\":\"nas.local\",\"account\":\"alice\",\"url\":\"https://nas.local:5001\"},"
                + "\"apis\":{\"SYNO.API.Auth\":{\"minVersion\":1,\"maxVersion\":6,\"path\":\"auth.cgi\"}}}";
        ConnectionData data = new Gson().fromJson(old, ConnectionData.class);

        // The first upgrade builds the ConnectInfo and returns true; the second finds nothing left
        // to do and returns false.
        assertTrue(data.upgrade());
        ConnectInfo connectInfo = data.getConnectInfo();
        assertEquals("nas.local", connectInfo.getInputAddress());
        assertTrue(connectInfo.useHTTPS());
        assertEquals("https://nas.local:5001", connectInfo.convertToConnectData().getUrl().toString());
        assertTrue(data.getAPIs().get("SYNO.API.Auth").supportVersion(6));
        assertFalse(data.upgrade());

        LoginInfo loginInfo = new LoginInfo();
        loginInfo.setConnection(new ConnectData("nas.local", true, new URL("https://nas.local:5001")));
        assertEquals("https://nas.local:5001", loginInfo.convertToConnectInfo().getURL().toString());
        assertTrue(loginInfo.isUseHTTPS());
    }

    @Test
    public void cookiesAreKeptByDomainReplacedByNameAndReported() throws Exception {
        // A one-element array lets the anonymous listener count changes.
        final int[] changes = {0};
        PersistentCookieStore store = new PersistentCookieStore();
        store.setOnCoockieChangedListener(new PersistentCookieStore.OnCoockieChangedListener() {
            @Override
            public void onCookieChanged() {
                changes[0]++;
            }
        });
        URI request = new URI("http://127.0.0.1:5000/webapi/auth.cgi");
        HttpCookie first = new HttpCookie("id", "one");
        first.setDomain("127.0.0.1");
        first.setPath("/");
        store.add(request, first);
        HttpCookie second = new HttpCookie("id", "two");
        second.setDomain("127.0.0.1");
        second.setPath("/");
        // This cookie has the same name, domain and path as the first, so it replaces it instead
        // of adding a second cookie.
        store.add(request, second);

        // A lookup by host finds the cookie although the port and path differ from the request.
        assertEquals(1, store.get(new URI("http://127.0.0.1/webapi/entry.cgi")).size());
        assertEquals("two", store.get(new URI("http://127.0.0.1/x")).get(0).getValue());
        // The same host over https gets nothing back.
        assertEquals(0, store.get(new URI("https://127.0.0.1/x")).size());
        // Removing by the original request URI fails and fires no change, so the count of 2 comes
        // from the two adds.
        assertFalse(store.remove(request, second));
        assertEquals(2, changes[0]);
        // Removing by scheme, host and root path succeeds and fires the third change.
        assertTrue(store.remove(new URI("http", "127.0.0.1", "/", null), second));
        assertEquals(3, changes[0]);

        HttpCookie expired = new HttpCookie("id", "old");
        expired.setDomain("127.0.0.1");
        expired.setPath("/");
        // Max age 0 marks the cookie as already expired, so after the add the lookup returns
        // nothing.
        expired.setMaxAge(0);
        store.add(request, expired);
        assertEquals(0, store.get(new URI("http://127.0.0.1/x")).size());
    }
}
