package com.galvemex.mobile;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class GalvemexAsset {

    public String name;

    public String data = null;

    public GalvemexAsset(String url) {
        name = url;
        String hash = "";
        String ext = "";
        File f = null;
        try {
            Pattern p = Pattern.compile("\\.([^.]+)$");
            Matcher m = p.matcher(url);
            m.find();
            ext = m.group(1);

            // generate filename
            try {
                MessageDigest digest = MessageDigest.getInstance("MD5");
                byte[] messageDigest = digest.digest(url.getBytes());
                BigInteger number = new BigInteger(1, messageDigest);
                hash = number.toString(16);

                while (hash.length() < 32) hash = "0" + hash;

            } catch (NoSuchAlgorithmException e) {
                GalvemexLog.e(e.getMessage());
            }

            // return file path
            data = "file://" + GalvemexConstants.ASSETS_PATH + "/" + hash + "." + ext;

            // if file exist then return filepath
            f = new File(GalvemexConstants.ASSETS_PATH, hash + "." + ext);
            if (f.exists()) return;

            // download the file
            // Open a connection to that URL.
            URL assetUrl = new URL(url);

            //create a new file, to save the downloaded file
            File folder = new File(GalvemexConstants.ASSETS_PATH);
            if (!folder.exists()) {
                folder.mkdir();
            }

            URLConnection ucon = assetUrl.openConnection();

			/*
             * Define InputStreams to read from the URLConnection.
			 */
            ucon.setReadTimeout(5000);
            ucon.setConnectTimeout(30000);
            try (InputStream is = ucon.getInputStream();
                 BufferedInputStream inStream = new BufferedInputStream(is, 1024 * 5);
                 FileOutputStream outStream = new FileOutputStream(f)) {
                byte[] buff = new byte[5 * 1024];

			/*
			 * Read bytes (and store them) until there is nothing more to read(-1)
			 */
                int len;

                while ((len = inStream.read(buff)) != -1) {
                    outStream.write(buff, 0, len);
                }

                outStream.flush();
            }

        } catch (Exception e) {
            GalvemexLog.d(e.getMessage());
            // A partial file would be served as the whole asset later, so no path is handed out.
            if (f != null) f.delete();
            data = null;
        }
    }
}
