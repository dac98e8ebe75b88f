package com.albedor.android.girders.offline;

import com.albedor.android.girders.core.network.http.Http;
import com.albedor.android.girders.core.network.http.HttpConfiguration;
import com.albedor.android.girders.core.network.http.decorator.HttpCacheSupport;
import com.albedor.android.girders.core.network.http.decorator.HttpErrorHandlingSupport;
import com.albedor.android.girders.core.network.http.decorator.HttpJsonSupport;
import com.albedor.android.girders.core.network.http.decorator.HttpXmlSupport;
import com.albedor.android.girders.offline.decorator.HttpLocalResourceSupport;
import com.albedor.android.girders.offline.decorator.HttpOfflineResourcesSupport;

/**
 * This implementation of the {@link com.albedor.android.girders.core.network.http.HttpFactory} adds two more decorators:
 * <ul>
 * <li>{@link com.albedor.android.girders.offline.decorator.HttpLocalResourceSupport}</li>
 * <li>{@link com.albedor.android.girders.offline.decorator.HttpOfflineResourcesSupport}</li>
 */
public class HttpFactory extends com.albedor.android.girders.core.network.http.HttpFactory {

	/**
	 * Each wrapper encloses the previous one, so the last added (cache) is outermost and sees
	 * requests first, while error handling sits closest to the raw Http. Reordering changes which
	 * layer sees raw versus parsed responses.
	 */
	@Override
	public Http wrapWithDefaultStack(Http http, final HttpConfiguration configuration) {
		Http decorated = http;
		if (configuration.getHandleHttpErrors()) {
			decorated = new HttpErrorHandlingSupport(decorated);
		}

		// decorate with the local resource support
		if (configuration.getEnableLocalResourceSupport()) {
			decorated = new HttpLocalResourceSupport(decorated);
		}

		// decorate with the offline resource support
		if (configuration.getEnableOfflineResourcesSupport()) {
			decorated = new HttpOfflineResourcesSupport(decorated, configuration);
		}

		// decorate with the XML parsing if enabled
		if (configuration.getEnableXmlSupport()) {
			decorated = new HttpXmlSupport(decorated);
		}

		// decorate with the JSON parsing if enabled
		if (configuration.getEnableJsonSupport()) {
			decorated = new HttpJsonSupport(decorated, configuration);
		}

		// decorate with the HTTP cache if enabled
		if (configuration.isEnableCacheSupport()) {
			decorated = new HttpCacheSupport(decorated, configuration);
		}

		return decorated;
	}


}
