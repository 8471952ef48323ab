/*
 * Fetches one ad's markup, pulls tracking fields out of it, and rewrites its asset lists so they
 * point at locally cached creatives chosen for the screen shape. Each constructor can run
 * preloadAd synchronously, which gets the markup through WebViewHelper, extracts ids by regex,
 * builds the id string, then calls cacheAssets for the videos list and then the assets list.
 * cacheAssets relies on gcd and getBestFitAd to pick creatives and on GalvemexCache.getAsset to
 * store them. The ready and valid flags record the outcome, and isValid also lapses five minutes
 * after construction.
 */
package com.galvemex.mobile;

import com.galvemex.utils.WebViewHelper;

import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GalvemexAd {

    private AdType type;

    private AdPosition position;

    private AdResult result;

    private String url;

    private String expandURL;

    private String id;

    private String content;

    private boolean ready = false;

    private boolean valid = true;

    private boolean expand = false;

    private Date expiration;

    /**
     * Preloading runs inside the constructor, so building an ad blocks on the markup fetch and the
     * creative downloads.
     */
    public GalvemexAd(AdType type) {
        this.type = type;
        // do not download ad for offerwall
        expiration = new Date(5 * 60 * 1000 + System.currentTimeMillis());
        if (this.type != AdType.Offerwall) {
            preloadAd(null);

        }
    }

    /**
     * Preloads even for Offerwall, and passes the given asset id to the URL builder instead of
     * null.
     */
    public GalvemexAd(AdType type, String adId) {
        this.type = type;
        // 5 * 60 * 1000 ms is five minutes: an ad built at time T passes isValid only until T +
        // 300000 ms.
        expiration = new Date(5 * 60 * 1000 + System.currentTimeMillis());
        preloadAd(adId);
    }

    /**
     * With preloadAd false, no fetch happens and the ad stays not ready but valid until it
     * expires.
     */
    public GalvemexAd(AdType type, boolean preloadAd) {
        this.type = type;
        // do not download ad for offerwall
        expiration = new Date(5 * 60 * 1000 + System.currentTimeMillis());
        if (this.type != AdType.Offerwall && preloadAd) {
            preloadAd(null);
        }
    }


    private void preloadAd(String adAssetId) {
        url = WebViewHelper.getAdUrl(type, adAssetId);

        // download ad
        content = WebViewHelper.getMRAIDContent(url);

        // Missing or empty markup is flagged here, but the method carries on; the regex step below
        // then fails on it, lands in the catch and returns.
        if (content == null || content.isEmpty()) {
            valid = false;
            ready = true;
        }

        // extract ad information
        String adId;
        String cat;
        String uhook;
        String criterias;
        try {
            // Each field is the text after its marker up to the next slash, e.g.
            // ".../click/123/..." gives adId 123 and "cat=7/" gives cat 7; only the first match
            // counts.
            Pattern p = Pattern.compile("(click|tracking_pixel_pre)\\/(.*?)\\/");
            Matcher m = p.matcher(content);

            m.find();
            adId = m.group(2);
            GalvemexLog.d("adId: " + adId);

            p = Pattern.compile("cat=(.*?)\\/");
            m = p.matcher(content);
            m.find();
            cat = m.group(1);
            GalvemexLog.d("Category: " + cat);

            p = Pattern.compile("uhook=(.*?)\\/");
            m = p.matcher(content);
            m.find();
            uhook = m.group(1);
            GalvemexLog.d("UHook: " + uhook);

            p = Pattern.compile("criterias=(.*?)\\/");
            m = p.matcher(content);
            m.find();
            criterias = m.group(1);
            GalvemexLog.d("Criterias: " + criterias);

        } catch (Exception e) {
            GalvemexLog.d(e.getMessage());
            valid = false;
            ready = true;
            return;
        }

        // generate uid
        try {
            id = "installKey=" + GalvemexConstants.INSTALL_KEY +
                    "&advertisingId=" + GalvemexConstants.ADVERTISING_ID +
                    "&adSystem=" + "ADVANTAGE" +
                    "&uhook=" + uhook +
                    "&criterias=" + criterias +
                    "&categoryId=" + cat +
                    "&adAssetId=" + adId
            ;

            GalvemexLog.d("Ad UID: " + id);

        } catch (Exception e) {
            e.printStackTrace();
        }

        // convert images/videos
        cacheAssets("videos");
        cacheAssets("assets");

        // ready turns true only after both caching passes, so a caller polling isReady sees the
        // final rewritten content.
        ready = true;

    }

    /**
     * Finds the JSON array assigned to the label, tags each entry with its reduced aspect, picks
     * one entry per orientation, caches their creatives, and splices the two picks back in place
     * of the original array text.
     */
    private void cacheAssets(String label) {
        // replace image paths in the markup with local path

        // extract the assets data into json
        String json;
        // Captures a single-quoted bracketed array that follows the label and an equals sign, e.g.
        // videos = '[{...}]'; in the markup.
        String asset = label + ".*?=.*?'(\\[.*?\\])';";
        // Banners override the height with 50, so a 320-wide screen reduces to 50:320, which is
        // 5:32.
        int height = Integer.valueOf(GalvemexConstants.DEVICE_HEIGHT);
        int width = Integer.valueOf(GalvemexConstants.DEVICE_WIDTH);

        //if banner then compute for 50
        if (type == AdType.Banner)
            height = 50;

        try {
            Pattern p = Pattern.compile(asset);
            Matcher m = p.matcher(content);
            m.find();
            json = m.group(1);
        } catch (Exception e) {
            // No matching array leaves nothing to rewrite, and the ad stays valid.
            return;
        }

        // compute aspect ratio of device
        int dgcd = gcd(height, width);

        // compute asset aspect ratio
        try {
            // Backslashes are stripped so that escaped quotes parse as JSON; the final splice
            // escapes the quotes again.
            JSONArray a = new JSONArray(json.replaceAll("\\\\", ""));
            for (int i = 0; i < a.length(); i++) {
                int r = gcd(a.getJSONObject(i).getInt("height"), a.getJSONObject(i).getInt("width"));
                // The aspect is the reduced width:height and the ratio is their quotient: a
                // 1280x720 creative has gcd 80, giving "16:9" and 1.777...
                a.getJSONObject(i).put("aspect", (a.getJSONObject(i).getInt("width") / r) + ":" + (a.getJSONObject(i).getInt("height") / r));
                a.getJSONObject(i).put("ratio", (double) (a.getJSONObject(i).getInt("width") / r) / (a.getJSONObject(i).getInt("height") / r));
            }

            // determine best fit image for device
            JSONObject landscape = getBestFitAd(a, width / dgcd, height / dgcd);
            // The device ratio is passed once each way round: a 1080x1920 screen (gcd 120, so
            // 9:16) makes the landscape pick target 16:9 and the portrait pick 9:16.
            JSONObject portrait = getBestFitAd(a, height / dgcd, width / dgcd);
            String ext;
            JSONArray temp = new JSONArray();

            // download landscape image
            Pattern p = Pattern.compile("\\.([^.]+)$");
            // A creative URL with no extension makes group() throw, and that marks the whole ad
            // invalid.
            Matcher m = p.matcher(landscape.getString("creative"));
            m.find();
            ext = m.group(1);

            // getAsset gives a local file path and downloads on first use; on null the entry keeps
            // only its remote creative URL.
            String data = GalvemexCache.getAsset(landscape.getString("creative"));
            if (data != null)
                landscape.put("cache", data);
            temp.put(landscape);

            // download portrait image
            p = Pattern.compile("\\.([^.]+)$");
            m = p.matcher(portrait.getString("creative"));
            m.find();
            ext = m.group(1);
            data = GalvemexCache.getAsset(portrait.getString("creative"));
            if (data != null)
                portrait.put("cache", data);
            temp.put(portrait);

            // The array text is replaced by just the two picks, landscape first, with double
            // quotes escaped again; if both picks are the same entry, it appears twice.
            content = content.replace(json, temp.toString().replace("\"", "\\\""));

        } catch (Exception e) {
            // Any parse or lookup failure leaves content unchanged for this label but marks the ad
            // invalid, so the cache prunes it.
            valid = false;
            GalvemexLog.e(e.getMessage());
        }
    }

    /**
     * Walks every entry starting from the first: an aspect equal to width:height wins outright,
     * otherwise an entry replaces the current best only if its ratio is strictly closer to
     * width/height, so ties keep the earlier entry.
     */
    private JSONObject getBestFitAd(JSONArray a, int height, int width) {
        JSONObject best = null;
        try {
            // An empty array throws here, so the ad is marked invalid and null is returned.
            best = a.getJSONObject(0);
            for (int i = 0; i < a.length(); i++) {
                if (a.getJSONObject(i).getString("aspect").equals(width + ":" + height)) {
                    best = a.getJSONObject(i);
                } else {
                    // calculate closest ratio
                    float n = (float) width / height;
                    // Ratios are read back as strings and parsed as floats for the comparison.
                    float c1 = Math.abs(n - Float.valueOf(a.getJSONObject(i).getString("ratio")));
                    float c2 = Math.abs(n - Float.valueOf(best.getString("ratio")));
                    if (c1 < c2) best = a.getJSONObject(i);
                }
            }
        } catch (JSONException e) {
            valid = false;
            GalvemexLog.e(e.getMessage());
        }

        return best;
    }

    /**
     * Euclid's algorithm: gcd(1920, 1080) steps through the remainders 840, 240 and 120, then
     * returns 120. Both inputs zero returns 0, and a later division by it throws inside the
     * caller's try, which invalidates the ad.
     */
    private int gcd(int a, int b) {
        return b == 0 ? a : gcd(b, a % b);
    }

    public AdType getType() {
        return type;
    }

    public AdResult getResult() {
        return result;
    }

    public AdPosition getPosition() {
        return position;
    }

    /**
     * Once setExpand has run, the expand URL replaces the ad URL; no method here resets the flag.
     */
    public String getUrl() {
        return expand ? expandURL : url;
    }

    public String getId() {
        return id;
    }

    public String getContent() {
        return content;
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Both the flag and the five-minute expiry must hold, so an ad cached as valid drops out of
     * GalvemexCache once it ages.
     */
    public boolean isValid() {
        return valid && expiration.after(new Date());
    }

    public boolean isExpand() {
        return expand;
    }

    public void setPosition(AdPosition position) {
        this.position = position;
    }

    public void setResult(AdResult result) {
        this.result = result;
    }

    public void setExpand(String u) {
        this.expandURL = u;
        this.expand = true;
    }

}
