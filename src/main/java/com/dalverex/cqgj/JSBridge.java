/*
 * Adds this package's SFHelper to the static class table that com.ck.ysjx.JSEnv keeps. Because
 * setClass puts by name, this replaces any SFHelper entry made before it.
 */
package com.dalverex.cqgj;

import com.dalverex.cqgj.module.SFHelper;

/* com.ck.ysjx的模块，加上本包自己的SFHelper */
public class JSBridge extends com.ck.ysjx.JSBridge
{
	public JSBridge()
	{
		JSEnv.setClass("SFHelper", SFHelper.class);
	}
}
