// Stand-in for the Bigo Ads SDK (an ad service, not rebuilt): the bid of a filled ad; the win or loss notice is only logged.
package sg.bigo.ads.api;

import android.util.Log;

public class AdBid {
    private final double price;

    AdBid(double price) {
        this.price = price;
    }

    public double getPrice() {
        return price;
    }

    public void notifyWin(Double secondPrice, String secondBidder) {
        Log.i("BigoAdSdk", "win over " + secondBidder + " at " + secondPrice);
    }

    public void notifyLoss(Double firstPrice, String firstBidder, int lossReason) {
        Log.i("BigoAdSdk", "loss to " + firstBidder + " at " + firstPrice + ", reason " + lossReason);
    }
}
