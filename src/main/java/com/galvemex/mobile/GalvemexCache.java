/*
 * Keeps up to three ready, valid preloaded ads for each of four ad types, plus a list of
 * downloaded creatives. The get methods prune invalid ads, hand out the oldest one and start a
 * background RefreshCache. That refresh prunes again, tops each list back up by building new ads,
 * and deletes files in the assets folder that no cached creative path names. GalvemexAd calls
 * getAsset while it loads, so asset entries are added during refills. Every list is a synchronized
 * wrapper, and the code holds the list's lock whenever it iterates.
 */
package com.galvemex.mobile;

import java.io.File;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class GalvemexCache {

    // banner ads
    private static List<GalvemexAd> banner = Collections.synchronizedList(new LinkedList<GalvemexAd>());

    // video ads
    private static List<GalvemexAd> video = Collections.synchronizedList(new LinkedList<GalvemexAd>());

    // reward video
    private static List<GalvemexAd> rewardedVideo = Collections.synchronizedList(new LinkedList<GalvemexAd>());

    // intertitial
    private static List<GalvemexAd> intertitial = Collections.synchronizedList(new LinkedList<GalvemexAd>());

    // assets cache
    private static List<GalvemexAsset> assets = Collections.synchronizedList(new LinkedList<GalvemexAsset>());


    public static void RefreshCache() {
        RefreshCache(false);
    }

    /**
     * Runs on a new thread because building an ad downloads markup and creatives. With refresh
     * true, the four ad lists are emptied first, while the asset list is kept.
     */
    public static void RefreshCache(final boolean refresh) {
        (new Thread(new Runnable() {
            @Override
            public void run() {

                if (refresh) {
                    banner.clear();
                    video.clear();
                    rewardedVideo.clear();
                    intertitial.clear();
                }

                validateAds();

                // A refill stops at the first ad that comes back not ready or invalid, so one
                // failed fetch ends that type's top-up for this run; the next refresh tries again.
                while (banner.size() < 3) {
                    GalvemexAd ad = new GalvemexAd(AdType.Banner);
                    if (ad.isReady() && ad.isValid()) {
                        banner.add(ad);
                    } else {
                        break;
                    }

                }

                while (intertitial.size() < 3) {
                    GalvemexAd ad = new GalvemexAd(AdType.Interstitial);
                    if (ad.isReady() && ad.isValid()) {
                        intertitial.add(ad);
                    } else {
                        break;
                    }
                }

                while (video.size() < 3) {
                    GalvemexAd ad = new GalvemexAd(AdType.Video);
                    if (ad.isReady() && ad.isValid()) {
                        video.add(ad);
                    } else {
                        break;
                    }
                }

                while (rewardedVideo.size() < 3) {
                    GalvemexAd ad = new GalvemexAd(AdType.RewardedVideo);
                    if (ad.isReady() && ad.isValid()) {
                        rewardedVideo.add(ad);
                    } else {
                        break;
                    }
                }

                // erase cache files not referenced anymore
                File f = new File(GalvemexConstants.ASSETS_PATH);
                File[] file = f.listFiles();
                // listFiles returns null when the folder is missing, and an empty folder leaves
                // nothing to clean.
                if (file == null || file.length <= 0) return;

                for (int i = 0; i < file.length; i++) {
                    boolean found = false;
                    synchronized (assets) {
                        for (GalvemexAsset a : assets) {
                            // A file is kept when any cached asset's path contains its name, e.g.
                            // a path ending in <hash>.png keeps that file. getAsset stores only
                            // entries that have a path, so data is not null here.
                            if (a.data.contains(file[i].getName())) {
                                found = true;
                                break;
                            }
                        }
                    }

                    // delete file if not found inside the cache
                    if (!found) {
                        file[i].delete();
                        GalvemexLog.d("Removed asset: " + file[i].getName());
                    }

                }

            }


        })).start();
    }

    public static GalvemexAd getBanner() {
        GalvemexAd ad;
        // Locking the list itself uses the same monitor as the synchronized wrapper, so no other
        // list call can come between the check and the removal.
        synchronized (banner) {
            if (!hasBanner()) {
                RefreshCache();
                ad = null;
            } else {
                // The head is the oldest ad because refills append at the end. Taking it starts a
                // refresh to replace it; an empty list also starts a refresh and returns null.
                ad = banner.get(0);
                banner.remove(0);
                RefreshCache();
            }
        }
        return ad;
    }

    public static boolean hasBanner() {
        // erase invalid ads
        synchronized (banner) {
            // Iterating a synchronized list requires holding its lock by hand. Invalid or expired
            // ads are dropped here, so each check also cleans the list.
            for (Iterator<GalvemexAd> iter = banner.iterator(); iter.hasNext(); ) {
                GalvemexAd a = iter.next();
                if (!a.isValid()) {
                    iter.remove();
                }
            }
        }
        return banner.size() > 0;
    }

    /**
     * Works like getBanner, on the interstitial list.
     */
    public static GalvemexAd getIntertitial() {
        GalvemexAd ad = null;
        synchronized (intertitial) {
            if (!hasIntertitial()) {
                RefreshCache();
                ad = null;
            } else {
                ad = intertitial.get(0);
                intertitial.remove(0);
                RefreshCache();
            }
        }
        return ad;
    }

    public static boolean hasIntertitial() {
        // erase invalid ads
        synchronized (intertitial) {
            for (Iterator<GalvemexAd> iter = intertitial.iterator(); iter.hasNext(); ) {
                GalvemexAd a = iter.next();
                if (!a.isValid()) iter.remove();
            }
        }

        return intertitial.size() > 0;
    }

    /**
     * Works like getBanner, on the video list.
     */
    public static GalvemexAd getVideo() {
        GalvemexAd ad = null;
        synchronized (video) {
            if (!hasVideo()) {
                RefreshCache();
                ad = null;
            } else {
                ad = video.get(0);
                video.remove(0);
                RefreshCache();
            }
        }
        return ad;
    }

    public static boolean hasVideo() {
        // erase invalid ads
        synchronized (video) {
            for (Iterator<GalvemexAd> iter = video.iterator(); iter.hasNext(); ) {
                GalvemexAd a = iter.next();
                if (!a.isValid()) iter.remove();
            }
        }
        return video.size() > 0;
    }

    /**
     * Works like getBanner, on the rewarded video list.
     */
    public static GalvemexAd getRewardedVideo() {
        GalvemexAd ad = null;
        synchronized (rewardedVideo) {
            if (!hasRewardedVideo()) {
                RefreshCache();
                ad = null;
            } else {
                ad = rewardedVideo.get(0);
                rewardedVideo.remove(0);
                RefreshCache();
            }
        }
        return ad;
    }

    public static boolean hasRewardedVideo() {
        // erase invalid ads
        synchronized (rewardedVideo) {
            for (Iterator<GalvemexAd> iter = rewardedVideo.iterator(); iter.hasNext(); ) {
                GalvemexAd a = iter.next();
                if (!a.isValid()) iter.remove();
            }
        }

        return rewardedVideo.size() > 0;
    }

    public static String getAsset(String name) {

        // loop in the cache list for a matching asset
        synchronized (assets) {
            for (GalvemexAsset a : assets) {
                if (name != null ? name.equals(a.name) : a.name == null) return a.data;
            }
        }

        // if not found then cache the file and add to the list
        GalvemexAsset a = new GalvemexAsset(name);
        if (a.data != null) assets.add(a);
        return a.data;
    }

    /**
     * Calls each has* method only to prune its list; the results are ignored.
     */
    private static void validateAds() {
        // validate ads if expired
        hasBanner();
        hasIntertitial();
        hasVideo();
        hasRewardedVideo();
    }
}
