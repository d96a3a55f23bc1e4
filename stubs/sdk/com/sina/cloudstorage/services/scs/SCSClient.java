// Stand-in for the Sina cloud storage SDK, which no registry serves: downloads
// http://sinacloud.net/<bucket>/<key> over plain HTTP, unsigned.
package com.sina.cloudstorage.services.scs;

import com.sina.cloudstorage.auth.AWSCredentials;
import com.sina.cloudstorage.services.scs.model.S3Object;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Downloads objects by unsigned HTTP GET; unlike the real SDK client, it ignores the credentials
 * and signs no request.
 */
public class SCSClient implements SCS {
    private static final String HOST = "sinacloud.net";

    public SCSClient(AWSCredentials credentials) {
    }

    @Override
    public S3Object getObject(String bucketName, String key) throws IOException {
        URL url = new URL("http://" + HOST + "/" + bucketName + "/" + key);
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        conn.setConnectTimeout(15000);
        conn.setReadTimeout(15000);
        int code = conn.getResponseCode();
        if (code != HttpURLConnection.HTTP_OK) {
            conn.disconnect();
            throw new IOException("GET " + url + ": HTTP " + code);
        }
        return new S3Object(conn.getInputStream());
    }
}
