// Stand-in for the VoltMX runtime (not published): its main Activity, with only what the media libraries call.
package com.konylabs.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.konylabs.vm.Function;

public class KonyMain extends Activity {
	private static KonyMain instance = null;
	private static Handler handler = null;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		instance = this;
		handler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				// Calls the script's function with the bundle's key0 value, if it has one
				if (msg.obj instanceof Function) {
					Bundle data = msg.peekData();
					if (data != null && data.containsKey("key0"))
						((Function) msg.obj).execute(new Object[] { data.get("key0") });
					else
						((Function) msg.obj).execute(new Object[0]);
				}
			}
		};
	}

	public static Context getAppContext() {
		return instance.getApplicationContext();
	}

	public static Context getActContext() {
		return instance;
	}

	/** The runtime's handler on the main looper, which runs script callbacks. */
	public static Handler X() {
		return handler;
	}
}
