package com.anythink.debug.contract.sourcetest;

import android.content.Context;

import com.anythink.debug.bean.LoadAdBean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class DebugAdProxy implements IAdOperate {
  
  @Nullable
  private LoadAdBean loadAdBean;
  @NotNull
  private final AdOperateFactory adOperateFactory;
  
  /**
   * 设置广告参数
   */
  public final void setLoadAdBean(@NotNull
  LoadAdBean loadAdBean) {
    this.loadAdBean = loadAdBean;
  }
  
  /**
   * 广告是否准备就绪
   */
  @Override()
  public boolean isReady2() {
    IAdOperate operate = getAdOperate();
    return operate != null ? operate.isReady2() : false;
  }
  
  /**
   * 请求广告
   */
  @Override()
  public void request() {
    IAdOperate operate = getAdOperate();
    if (operate != null) {
      operate.request();
    }
  }
  
  /**
   * 广告回传
   */
  @Override()
  public void setAdListener(@NotNull
  IAdListener adListener) {
    IAdOperate operate = getAdOperate();
    if (operate != null) {
      operate.setAdListener(adListener);
    }
  }
  
  /**
   * 展示广告，需要在UI线程
   */
  @Override()
  public void show(@NotNull
  Context context) {
    IAdOperate operate = getAdOperate();
    if (operate != null) {
      operate.show(context);
    }
  }
  
  /**
   * 销毁广告
   */
  @Override()
  public void destroy() {
    IAdOperate operate = getAdOperate();
    if (operate != null) {
      operate.destroy();
    }
  }
  
  private final IAdOperate getAdOperate() {
    return adOperateFactory.createAdOperate(loadAdBean);
  }
  
  public DebugAdProxy(@NotNull
  AdOperateFactory adOperateFactory) {
    super();
    this.adOperateFactory = adOperateFactory;
  }
}
