/*
 * Drives a rotating banner ad: ad rows are fetched from the server at most once per clock hour,
 * stored in a local database, their images downloaded into app files, and the ads valid now loaded
 * into adList for display. The constructor starts an HttpThread whose replies come back through
 * handler; a 310 reply stores the rows, starts image downloads and reloads the list, while 320
 * only acknowledges a click. makeImageView must run before displayAd, since displayAd writes to
 * adImageView; startAd schedules an AdTimerTask every ten seconds and closeAd cancels it. adList
 * and currentIndex are shared by the click listener, displayAd and setAdInfo.
 */
package net.ht.youtube.myad;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;

import net.ht.youtube.R;
import net.ht.youtube.util.HttpThread;
import net.ht.youtube.util.MyAlertDialog;
import net.ht.youtube.util.Util;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyAd {
    /**
     * Rebuilt by setAdInfo from the database; currentIndex points into it, or is -1 when no ad is
     * shown.
     */
    List<AdInfo> adList = new ArrayList<AdInfo>();
    HttpThread httpThread;
    Handler handler;
    Activity activity;
    Context context;
    MyAdDb adDb;
    /**
     * False until the constructor ends; while false displayAd shows only the app logo.
     */
    boolean adReady;
    int currentIndex; /* 현재 보여지는 광고 번호 */
    ImageView adImageView;
    boolean debugLog = true;
    private final int updateInterval = (10 * 1000); /* 10초 */
    private Timer timer;
    private MyAlertDialog alertDialog;
    /**
     * Current time as yyyyMMddHH, set once in the constructor; ten fixed digits make text order
     * and numeric order agree.
     */
    private String currentHour;

    public MyAd(final Activity activity) {
        handler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                String errorMsg = null;
                JSONObject json = (JSONObject) message.obj;
                try {
                    // A reply with an error key only shows that text as a toast; otherwise
                    // message.what selects which request the reply belongs to.
                    if (json.isNull("error")) {
                        switch (message.what) {
                            case 310: /* 광고 정보 조회 */
                                if (!json.isNull("success")) {
                                    if ("complete".equals(json.getString("success"))) {
                                        JSONArray data = json.getJSONArray("data");
                                        if (debugLog)
                                            Util.PrintLogInfo("", "Myad httpHandler");
                                        // An empty data array means the server lists no ads, so
                                        // the local table is cleared; either way setAdInfo reloads
                                        // adList.
                                        if (data.length() > 0) {
                                            adDb.updateAd(data);
                                            downloadAd();
                                        } else {
                                            adDb.deleteAd();
                                        }
                                        setAdInfo();
                                    }
                                }
                                break;
                            case 320: /* 광고 클릭 기록 */
                                if (!json.isNull("success")) {
                                    if ("complete".equals(json.getString("success"))) {
                                        if (debugLog)
                                            Util.PrintLogInfo("", "클릭 완료");
                                    }
                                }
                                break;
                        }
                    } else {
                        try {
                            errorMsg = json.getString("error");
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        Util.showToast(context, errorMsg);

                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        };


        this.activity = activity;
        context = activity;

        if (debugLog)
            Util.PrintLogInfo("", "Myad 생성중");

        alertDialog = new MyAlertDialog(context);
        adDb = new MyAdDb(context);
        httpThread = new HttpThread(context, handler);
        httpThread.setDaemon(true);
        httpThread.start();
        timer = null;
        adReady = false;
        currentIndex = -1;

        // The hour stamp is fixed here, so both the fetch check and setAdInfo's date window use
        // this hour for the object's whole life.
        Date rightNow = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(rightNow);
        SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMddHH");
        currentHour = sdf.format(cal.getTime());

        boolean loadFromServer = false;

        // GET_DATE is compared with currentHour as a number: a missing or empty value, or any
        // earlier hour, triggers a fetch.
        String data = adDb.getCommonCode("AD", "GET_DATE");
        if ((data == null) || ("".equals(data))) {
            loadFromServer = true;
        } else if (Long.valueOf(data) < Long.valueOf(currentHour)) {
            loadFromServer = true;
        }

        if (loadFromServer) {
            loadDataFromServer();
        }

        // adList is first filled from what the database already holds; a later 310 reply reloads
        // it.
        setAdInfo();
        adReady = true;
    }

    /*
     * 배너 광고를 표현할 ImageView를 만들고 이 ImageView를 클릭하면 광고 링크가 열리게 한다.
     */
    public void makeImageView(LinearLayout contentLayout) {
        // Clears the container so it holds only the new banner view.
        contentLayout.removeAllViews();

        adImageView = new ImageView(context);
        int adHeight = getAdHeight();
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.FILL_PARENT,
                adHeight);
        adImageView.setLayoutParams(layoutParams);
        adImageView.setScaleType(ImageView.ScaleType.FIT_XY);
        adImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                String relatedUrl;

                // -1 means no ad is shown, so a fixed channel address is opened instead.
                if (currentIndex < 0) {
                    relatedUrl = "https://channel.example/c/default";
                } else {
                    relatedUrl = adList.get(currentIndex).columns[7]; /* link */
                }

                // A link starting with hidden hides the banner rather than opening anything.
                if (relatedUrl.startsWith("hidden")) {
                    adImageView.setVisibility(View.GONE);
                } else {
                    /* Intent 만들기 */
                    try {
                        Intent intent = new Intent(Intent.ACTION_VIEW);
                        intent.setData(Uri.parse(relatedUrl));
                        context.startActivity(intent);
                    }
                    catch (ActivityNotFoundException e) {
                        // When no app can open the link, the store's main page is opened instead.
                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store"));
                        i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(i);
                    }
                }

                // Clicks are reported only for a real ad and only when online, as a 320 request
                // carrying the ad's serial number, device model, OS release and package name.
                if (currentIndex >= 0) {
                    if (Util.isOnline(context, true)) {
                        List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

                        nameValuePairs.add(new BasicNameValuePair("url", "/app/clickAdInfo.ax"));
                        nameValuePairs.add(new BasicNameValuePair("adinfo_srno", String.valueOf(adList.get(currentIndex).srno)));
                        nameValuePairs.add(new BasicNameValuePair("adclick_model", android.os.Build.MODEL));
                        nameValuePairs.add(new BasicNameValuePair("adclick_os", android.os.Build.VERSION.RELEASE));
                        nameValuePairs.add(new BasicNameValuePair("adclick_eng_name", context.getPackageName()));
                        Message msg = Message.obtain();
                        msg.what = 320;
                        msg.obj = nameValuePairs;
                        httpThread.httpPostHandler.sendMessage(msg);
                        if (debugLog)
                            Util.PrintLogInfo("", "Myad loadDataFromServer");
                    }
                }
            }
        });
        contentLayout.addView(adImageView);
        if (debugLog)
            Util.PrintLogInfo("", "Myad makeImageView");
    }

    /*
     * 화면 해상도에 따른 광고 출력 높이를 계산함.
     */
    public int getAdHeight() {
        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        // Screen height in dp picks the banner height: below 400 gives 32, below 720 gives 50,
        // else 90, each turned into pixels by Util.GetPx. Example: 1920 px at density 3 is 640 dp,
        // so 50.
        float dp = metrics.heightPixels / metrics.density;
        int result = 0;


        if (dp < 400.0f) {
            result = Util.GetPx(context, 32);
        } else if (dp < 720.0f) {
            result = Util.GetPx(context, 50);
        } else {
            result = Util.GetPx(context, 90);
        }

        return result;
    }

    public void startAd() {
        // The null check stops repeated calls from starting a second timer; the first run is
        // immediate, then every updateInterval milliseconds.
        if (timer == null) {
            timer = new Timer();
            timer.schedule(new AdTimerTask(this), 0L, updateInterval);
        }
    }

    public void closeAd() {
        // Clearing the field lets a later startAd create a fresh timer, since a cancelled Timer
        // cannot be reused.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    public void loadDataFromServer() {
        // Posts only when online; the reply reaches handler later with what 310.
        if (Util.isOnline(context, true)) {
            List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

            nameValuePairs.add(new BasicNameValuePair("url", "/app/getAdInfo.ax"));
            Message msg = Message.obtain();
            msg.what = 310;
            msg.obj = nameValuePairs;
            httpThread.httpPostHandler.sendMessage(msg);
            if (debugLog)
                Util.PrintLogInfo("", "Myad loadDataFromServer");
        }
    }

    public void downloadAd() {
        adDb.open();
        // Rows with ad_change 0 still lack their image; each logo is fetched into a file named ad
        // plus the serial number in the app files dir, so serial 12 goes to ad12, and each
        // download runs as its own task.
        Cursor cursor = adDb.queryDb("SELECT adinfo_srno, logo FROM Ad_Info WHERE ad_change = '0'");
        while (cursor.moveToNext()) {
            int srno = cursor.getInt(0);
            downloadAdImage(cursor.getString(1), new File(context.getFilesDir(), "ad" + srno).getPath(), srno);
        }
        cursor.close();
        adDb.close();
    }

    public void downloadAdImage(String imageUrl, String filePath, int adIndex) {
        new AdImageDownloadTask(this, imageUrl, filePath, adIndex).execute();
    }

    public void displayAd() {
        // The extra thread only posts to the UI thread, so all view and index changes happen
        // there.
        Thread adThread = new Thread(new Runnable() {
            @Override
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (debugLog) {
                           Util.PrintLogInfo("", String.format("displayAd %s %s %s",
                                    String.valueOf(adReady),
                                    String.valueOf(currentIndex),
                                    String.valueOf(adList.size())));
                        }

                        if (!adReady) {
                            /* Advertisement 초기화 안됨 */
                            Drawable drawable = context.getResources().getDrawable(R.drawable.ic_logo);

                            adImageView.setImageDrawable(drawable);
                        } else {
                            if (adList.size() > 0) {
                                // Advances round-robin: with three ads the index runs 0, 1, 2, 0;
                                // an empty list sets -1.
                                currentIndex++;
                                if (currentIndex >= adList.size()) {
                                    currentIndex = 0;
                                }
                            } else {
                                currentIndex = -1;
                            }

                            if (currentIndex < 0) {
                                Drawable drawable = context.getResources().getDrawable(R.drawable.ic_logo);

                                adImageView.setImageDrawable(drawable);
                            } else {
                                String imagePath = adList.get(currentIndex).columns[6]; /* logo */
                                // columns[6] is used as a local file path; when that file does not
                                // exist the logo is shown instead.
                                if (!new File(imagePath).exists()) {
                                    Drawable drawable = context.getResources().getDrawable(R.drawable.ic_logo);

                                    adImageView.setImageDrawable(drawable);
                                } else {
                                    DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                                    // Decoded with sampling sized to the screen width and 50 dp
                                    // height to keep the bitmap small.
                                    Bitmap bitmap = Util.decodeSampledBitmapFile(imagePath, metrics.widthPixels, Util.GetPx(context, 50));
                                    adImageView.setImageBitmap(bitmap);
                                }
                            }
                        }
                    }
                });
            }
        });

        adThread.start();
    }

    public void setAdInfo() {
        // Rebuilds adList from rows with ad_change 1 whose start and end window, compared as text,
        // contains currentHour.
        adList.clear();
        adDb.open();
        String sql = "SELECT adinfo_srno, title, desc, start_date, end_date, update_date, logo, link, etc, ad_change" +
                " FROM Ad_Info" +
                " WHERE ad_change = '1' and start_date <= '" +
                currentHour + "' and end_date >= '" +
                currentHour + "' ";

        Cursor cursor = adDb.queryDb(sql);
        int cursorLength = cursor.getCount();
        if (cursorLength > 0) {
            cursor.moveToFirst();
            // Columns are copied by position in the SELECT list, so columns[6] holds logo and
            // columns[7] holds link.
            for (int i = 0; i < cursorLength; i++) {
                AdInfo ai = new AdInfo(this);
                ai.srno = cursor.getInt(0);
                ai.columns[1] = cursor.getString(1);
                ai.columns[2] = cursor.getString(2);
                ai.columns[3] = cursor.getString(3);
                ai.columns[4] = cursor.getString(4);
                ai.columns[5] = cursor.getString(5);
                ai.columns[6] = cursor.getString(6);
                ai.columns[7] = cursor.getString(7);
                ai.columns[8] = cursor.getString(8);

                adList.add(ai);
                cursor.moveToNext();
            }
        }
        cursor.close();
        adDb.close();
        // When the list shrank past the current position, -1 makes the next displayAd start again
        // at index 0.
        if (currentIndex >= adList.size())
            currentIndex = -1;
    }

}
