/*
 * Routes process lifecycle events to AppLifecycleListener: ON_START goes to onMoveToForeground,
 * ON_STOP goes to onMoveToBackground, and every other event is ignored. When a logger is supplied,
 * each call runs only if the logger approves it, which stops one method from being invoked twice
 * in a dispatch.
 */
package fr.welmevio.connectedpool.data_model;

import androidx.lifecycle.GeneratedAdapter;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MethodCallsLogger;

public class App_AppLifecycleListener_LifecycleAdapter implements GeneratedAdapter {

	final App.AppLifecycleListener mReceiver;

	App_AppLifecycleListener_LifecycleAdapter(App.AppLifecycleListener receiver) {
		this.mReceiver = receiver;
	}

	@Override
	public void callMethods(LifecycleOwner owner, Lifecycle.Event event, boolean onAny, MethodCallsLogger logger) {
		boolean hasLogger = logger != null;
		// The listener has no ON_ANY method, so the any-event pass does nothing.
		if (onAny) {
			return;
		}
		if (event == Lifecycle.Event.ON_START) {
			if (!hasLogger || logger.approveCall("onMoveToForeground", 1)) {
				mReceiver.onMoveToForeground();
			}
			return;
		}
		if (event == Lifecycle.Event.ON_STOP) {
			if (!hasLogger || logger.approveCall("onMoveToBackground", 1)) {
				mReceiver.onMoveToBackground();
			}
		}
	}
}
