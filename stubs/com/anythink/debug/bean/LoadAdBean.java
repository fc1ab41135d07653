// Stand-in for the AnyThink debug tool's ad parameters (outside code no registry serves): DebugAdProxy keeps it and hands it to AdOperateFactory, a type only.
package com.anythink.debug.bean;

public class LoadAdBean {
}
