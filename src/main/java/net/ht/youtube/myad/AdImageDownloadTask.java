/*
 * Downloads one ad image on a background thread and records the result. doInBackground fetches the
 * server address plus the relative url into filePath; onPostExecute, back on the UI thread, marks
 * the ad row complete in MyAd's database only when the whole stream was written, then reloads the
 * ad list either way. The downloaded flag is the only state passed from the background step to the
 * UI step.
 */
package net.ht.youtube.myad;

import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

import net.ht.youtube.util.Util;

class AdImageDownloadTask extends AsyncTask<Integer, Integer, Void> {

    final MyAd ad;
    final String url;
    final String filePath;
    final int adIndex;
    private boolean downloaded; /* 이미지를 끝까지 받았는지 */

    AdImageDownloadTask(MyAd ad, String url, String filePath, int adIndex) {
        this.ad = ad;
        this.url = url;
        this.filePath = filePath;
        this.adIndex = adIndex;
    }

    /**
     * Any exception, including a connect or read timeout after 30 seconds, is printed and leaves
     * downloaded false.
     */
    protected Void downloadFile(Integer... locations) {
        try {
            // url is relative; the server address from Util is put in front of it.
            String httpAddress = Util.GetServerAddress(ad.context) + url;
            URL imageUrl = new URL(httpAddress);
            URLConnection conn = imageUrl.openConnection();
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);
            conn.connect();
            try (InputStream inputStream = new BufferedInputStream(conn.getInputStream());
                 OutputStream outputStream = new FileOutputStream(filePath)) {
                byte data[] = new byte[1024];
                int count;
                while ((count = inputStream.read(data)) != -1) {
                    outputStream.write(data, 0, count);
                }
                outputStream.flush();
            }
            downloaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    protected void onDownloadComplete(Void result) {
        // setAdInfo runs even after a failed download, so the shown list is refreshed from the
        // database in both cases.
        if (downloaded)
            ad.adDb.downloadComplete(adIndex, filePath);
        ad.setAdInfo();
        if (ad.debugLog)
            Util.PrintLogInfo("", "Myad onPostExecute");
    }

    @Override
    protected Void doInBackground(Integer... params) {
        return downloadFile(params);
    }

    @Override
    protected void onPostExecute(Void result) {
        onDownloadComplete(result);
    }
}
