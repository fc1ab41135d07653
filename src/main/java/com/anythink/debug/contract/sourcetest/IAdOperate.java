package com.anythink.debug.contract.sourcetest;

import android.content.Context;

import org.jetbrains.annotations.NotNull;

public interface IAdOperate {
  
  /**
   * 广告是否准备就绪
   */
  public abstract boolean isReady2();
  
  /**
   * 请求广告
   */
  public abstract void request();
  
  /**
   * 展示广告，需要在UI线程
   */
  public abstract void show(@NotNull
  Context context);
  
  /**
   * 广告回传
   */
  public abstract void setAdListener(@NotNull
  IAdListener adListener);
  
  /**
   * 销毁广告
   */
  public abstract void destroy();
}
