package com.anythink.debug.contract.sourcetest;

import android.content.Context;

import kotlin.h0;

import m.d.a.l_2;

@h0(bv = {}, d1 = "\0$\n\u0002\u0018\u0002\n\u0002\u0010\0\n\u0002\u0018\u0002\n\0\n\u0002\u0010\u0002\n\u0002\b\u0002\n\u0002\u0018\u0002\n\0\n\u0002\u0010\u000b\n\u0002\b\u0002\bf\u0018\u00002\u00020\u0001J\u0010\u0010\u0005\u001a\u00020\u00042\u0006\u0010\u0003\u001a\u00020\u0002H&J\b\u0010\u0006\u001a\u00020\u0004H&J\u0010\u0010\u0005\u001a\u00020\u00042\u0006\u0010\b\u001a\u00020\u0007H&J\b\u0010\n\u001a\u00020\tH&J\b\u0010\u0005\u001a\u00020\u0004H&\u00a8\u0006\u000b", d2 = {"Lcom/anythink/debug/contract/sourcetest/IAdOperate;",
        "", "Lcom/anythink/debug/contract/sourcetest/IAdListener;", "adListener", "", "a", "d",
        "Landroid/content/Context;", "context", "", "c", "package_module_plugin_sdk_release"}, k = 1, mv = {1, 7, 1})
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
  public abstract void show(@l_2()
  Context context);
  
  /**
   * 广告回传
   */
  public abstract void setAdListener(@l_2()
  IAdListener adListener);
  
  /**
   * 销毁广告
   */
  public abstract void destroy();
}
