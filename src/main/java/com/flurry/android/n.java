/*
 * Builds ad views and offers for named hooks and handles clicks on them. Ads are drawn at random
 * from adStore's pool for the first hook name. Each ad that is shown or launched is wrapped in a y
 * record, kept in adObjects and indexed in adObjectsByTime by the record's a() value. A query
 * string built from the session fields, the ad and customParams is appended to a base URL. On a
 * click, useCatalog decides between starting the catalog intent and posting work to the handler.
 * The methods that add records or change customParams are synchronized on the instance.
 */
package com.flurry.android;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Handler;
import android.os.SystemClock;
import android.util.TypedValue;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

final class n implements View.OnClickListener {
    /**
     * Prefix that marks a URL as a market link; access$800 and c(String) both test against it.
     */
    static volatile String c = "market://";
    private static volatile String marketDetailsUrl = "market://details?id=";
    private static volatile String marketSearchUrl = "market://search?q=pname:";
    static String a = "FlurryAgent";
    static String b;

    static {
        new Random().nextInt();
        b = "";
    }

    private String apiKey;
    private long sessionId;
    private String catalogBaseUrl;
    private String clickBaseUrl;
    /**
     * Selects the click path taken in onClick; set through a(boolean).
     */
    private boolean useCatalog;
    private long iid;
    private long sessionStart;
    private String pid;
    private s adStore;
    private List adObjects = new ArrayList();
    private Context context;
    private Handler handler;
    /**
     * Key/value pairs added to every query string that a(y, Long) builds, until j() clears them.
     */
    private Map customParams = new HashMap();

    private transient Map adObjectsByTime = new HashMap();

    // Opens a market URL in the store app; any other scheme is only logged.
    static void access$800(n instance, Context context, String url) {
        if (url.startsWith(c)) {
            try {
                context.startActivity(new Intent(Intent.ACTION_VIEW).setData(Uri.parse(url)));
            } catch (Exception ex) {
                z.c(a, "Cannot launch Marketplace url " + url, ex);
            }
        } else {
            z.d(a, "Unexpected android market url scheme: " + url);
        }
    }

    /**
     * Copies the session settings out of adRequest and builds adStore from the same request.
     */
    public n(Context context, a adRequest) {
        this.context = context;
        this.catalogBaseUrl = adRequest.f;
        this.clickBaseUrl = adRequest.g;
        this.apiKey = adRequest.a;
        this.pid = adRequest.b;
        this.iid = adRequest.c;
        this.sessionId = adRequest.d;
        this.sessionStart = adRequest.e;
        this.handler = adRequest.h;
        context.getResources().getDisplayMetrics();
        adStore = new s(this.context, adRequest);
    }

    final void a() {
        if (!adStore.b()) {
            adStore.d();
        }
    }

    final void b() {
        adStore.e();
    }

    final void a(Map map) {
        adStore.a(map);
    }

    final void a(Map map, Map map1, Map map2, Map map3) {
        adStore.a(map, map1, map2, map3);
    }

    final long c() {
        return adStore.c();
    }

    final Set d() {
        return adStore.a();
    }

    final AdImage k() {
        return adStore.a((short) 1);
    }

    final AdImage a(long l) {
        return adStore.a(l);
    }

    final List e() {
        return adObjects;
    }

    /**
     * Looks up a record added by a(y). Returns null for an unknown key or after f(), which clears
     * only this index and leaves adObjects as it is.
     */
    final y b(long l) {
        return (y) adObjectsByTime.get(Long.valueOf(l));
    }

    final void f() {
        adObjectsByTime.clear();
    }

    synchronized final void a(Context context, String hook) {
        a(context, hook, null);
    }

    /**
     * Takes one random ad for the hook, records it, and opens the catalog activity with
     * catalogBaseUrl plus a query string stamped with the current wall-clock time. Any exception,
     * including one from startActivity, is only logged.
     */
    private synchronized void a(Context context, String hook, Long l) {
        try {
            List ads = a(Arrays.asList(new String[]{hook}), null);
            if (ads != null && !ads.isEmpty()) {
                long elapsed = SystemClock.elapsedRealtime() - sessionStart;
                y adObject = new y(hook, (byte) 2, elapsed);
                adObject.b = (o) ads.get(0);
                a(adObject);
                String url = catalogBaseUrl + a(adObject, Long.valueOf(System.currentTimeMillis()));
                b(context, adObject, url);
            }
        } catch (Exception ex) {
            z.d(a, "Failed to launch promotional canvas for hook: " + hook, ex);
        }
    }

    final void a(boolean flag) {
        useCatalog = flag;
    }

    final boolean g() {
        return useCatalog;
    }

    final String h() {
        return catalogBaseUrl;
    }

    synchronized final void a(Context context, y adObject, String url) {
        // Posting to the handler runs the work on its thread, and this method returns at once.
        handler.post(new ab(this, url, context, adObject));
    }

    // Fetches the content behind a non-market URL; on a non-200 response the URL itself is returned.
    static String c(String url) {
        try {
            if (url.startsWith(c)) {
                return url;
            }
            // Runs a blocking HTTP request on the calling thread, so on Android it must not be
            // called from the main thread.
            HttpGet httpget = new HttpGet(url);
            HttpResponse httpresponse = (new DefaultHttpClient()).execute(httpget);
            int responseCode = httpresponse.getStatusLine().getStatusCode();
            if (responseCode != HttpStatus.SC_OK) {
                z.c(a, "Cannot process with responseCode " + responseCode);
            } else {
                url = EntityUtils.toString(httpresponse.getEntity());
            }
        } catch (Exception ex) {
            z.c(a, "Failed on url: " + url, ex);
            // After an exception the method returns null, so callers get either a URL, fetched
            // content or null.
            url = null;
        }
        return url;
    }

    /**
     * Builds an Offer for one random ad of the hook, or returns null when there is none. The
     * record is not added to adObjects, the URL base comes from FlurryAgent.c(), and ats takes the
     * record's own a() value rather than wall-clock time.
     */
    synchronized final Offer a(String hook) {
        Offer offer = null;
        List adsList = a(Arrays.asList(new String[]{hook}), null);
        if (adsList != null && !adsList.isEmpty()) {
            o ad = (o)adsList.get(0);
            y adObject = new y(hook, (byte) 2, i());
            adObject.b = ad;
            String url = FlurryAgent.c() + a(adObject, Long.valueOf(adObject.a()));
            offer = new Offer(ad.d, url, ad.h);
        }
        return offer;
    }

    synchronized final List a(Context context, List viewIds, Long hookTime, int i, boolean flag) {
        List list = Collections.emptyList();
        // Returns an empty list when adStore.b() is false or viewIds is null. All ads come from the
        // first hook's pool, at most one per id. Ids whose hook is missing are logged and skipped,
        // so the result can be shorter than viewIds and its positions need not match.
        if (adStore.b() && viewIds != null) {
            List adsList = a(viewIds, hookTime);
            int j = Math.min(viewIds.size(), adsList.size());
            List ads = new ArrayList();
            for (int k = 0; k < j; k++) {
                String hookName = (String) viewIds.get(k);
                e hook = adStore.b(hookName);
                if (hook != null) {
                    // Entries coded 2 and 3, each stamped with i(), are logged on the record
                    // before the view is built and after its query string is set.
                    y adObject = new y((String) viewIds.get(k), (byte) 1, i());
                    a(adObject);
                    adObject.b = (o)adsList.get(k);
                    adObject.a(new i((byte) 2, i()));
                    r adView = new r(context, this, adObject, hook, i, flag);
                    // timeStamp is null here, so this query string ends with an empty ats value.
                    adView.a(a(adObject, null));
                    adObject.a(new i((byte) 3, i()));
                    ads.add(adView);
                } else {
                    z.d(a, "Cannot find hook: " + hookName);
                }
            }

            list = ads;
        }
        return list;
    }

    /**
     * Wrapper for a single hook. It returns the first ad view with this instance as its click
     * listener or, when no ad came back, a TextView at 20dp showing the static text b.
     */
    synchronized final View a(Context context, String hook, int i) {
        List list = a(context, Arrays.asList(new String[]{hook}), null, i, false);
        View adErrorView;
        if (!list.isEmpty()) {
            r adView = (r) list.get(0);
            adErrorView = adView;
            adView.setOnClickListener(this);
        } else {
            z.a(a, "No ads from server");
            TextView textView = new TextView(context);
            adErrorView = textView;
            textView.setText(b);
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20F);
        }
        return adErrorView;
    }

    /**
     * Once adObjects holds Short.MAX_VALUE (32767) records, later ones are neither listed nor
     * indexed, although callers still use them. A record with the same a() as an earlier one
     * replaces it in the index.
     */
    private void a(y adObject) {
        if (adObjects.size() < Short.MAX_VALUE) {
            adObjects.add(adObject);
            adObjectsByTime.put(adObject.a(), adObject);
        }
    }

    // Picks random ads for the first hook, leaving out the one whose id equals hookTime.
    private List a(List hookList, Long hookTime) {
        List ads = Collections.emptyList();
        if (adStore.b() && hookList != null && !hookList.isEmpty()) {
            o[] adsArray = adStore.a((String) hookList.get(0));
            if (adsArray != null && adsArray.length > 0) {
                List adsCopy = new ArrayList(Arrays.asList(adsArray));
                if (hookTime != null) {
                    Iterator iterator = adsCopy.iterator();
                    // Removes at most one ad, the first whose a equals hookTime, and then stops.
                    do {
                        if (!iterator.hasNext()) {
                            break;
                        }
                        if (((o)iterator.next()).a != hookTime.longValue()) {
                            continue;
                        }
                        iterator.remove();
                        break;
                    } while (true);
                }
                Collections.shuffle(adsCopy);
                // Returns as many ads as there are hook names, or fewer if the pool is smaller:
                // three names and a pool of two give both ads in random order. The result is a
                // view over adsCopy.
                ads = adsCopy.subList(0, Math.min(adsCopy.size(), hookList.size()));
            } else {
                ads = Collections.emptyList();
            }
        }
        return ads;
    }

    final long i() {
        // Milliseconds since sessionStart on the elapsed-realtime clock, so wall-clock changes do
        // not affect it.
        return SystemClock.elapsedRealtime() - sessionStart;
    }

    public final synchronized void onClick(View view) {
        // This listener is only set on r views by a(Context, String, int), so the cast holds. The
        // flag useCatalog chooses between the catalog intent with base catalogBaseUrl and the
        // handler post with base clickBaseUrl.
        r adView = (r)view;
        y adObject = adView.a();
        adObject.a(new i((byte) 4, i()));
        if (useCatalog) {
            b(view.getContext(), adObject, adView.b(catalogBaseUrl));
        } else {
            a(view.getContext(), adObject, adView.b(clickBaseUrl));
        }
    }

    synchronized final void a(String key, String value) {
        customParams.put(key, value);
    }

    synchronized final void j() {
        customParams.clear();
    }

    /**
     * Sends the URL as extra u and, when a record is given, its a() value as extra o. If no
     * activity handles this action, startActivity throws and the exception reaches the caller.
     */
    private static void b(Context context, y adObject, String url) {
        Intent intent = new Intent("com.flurry.android.ACTION_CATALOG");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("u", url);
        if (adObject != null) {
            intent.putExtra("o", adObject.a());
        }
        context.startActivity(intent);
    }

    // Builds the query string that identifies the ad, the session and the custom parameters.
    private String a(y adObject, Long timeStamp) {
        o ad = adObject.b;
        long l = adObject.a();
        StringBuilder sbBuffer = (new StringBuilder()).append("?apik=").append(apiKey).append("&cid=").append(ad.e)
                .append("&adid=").append(ad.a).append("&pid=").append(pid).append("&iid=").append(iid)
                .append("&sid=").append(sessionId).append("&its=").append(l).append("&hid=").append(h.b(adObject.a))
                .append("&ac=").append(a(ad.g));
        if (customParams != null && !customParams.isEmpty()) {
            String key;
            String val;
            // The for-update step runs after the body has computed key and val, so each custom
            // parameter is appended as &c_key=val with both parts passed through h.b.
            for (Iterator iterator = customParams.entrySet().iterator(); iterator.hasNext();
                 sbBuffer.append("&").append(key).append("=").append(val)) {
                java.util.Map.Entry entry = (java.util.Map.Entry) iterator.next();
                key = "c_" + h.b((String) entry.getKey());
                val = h.b((String) entry.getValue());
            }

        }
        // ats is appended in every case; with a null timeStamp the string ends in "&ats=".
        sbBuffer.append("&ats=");
        if (timeStamp != null) {
            sbBuffer.append(timeStamp);
        }
        return sbBuffer.toString();
    }

    // Encodes the bytes as uppercase hexadecimal.
    private static String a(byte bytes[]) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xf keeps negative bytes in range: -1 gives "FF" and 10 gives "0A".
            int j = (bytes[i] >> 4) & 0xf;
            if (j < 10) {
                sb.append((char) (j + '0'));
            } else {
                sb.append((char) ((j + 'A') - 10));
            }
            int k = bytes[i] & 0xf;
            if (k < 10) {
                sb.append((char) (k + '0'));
            } else {
                sb.append((char) ((k + 'A') - 10));
            }
        }

        return sb.toString();
    }

    public final String toString() {
        return adStore.toString();
    }
}
