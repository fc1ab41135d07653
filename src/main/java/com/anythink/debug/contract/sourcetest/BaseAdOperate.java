package com.anythink.debug.contract.sourcetest;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class BaseAdOperate implements IAdOperate {
  
  @Nullable
  private IAdListener adListener;
  
  @Override()
  public void setAdListener(@NotNull
  IAdListener adListener) {
    this.adListener = adListener;
  }
  
  /**
   * 销毁广告
   */
  @Override()
  public void destroy() {
  }
  
  @Nullable
  protected final IAdListener getAdListener() {
    return adListener;
  }
  
  protected final void updateAdListener(@Nullable
  IAdListener adListener) {
    this.adListener = adListener;
  }
  
  public BaseAdOperate() {
    super();
  }
}
