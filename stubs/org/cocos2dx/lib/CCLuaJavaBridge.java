/*
 * Stand-in for the cocos2d-x Lua VM bridge: each call is logged under the tag CCLuaJavaBridge, so
 * a run reads there what Lua would have received.
 */
package org.cocos2dx.lib;

import android.util.Log;

public class CCLuaJavaBridge {
	private static final String TAG = "CCLuaJavaBridge";

	public static int callLuaFunctionWithString(int luaFunctionId, String value) {
		Log.i(TAG, "callLuaFunctionWithString(" + luaFunctionId + ", " + value + ")");
		return 0;
	}

	public static int callLuaGlobalFunctionWithString(String luaFunctionName, String value) {
		Log.i(TAG, "callLuaGlobalFunctionWithString(" + luaFunctionName + ", " + value + ")");
		return 0;
	}

	public static int releaseLuaFunction(int luaFunctionId) {
		Log.i(TAG, "releaseLuaFunction(" + luaFunctionId + ")");
		return 0;
	}
}
