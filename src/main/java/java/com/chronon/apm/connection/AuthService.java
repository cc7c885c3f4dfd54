/*
 * Obtains an authentication token on a background daemon thread and publishes it through volatile
 * fields that sending code reads. initAuth starts that thread only when no live one exists. The
 * thread waits 8 seconds on its first pass, makes sure a data server is chosen, and then retries
 * every 5 seconds until a token arrives. resetAuthToken drops the token and starts a fresh fetch.
 */
package java.com.chronon.apm.connection;

import java.com.chronon.apm.EnvironmentInfo;
import java.com.chronon.apm.Log;
import java.com.chronon.apm.ServiceManager;
import java.com.chronon.apm.utils.APMThreadFactory;

import javax.annotation.CheckForNull;

public class AuthService {

	private final AppID appId;

	@CheckForNull
	private volatile String authToken = null;

	private volatile long authTimeStamp = 0;

	@CheckForNull
	private volatile Thread authThread;

	public AuthService(AppID appID) {
		appId = appID;
	}

	/**
	 * Synchronized so that two callers can't both see no live thread and each start one.
	 */
	synchronized void initAuth() {
		// Copied to a local because the finishing thread may null the volatile field at any
		// moment.
		Thread thread = authThread;
		if (thread == null || !thread.isAlive()) {

			authThread = thread = new APMThreadFactory("Network Authentication Service").newThread(new Runnable() {
				@Override
				public void run() {
					Log.logger.trace("Starting Authetication thread");
					try {
						fetchAuthToken();
					} catch (InterruptedException e) {
						Log.logger.warn(Thread.currentThread().getName() + ' ' + e.getCause());
					}
					// Clearing the field lets the next initAuth start a fresh thread; a newer thread's
					// reference stays.
					synchronized (AuthService.this) {
						if (authThread == Thread.currentThread())
							authThread = null;
					}
				}
			});

			thread.setDaemon(true);
			thread.start();
		}
	}

	private void fetchAuthToken() throws InterruptedException {
		boolean initial = true;
		while (true) {
			EnvironmentInfo environmentInfo = ServiceManager.INSTANCE.getEnvironmentService().getEnvironmentInfo();
			if (initial) {
				initial = false;
				Thread.sleep(8000);
			}

			// Without a reachable data server no token can be requested, so the loop waits 5
			// seconds and tries again.
			if (!DataServerSelectionService.setDataServerIfNeeded(NetworkConnector.useSSL)) {
				Thread.sleep(5000);
				continue;
			} 

			authToken = NetworkConnector.fetchInitialAuthToken(appId, environmentInfo);
			// The timestamp is updated on every attempt, even when no token came back.
			authTimeStamp = System.nanoTime();
			
			if (authToken != null) {
				Log.logger.info("Received Auth Token");
				break;
			}
			Thread.sleep(5000);
		}
	}

	@CheckForNull
	String getAuthToken() {
		return authToken;
	}

	public long getAuthTimeStamp() {
		return authTimeStamp;
	}

	void resetAuthToken() {
		authToken = null;
		// Clearing the field makes initAuth start a new thread even if the old one is still alive;
		// the old thread then leaves the field alone because it no longer matches.
		authThread = null;
		initAuth();
	}
}
