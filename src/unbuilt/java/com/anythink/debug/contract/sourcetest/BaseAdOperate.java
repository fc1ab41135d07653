package com.anythink.debug.contract.sourcetest;

import kotlin.h0;

import m.d.a.l_2;
import m.d.a.m_2;

@h0(bv = {}, d1 = "\0\u0016\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0010\u0002\n\u0002\b\b\b&\u0018\u00002\u00020\u0001B\u0007\u00a2\u0006\u0004\b\n\u0010\u000bJ\u0010\u0010\u0005\u001a\u00020\u00042\u0006\u0010\u0003\u001a\u00020\u0002H\u0016J\b\u0010\u0005\u001a\u00020\u0004H\u0016R$\u0010\u0003\u001a\u0004\u0018\u00010\u00028\u0004@\u0004X\u0084\u000e\u00a2\u0006\u0012\n\u0004\b\u0005\u0010\u0006\u001a\u0004\b\u0007\u0010\b\"\u0004\b\u0007\u0010\t\u00a8\u0006\f", d2 = {"Lcom/anythink/debug/contract/sourcetest/BaseAdOperate;",
        "Lcom/anythink/debug/contract/sourcetest/IAdOperate;", "Lcom/anythink/debug/contract/sourcetest/IAdListener;",
        "adListener", "", "a", "Lcom/anythink/debug/contract/sourcetest/IAdListener;", "b",
        "()Lcom/anythink/debug/contract/sourcetest/IAdListener;",
        "(Lcom/anythink/debug/contract/sourcetest/IAdListener;)V", "<init>", "()V", "package_module_plugin_sdk_release"}, k = 1, mv = {1,
        7, 1})
public abstract class BaseAdOperate implements IAdOperate {
  
  @m_2()
  private IAdListener adListener;
  
  @Override()
  public void setAdListener(@l_2()
  IAdListener adListener) {
    this.adListener = adListener;
  }
  
  /**
   * 销毁广告
   */
  @Override()
  public void destroy() {
  }
  
  @m_2()
  protected final IAdListener getAdListener() {
    return adListener;
  }
  
  protected final void updateAdListener(@m_2()
  IAdListener adListener) {
    this.adListener = adListener;
  }
  
  public BaseAdOperate() {
    super();
  }
}
