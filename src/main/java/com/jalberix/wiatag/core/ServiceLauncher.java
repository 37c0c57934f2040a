/*
 * Contract for starting and stopping a service and reporting which service class it manages.
 */
package com.jalberix.wiatag.core;

import android.content.Context;

public interface ServiceLauncher {
	void start(Context context);

	void stop(Context context);

	Class getServiceClass();
}
