// Stand-in for the AnyThink debug tool's ad operation factory (outside code no registry serves): DebugAdProxy asks it for the ad operation of its parameters.
package com.anythink.debug.contract.sourcetest;

import com.anythink.debug.bean.LoadAdBean;

public interface AdOperateFactory {
  IAdOperate createAdOperate(LoadAdBean loadAdBean);
}
