package com.anythink.debug.contract.sourcetest;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATNetworkConfirmInfo;
import com.anythink.core.api.AdError;

import kotlin.h0;

import m.d.a.l_2;
import m.d.a.m_2;

@h0(bv = {}, d1 = "\u00000\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\u0010\u000b\n\0\n\u0002\u0010\u0002\n\0\n\u0002\u0018\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0005\n\u0002\u0018\u0002\n\0\n\u0002\u0010\u000e\n\u0002\b\u0002\bf\u0018\u00002\u00020\u0001J\u0012\u0010\u0005\u001a\u00020\u00042\b\b\u0002\u0010\u0003\u001a\u00020\u0002H&J\u0012\u0010\u0005\u001a\u00020\u00042\b\u0010\u0007\u001a\u0004\u0018\u00010\u0006H&J\u0012\u0010\n\u001a\u00020\u00042\b\u0010\t\u001a\u0004\u0018\u00010\bH&J\u0012\u0010\u000b\u001a\u00020\u00042\b\u0010\t\u001a\u0004\u0018\u00010\bH&J\u0012\u0010\u0005\u001a\u00020\u00042\b\u0010\t\u001a\u0004\u0018\u00010\bH&J\b\u0010\n\u001a\u00020\u0004H&J\b\u0010\u000b\u001a\u00020\u0004H&J\b\u0010\u0005\u001a\u00020\u0004H&J\u0012\u0010\u000b\u001a\u00020\u00042\b\u0010\u0007\u001a\u0004\u0018\u00010\u0006H&J\u001a\u0010\r\u001a\u00020\u00042\b\u0010\t\u001a\u0004\u0018\u00010\b2\u0006\u0010\f\u001a\u00020\u0002H&J\u001c\u0010\u0005\u001a\u00020\u00042\b\u0010\t\u001a\u0004\u0018\u00010\b2\b\u0010\u000f\u001a\u0004\u0018\u00010\u000eH&J\u0010\u0010\u0005\u001a\u00020\u00042\u0006\u0010\u0011\u001a\u00020\u0010H&\u00a8\u0006\u0012", d2 = {"Lcom/anythink/debug/contract/sourcetest/IAdListener;",
        "", "", "isTimeout", "", "a", "Lcom/anythink/core/api/AdError;", "adError", "Lcom/anythink/core/api/ATAdInfo;",
        "adInfo", "c", "b", "isSuccess", "onDeeplinkCallback", "Lcom/anythink/core/api/ATNetworkConfirmInfo;",
        "networkConfirmInfo", "", "msg", "package_module_plugin_sdk_release"}, k = 1, mv = {1, 7, 1})
public interface IAdListener {
  
  /**
   * 加载成功，isTimeout true加载超时，false非加载超时
   */
  public abstract void onAdLoadSucceed(boolean isTimeout);
  
  /**
   * 加载失败
   */
  public abstract void onAdLoadFailed(@m_2()
  AdError adError);
  
  /**
   * 广告展示
   */
  public abstract void onAdImpressed(@m_2()
  ATAdInfo adInfo);
  
  /**
   * 广告展示失败
   */
  public abstract void onAdShowFailed(@m_2()
  AdError adError);
  
  /**
   * 广告关闭
   */
  public abstract void onAdClosed(@m_2()
  ATAdInfo adInfo);
  
  /**
   * 广告点击
   */
  public abstract void onAdClicked(@m_2()
  ATAdInfo adInfo);
  
  /**
   * 广告消息
   */
  public abstract void onAdMessage(@l_2()
  java.lang.String msg);
  
  /**
   * 广告Confirm
   */
  public abstract void onAdConfirm(@m_2()
  ATAdInfo adInfo, @m_2()
  ATNetworkConfirmInfo networkConfirmInfo);
  
  /**
   * deeplink回调
   */
  public abstract void onDeeplinkCallback(@m_2()
  ATAdInfo adInfo, boolean isSuccess);
  
  /**
   * 视频播放进度
   */
  public abstract void onVideoProgress();
  
  /**
   * 视频播放完成
   */
  public abstract void onAdVideoEnd();
  
  /**
   * 视频播放开始
   */
  public abstract void onAdVideoStart();
}
