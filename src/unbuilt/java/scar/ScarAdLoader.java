/*
 * Loads ads of three kinds by building an InterstitialAdHandler, RewardedAdHandler or
 * BannerAdHandler and then handing l_2.a a Runnable that starts the load. Each handler is built
 * from the context, the request metadata, the query info stored under the request's ad key and the
 * inherited d. The SignalStore made in the constructor is given to the QuerySignalCollector
 * assigned to the inherited a, and every load method also reads from it. Interstitial and rewarded
 * handlers are put into the inherited b under the ad key once their load reports success; banner
 * handlers never are.
 */
package scar;

import adrequest.AdLoadListener;
import adrequest.AdRequestMetadata;

import android.content.Context;
import android.widget.RelativeLayout;

import signals.SignalStore;

import com.google.android.gms.ads.query.QueryInfo;
import com.unity3d.scar.adapter.common.d_2;
import com.unity3d.scar.adapter.common.h_2;
import com.unity3d.scar.adapter.common.i;
import com.unity3d.scar.adapter.common.k_2;
import com.unity3d.scar.adapter.common.l_2;
import com.unity3d.scar.adapter.common.m_2;

import ads.BannerAdHandler;
import ads.InterstitialAdHandler;
import ads.RewardedAdHandler;

import collector.QuerySignalCollector;

public class ScarAdLoader extends k_2 {

    /**
     * One store per loader, shared with the collector so both work on the same instance.
     */
    private SignalStore<QueryInfo> queryInfoStore;

    public ScarAdLoader(d_2<m_2> scarAdHandler) {
        super(scarAdHandler);
        queryInfoStore =
                new SignalStore<QueryInfo>();
        this.a = new QuerySignalCollector(queryInfoStore);
    }

    /**
     * The handler and its query info lookup are created at call time; the load itself starts only
     * inside the Runnable passed to l_2.a.
     */
    @Override
    public void c(
            final Context context,
            final AdRequestMetadata scarAdMetadata,
            final i unityAdLoaderListener) {
        final InterstitialAdHandler scarInterstitialAdHandler =
                new InterstitialAdHandler(
                        context,
                        queryInfoStore.get(scarAdMetadata.getAdKey()),
                        scarAdMetadata,
                        this.d,
                        unityAdLoaderListener);
        l_2.a(
                new Runnable() {
                    @Override
                    public void run() {
                        scarInterstitialAdHandler.load(
                                new AdLoadListener() {
                                    @Override
                                    public void onAdLoaded() {
                                        // Registration happens only in onAdLoaded, so a load that
                                        // never succeeds leaves this handler out of b.
                                        ScarAdLoader.this.b.put(
                                                scarAdMetadata.getAdKey(), scarInterstitialAdHandler);
                                    }
                                });
                    }
                });
    }

    /**
     * Same flow as c, with RewardedAdHandler and an h_2 listener.
     */
    @Override
    public void e(
            final Context context,
            final AdRequestMetadata scarAdMetadata,
            final h_2 unityAdLoaderListener) {
        final RewardedAdHandler scarRewardedAdHandler =
                new RewardedAdHandler(
                        context,
                        queryInfoStore.get(scarAdMetadata.getAdKey()),
                        scarAdMetadata,
                        this.d,
                        unityAdLoaderListener);
        l_2.a(
                new Runnable() {
                    public void run() {
                        scarRewardedAdHandler.load(
                                new AdLoadListener() {
                                    @Override
                                    public void onAdLoaded() {
                                        ScarAdLoader.this.b.put(
                                                scarAdMetadata.getAdKey(), scarRewardedAdHandler);
                                    }
                                });
                    }
                });
    }

    /**
     * Banner variant that also passes the layout, width and height through to BannerAdHandler
     * unchanged.
     */
    @Override
    public void f(
            final Context context,
            final RelativeLayout layout,
            final AdRequestMetadata scarAdMetadata,
            final int bannerWidth,
            final int bannerHeight,
            final com.unity3d.scar.adapter.common.g_2 unityAdLoaderListener) {
        final BannerAdHandler scarBannerAdHandler =
                new BannerAdHandler(
                        context,
                        queryInfoStore.get(scarAdMetadata.getAdKey()),
                        layout,
                        scarAdMetadata,
                        bannerWidth,
                        bannerHeight,
                        this.d,
                        unityAdLoaderListener);
        // With a null listener no onAdLoaded hook runs, so unlike c and e this method never puts
        // its handler into b.
        l_2.a(
                new Runnable() {
                    public void run() {
                        // the banner is loaded without a load listener
                        scarBannerAdHandler.load(null);
                    }
                });
    }
}
