package com.anythink.debug.contract.sourcetest;

import com.anythink.core.api.ATAdInfo;
import com.anythink.core.api.ATNetworkConfirmInfo;
import com.anythink.core.api.AdError;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IAdListener {
  
  /**
   * 加载成功，isTimeout true加载超时，false非加载超时
   */
  public abstract void onAdLoadSucceed(boolean isTimeout);
  
  /**
   * 加载失败
   */
  public abstract void onAdLoadFailed(@Nullable
  AdError adError);
  
  /**
   * 广告展示
   */
  public abstract void onAdImpressed(@Nullable
  ATAdInfo adInfo);
  
  /**
   * 广告展示失败
   */
  public abstract void onAdShowFailed(@Nullable
  AdError adError);
  
  /**
   * 广告关闭
   */
  public abstract void onAdClosed(@Nullable
  ATAdInfo adInfo);
  
  /**
   * 广告点击
   */
  public abstract void onAdClicked(@Nullable
  ATAdInfo adInfo);
  
  /**
   * 广告消息
   */
  public abstract void onAdMessage(@NotNull
  java.lang.String msg);
  
  /**
   * 广告Confirm
   */
  public abstract void onAdConfirm(@Nullable
  ATAdInfo adInfo, @Nullable
  ATNetworkConfirmInfo networkConfirmInfo);
  
  /**
   * deeplink回调
   */
  public abstract void onDeeplinkCallback(@Nullable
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
