/*
 * Timer task that calls its MyAd's displayAd each time the timer fires.
 */
package net.ht.youtube.myad;

import java.util.TimerTask;

class AdTimerTask extends TimerTask {

    final MyAd ad;

    AdTimerTask(MyAd ad) {
        this.ad = ad;
    }

    @Override
    public void run() {
        ad.displayAd();
    }
}
