/*
 * Keeps the cookies in a name-keyed map that mirrors the preferences file. The constructor loads
 * the file, getCookies merges each reply's Set-Cookie headers into both, setCookies writes the
 * live cookies into the next request, and deleteCookies empties both. The file name is fixed, so
 * every instance shares the stored cookies whatever its domain.
 */
package ua.cv.westward.dvoffline.helper.net;

import android.content.Context;
import android.content.SharedPreferences;

import java.net.HttpCookie;
import java.net.HttpURLConnection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Cookie store of one site. It keeps the cookies the site's replies set and sends them to the
 * hosts of the site's domain only. The cookies are kept in a private preferences file, so later
 * syncs are still logged in after a restart. All methods may be called from any thread.
 */
public class CookieManager {

    private static final String PREFERENCES = "cookies";

    private final SharedPreferences mPrefs;
    private final String mDomain;
    /**
     * Cookie name to its value and expiry time.
     */
    private final Map<String, Cookie> mCookies = new LinkedHashMap<String, Cookie>();

    /**
     * Only the name identifies a cookie; the path and domain attributes of a reply are not kept.
     */
    private static class Cookie {
        final String value;
        /**
         * Expiry time in ms, or 0 for a cookie that has none.
         */
        final long expires;

        Cookie(String value, long expires) {
            this.value = value;
            this.expires = expires;
        }

        boolean isExpired(long now) {
            // Example: a cookie with expires 5000 counts as expired at now 5000 and later, while
            // expires 0 never does.
            return expires != 0 && expires <= now;
        }
    }

    public CookieManager(Context context, String domain) {
        mPrefs = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
        mDomain = domain.toLowerCase(Locale.US);

        // Each entry is stored as "expires:value".
        for (Map.Entry<String, ?> entry : mPrefs.getAll().entrySet()) {
            String s = String.valueOf(entry.getValue());
            // The split is at the first colon, so a value may itself contain colons: "0:a:b" gives
            // expiry 0 and value "a:b".
            int i = s.indexOf(':');
            mCookies.put(entry.getKey(),
                    new Cookie(s.substring(i + 1), Long.parseLong(s.substring(0, i))));
        }
    }

    /**
     * Adds the stored cookies to a request to a host of the domain, as "Cookie: n1=v1; n2=v2".
     * Must be called before the connection is made.
     */
    public synchronized void setCookies(HttpURLConnection conn) {
        String host = conn.getURL().getHost().toLowerCase(Locale.US);
        if (!host.equals(mDomain) && !host.endsWith("." + mDomain)) {
            return;
        }

        long now = System.currentTimeMillis();
        StringBuilder sb = new StringBuilder();
        for (Map.Entry<String, Cookie> entry : mCookies.entrySet()) {
            // Expired cookies are skipped here but stay in the map and the file until a reply
            // deletes them or deleteCookies runs.
            if (!entry.getValue().isExpired(now)) {
                if (sb.length() > 0) {
                    sb.append("; ");
                }
                sb.append(entry.getKey()).append('=').append(entry.getValue().value);
            }
        }
        // With no live cookie, the request gets no Cookie header at all.
        if (sb.length() > 0) {
            conn.setRequestProperty("Cookie", sb.toString());
        }
    }

    /**
     * Stores the cookies that the reply sets. A cookie replaces the one of the same name; an
     * expired cookie deletes it.
     */
    public synchronized void getCookies(HttpURLConnection conn) {
        Map<String, List<String>> headers = conn.getHeaderFields();
        SharedPreferences.Editor ed = mPrefs.edit();
        long now = System.currentTimeMillis();

        for (Map.Entry<String, List<String>> header : headers.entrySet()) {
            // The status line sits under a null key, which equalsIgnoreCase rejects.
            if (!"Set-Cookie".equalsIgnoreCase(header.getKey())) {
                continue;
            }
            for (String value : header.getValue()) {
                List<HttpCookie> cookies;
                try {
                    cookies = HttpCookie.parse(value);
                } catch (IllegalArgumentException e) {
                    // A cookie that cannot be read is not kept.
                    continue;
                }
                for (HttpCookie cookie : cookies) {
                    String name = cookie.getName();
                    // Max-Age 0 or a past Expires deletes the cookie; HttpCookie turns Expires
                    // into a max-age in seconds.
                    if (cookie.getMaxAge() == 0 || cookie.hasExpired()) {
                        mCookies.remove(name);
                        ed.remove(name);
                    } else {
                        // A cookie with no expiry (max-age -1) is stored with 0, so it is kept and
                        // survives restarts. Example: Max-Age 3600 at now 1,000,000 gives
                        // 4,600,000.
                        long expires = cookie.getMaxAge() > 0 ? now + cookie.getMaxAge() * 1000 : 0;
                        mCookies.put(name, new Cookie(cookie.getValue(), expires));
                        ed.putString(name, expires + ":" + cookie.getValue());
                    }
                }
            }
        }
        // All changes from one reply are written by a single synchronous commit.
        ed.commit();
    }

    public synchronized void deleteCookies() {
        mCookies.clear();
        mPrefs.edit().clear().commit();
    }
}
