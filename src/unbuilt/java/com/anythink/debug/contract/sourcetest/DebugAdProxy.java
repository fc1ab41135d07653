package com.anythink.debug.contract.sourcetest;

import android.content.Context;

import com.anythink.debug.bean.LoadAdBean;

import kotlin.h0;

import m.d.a.l_2;
import m.d.a.m_2;

@h0(bv = {}, d1 = "\u00000\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0010\u0002\n\0\n\u0002\u0018\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0010\u000b\n\0\n\u0002\u0018\u0002\n\u0002\b\t\u0018\u00002\u00020\u0001B\u000f\u0012\u0006\u0010\u000f\u001a\u00020\r\u00a2\u0006\u0004\b\u0014\u0010\u0015J\u000e\u0010\u0005\u001a\u00020\u00042\u0006\u0010\u0003\u001a\u00020\u0002J\u0010\u0010\u0005\u001a\u00020\u00042\u0006\u0010\u0007\u001a\u00020\u0006H\u0016J\b\u0010\b\u001a\u00020\u0004H\u0016J\u0010\u0010\u0005\u001a\u00020\u00042\u0006\u0010\n\u001a\u00020\tH\u0016J\b\u0010\f\u001a\u00020\u000bH\u0016J\b\u0010\u0005\u001a\u00020\u0004H\u0016R\u0014\u0010\u000f\u001a\u00020\r8\u0002X\u0082\u0004\u00a2\u0006\u0006\n\u0004\b\u0005\u0010\u000eR\u0018\u0010\u0003\u001a\u0004\u0018\u00010\u00028\u0002@\u0002X\u0082\u000e\u00a2\u0006\u0006\n\u0004\b\u0010\u0010\u0011R\u0016\u0010\u0013\u001a\u0004\u0018\u00010\u00018BX\u0082\u0004\u00a2\u0006\u0006\u001a\u0004\b\u0010\u0010\u0012\u00a8\u0006\u0016", d2 = {"Lcom/anythink/debug/contract/sourcetest/DebugAdProxy;",
        "Lcom/anythink/debug/contract/sourcetest/IAdOperate;", "Lcom/anythink/debug/bean/LoadAdBean;", "loadAdBean", "",
        "a", "Lcom/anythink/debug/contract/sourcetest/IAdListener;", "adListener", "d", "Landroid/content/Context;",
        "context", "", "c", "Lcom/anythink/debug/contract/sourcetest/AdOperateFactory;",
        "Lcom/anythink/debug/contract/sourcetest/AdOperateFactory;", "adOperateFactory", "b",
        "Lcom/anythink/debug/bean/LoadAdBean;", "()Lcom/anythink/debug/contract/sourcetest/IAdOperate;", "adOperate",
        "<init>", "(Lcom/anythink/debug/contract/sourcetest/AdOperateFactory;)V", "package_module_plugin_sdk_release"}, k = 1, mv = {1,
        7, 1})
public final class DebugAdProxy implements IAdOperate {
  
  @m_2()
  private LoadAdBean loadAdBean;
  @l_2()
  private final AdOperateFactory adOperateFactory;
  
  /**
   * 设置广告参数
   */
  public final void setLoadAdBean(@l_2()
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
  public void setAdListener(@l_2()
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
  public void show(@l_2()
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
  
  public DebugAdProxy(@l_2()
  AdOperateFactory adOperateFactory) {
    super();
    this.adOperateFactory = adOperateFactory;
  }
}
