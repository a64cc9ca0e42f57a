/*
 * A Cocos2d-x GL surface view that reports back and menu key presses to the Lua global function
 * onKeyDown with the string "back" or "menu". Every other key is ignored on the Lua side, and
 * every key still goes to the base view.
 */
package com.prilarel.coclua;

import android.util.Log;
import android.view.KeyEvent;

import org.cocos2dx.lib.CCLuaJavaBridge;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

class LuaGLSurfaceView extends Cocos2dxGLSurfaceView {
	
	 // ===========================================================
	    // Constants
	    // ===========================================================

	private static final String TAG = LuaGLSurfaceView.class.getCanonicalName();
	
	/**
	 * Held only so key handling can queue work through runOnGLThread.
	 */
	private Coclua activity = null;
	
	// ===========================================================
    // Constructors
    // ===========================================================
	public LuaGLSurfaceView(Coclua context) {
		super(context);
		activity = context;
		Log.d(TAG, "new LuaGLSurfaceView");
	}

	@Override
	public boolean onKeyDown(final int pKeyCode, final KeyEvent pKeyEvent) {
		Log.d(TAG, "key pressed: " + pKeyCode);
		// The Lua call is queued on the GL thread rather than made here, so this method returns
		// before the Lua handler runs.
		activity.runOnGLThread(new Runnable() {
			public void run() {
				switch(pKeyCode){
		    		// handle the back button
		    		case KeyEvent.KEYCODE_BACK: {
			    		CCLuaJavaBridge.callLuaGlobalFunctionWithString("onKeyDown", "back");
						break;
		    		}
		    		
					// handle the menu button
					case KeyEvent.KEYCODE_MENU: {
						CCLuaJavaBridge.callLuaGlobalFunctionWithString("onKeyDown", "menu");
						break;
					}
					
					default: {
						break;
					}
		    	}  
			}
		});
		
		
		// The result comes from the base class alone, so the Lua notification never decides
		// whether the key is consumed.
		return super.onKeyDown(pKeyCode, pKeyEvent);
	}

}
