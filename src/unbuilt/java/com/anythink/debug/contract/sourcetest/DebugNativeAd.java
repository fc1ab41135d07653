package com.anythink.debug.contract.sourcetest;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.AdError;
import com.anythink.debug.bean.LoadAdBean;
import com.anythink.debug.util.DebugCommonUtilKt;
import com.anythink.debug.util.DebugSelfRenderViewUtil;
import com.anythink.nativead.api.ATNative;
import com.anythink.nativead.api.ATNativeAdView;
import com.anythink.nativead.api.ATNativeDislikeListener;
import com.anythink.nativead.api.ATNativeEventExListener;
import com.anythink.nativead.api.ATNativeNetworkListener;
import com.anythink.nativead.api.ATNativePrepareExInfo;
import com.anythink.nativead.api.ATNativeView;
import com.anythink.nativead.api.NativeAd;

import java.util.Map;

import kotlin.c0;
import kotlin.d0;
import kotlin.h0;
import kotlin.i3.x.a;

import m.d.a.l_2;
import m.d.a.m_2;

@h0(bv = {}, d1 = "\0>\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0010\u0002\n\0\n\u0002\u0010\u000b\n\0\n\u0002\u0018\u0002\n\u0002\b\u0003\n\u0002\u0018\u0002\n\u0002\b\u0004\n\u0002\u0018\u0002\n\u0002\b\u0006\u0018\u00002\u00020\u0001B\u000f\u0012\u0006\u0010\u000f\u001a\u00020\f\u00a2\u0006\u0004\b\u0019\u0010\u001aJ\u001e\u0010\u0007\u001a\u0004\u0018\u00010\u00062\b\u0010\u0003\u001a\u0004\u0018\u00010\u00022\b\u0010\u0005\u001a\u0004\u0018\u00010\u0004H\u0002J\b\u0010\t\u001a\u00020\bH\u0016J\u0010\u0010\u0007\u001a\u00020\b2\u0006\u0010\u0003\u001a\u00020\u0002H\u0016J\b\u0010\u000b\u001a\u00020\nH\u0016J\b\u0010\u0007\u001a\u00020\bH\u0016R\u0014\u0010\u000f\u001a\u00020\f8\u0002X\u0082\u0004\u00a2\u0006\u0006\n\u0004\b\r\u0010\u000eR\u001b\u0010\u0014\u001a\u00020\u00108BX\u0082\u0084\u0002\u00a2\u0006\f\n\u0004\b\u000b\u0010\u0011\u001a\u0004\b\u0012\u0010\u0013R\u0018\u0010\u0017\u001a\u0004\u0018\u00010\u00158\u0002@\u0002X\u0082\u000e\u00a2\u0006\u0006\n\u0004\b\t\u0010\u0016R\u0018\u0010\u0005\u001a\u0004\u0018\u00010\u00048\u0002@\u0002X\u0082\u000e\u00a2\u0006\u0006\n\u0004\b\u0012\u0010\u0018\u00a8\u0006\u001b", d2 = {"Lcom/anythink/debug/contract/sourcetest/DebugNativeAd;",
        "Lcom/anythink/debug/contract/sourcetest/BaseAdOperate;", "Landroid/content/Context;", "context",
        "Lcom/anythink/nativead/api/ATNativeView;", "atNativeView", "Landroid/view/View;", "a", "", "d", "", "c",
        "Lcom/anythink/debug/bean/LoadAdBean;", "b", "Lcom/anythink/debug/bean/LoadAdBean;", "loadAdBean",
        "Lcom/anythink/nativead/api/ATNative;", "Lkotlin/Lazy;", "e", "()Lcom/anythink/nativead/api/ATNative;",
        "atNative", "Lcom/anythink/nativead/api/NativeAd;", "Lcom/anythink/nativead/api/NativeAd;", "nativeAd",
        "Lcom/anythink/nativead/api/ATNativeView;", "<init>", "(Lcom/anythink/debug/bean/LoadAdBean;)V",
        "package_module_plugin_sdk_release"}, k = 1, mv = {1, 7, 1})
public final class DebugNativeAd extends BaseAdOperate {
  @m_2()
  private NativeAd nativeAd;
  @m_2()
  private ATNativeView atNativeView;
  @l_2()
  private final LoadAdBean loadAdBean;
  @l_2()
  private final kotlin.c0 atNative$delegate;
  
  private final com.anythink.nativead.api.ATNative getAtNative() {
    return (ATNative) atNative$delegate.getValue();
  }
  
  /**
   * 广告是否准备就绪
   */
  @Override()
  public boolean isReady2() {
    return getAtNative().checkAdStatus().isReady();
  }
  
  /**
   * 请求广告
   */
  @Override()
  public void request() {
    Map<String, Object> localExtra = loadAdBean.getLocalExtra();
    if (localExtra != null) {
      getAtNative().setLocalExtra(localExtra);
    }
    getAtNative().makeAdRequest();
  }
  
  /**
   * 展示广告，需要在UI线程
   */
  @Override()
  public void show(@l_2()
  Context context) {
    if (context instanceof Activity && loadAdBean.shouldUseApplicationContext()) {
      context = ((Activity) context).getApplicationContext();
    }
    NativeAd nativeAd = getAtNative().getNativeAd();
    if (nativeAd != null) {
      loadAdBean.onAdShow();
      NativeAd oldNativeAd = this.nativeAd;
      if (oldNativeAd != null) {
        oldNativeAd.destory();
      }
      this.nativeAd = nativeAd;
      nativeAd.setNativeEventListener(new ATNativeEventExListener() {
        @Override
        public void onAdClicked(@m_2 ATNativeAdView view, @m_2 ATAdInfo adInfo) {
          IAdListener listener = DebugNativeAd.this.getAdListener();
          if (listener != null) {
            listener.onAdClicked(adInfo);
          }
        }
        
        @Override
        public void onAdImpressed(@m_2 ATNativeAdView view, @m_2 ATAdInfo adInfo) {
          IAdListener listener = DebugNativeAd.this.getAdListener();
          if (listener != null) {
            listener.onAdImpressed(adInfo);
          }
        }
        
        @Override
        public void onAdVideoEnd(@m_2 ATNativeAdView view) {
          IAdListener listener = DebugNativeAd.this.getAdListener();
          if (listener != null) {
            listener.onAdVideoEnd();
          }
        }
        
        @Override
        public void onAdVideoProgress(@m_2 ATNativeAdView view, int progress) {
          IAdListener listener = DebugNativeAd.this.getAdListener();
          if (listener != null) {
            listener.onVideoProgress();
          }
        }
        
        @Override
        public void onAdVideoStart(@m_2 ATNativeAdView view) {
          IAdListener listener = DebugNativeAd.this.getAdListener();
          if (listener != null) {
            listener.onAdVideoStart();
          }
        }
        
        @Override
        public void onDeeplinkCallback(@m_2 ATNativeAdView view, @m_2 ATAdInfo adInfo, boolean isSuccess) {
          IAdListener listener = DebugNativeAd.this.getAdListener();
          if (listener != null) {
            listener.onDeeplinkCallback(adInfo, isSuccess);
          }
        }
      });
      nativeAd.setDislikeCallbackListener(new ATNativeDislikeListener() {
        @Override
        public void onAdCloseButtonClick(@m_2 ATNativeAdView view, @m_2 ATAdInfo adInfo) {
          IAdListener listener = DebugNativeAd.this.getAdListener();
          if (listener != null) {
            listener.onAdMessage("onAdCloseButtonClick");
          }
          loadAdBean.onAdClosed();
        }
      });
      FrameLayout currentView = this.atNativeView;
      if (currentView == null) {
        this.atNativeView = new ATNativeView(context);
      } else {
        currentView.removeAllViews();
      }
      FrameLayout container = loadAdBean.getAdContainer();
      if (container != null) {
        container.removeAllViews();
        container.addView(this.atNativeView, -1, -2);
      }
      ATNativePrepareExInfo prepareExInfo = new ATNativePrepareExInfo();
      if (nativeAd.isNativeExpress()) {
        nativeAd.renderAdContainer(this.atNativeView, null);
      } else {
        View selfRenderView = createSelfRenderView(context, this.atNativeView);
        DebugSelfRenderViewUtil.bindSelfRenderView(context, nativeAd.getAdMaterial(), selfRenderView, prepareExInfo);
        nativeAd.renderAdContainer(this.atNativeView, selfRenderView);
      }
      nativeAd.prepare(this.atNativeView, prepareExInfo);
    } else {
      IAdListener listener = getAdListener();
      if (listener != null) {
        listener.onAdMessage(DebugCommonUtilKt.getString(com.anythink.debug.R.string.anythink_debug_ad_not_ready, new Object[0]));
      }
    }
  }
  
  private final android.view.View createSelfRenderView(android.content.Context context, com.anythink.nativead.api.ATNativeView atNativeView) {
    if (context == null) {
      return null;
    }
    if (atNativeView == null) {
      return null;
    }
    return LayoutInflater.from(context)
        .inflate(com.anythink.debug.R.layout.anythink_debug_layout_native_self_render, atNativeView, false);
  }
  
  /**
   * 销毁广告
   */
  @Override()
  public void destroy() {
    ATNativeView currentView = this.atNativeView;
    if (currentView != null) {
      currentView.removeAllViews();
      currentView.destory();
    }
    NativeAd currentAd = this.nativeAd;
    if (currentAd != null) {
      currentAd.destory();
    }
  }
  
  public DebugNativeAd(@l_2()
  LoadAdBean loadAdBean) {
    super();
    this.loadAdBean = loadAdBean;
    // ATNative is created on first use
    this.atNative$delegate = d0.c(new a<ATNative>() {
      @Override
      public ATNative invoke() {
        Context context = DebugNativeAd.this.loadAdBean.getContext();
        return new ATNative(context != null ? context.getApplicationContext() : null,
            DebugNativeAd.this.loadAdBean.getPlacementId(), new ATNativeNetworkListener() {
              @Override
              public void onNativeAdLoadFail(@m_2 AdError adError) {
                IAdListener listener = DebugNativeAd.this.getAdListener();
                if (listener != null) {
                  listener.onAdLoadFailed(adError);
                }
              }
              
              @Override
              public void onNativeAdLoaded() {
                IAdListener listener = DebugNativeAd.this.getAdListener();
                if (listener != null) {
                  listener.onAdLoadSucceed(false);
                }
              }
            });
      }
    });
  }
}
