/*
 * Checks that each listed wrapper class, once constructed, is found registered with Runtime and
 * recorded by TypeManager as activated.
 */
package dorvetro.integrations;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import dorvetro.integrations.fuseboxx.and.FuseAdListenerAndroid;
import dorvetro.integrations.fuseboxx.and.FuseBoxxListenerAndroid;
import dorvetro.integrations.supersonic.RewardedVideoDelegate;
import dorvetro.integrations.uatracking.NanigansListener;
import dorvetro.integrations.velteno.and.VeltenoOffersListener;
import dorvetro.integrations.velteno.and.VeltenoTermsListener;
import mono.android.Runtime;
import mono.android.TypeManager;
import vallavio.services.gamecenter.google.GoogleCallbackHandler;
import vallavio.services.gamecenter.google.LoadResultCallBack;
import vallavio.services.localnotifications.and.NotificationPublisher;

@RunWith(RobolectricTestRunner.class)
public class CallableWrappersTest {

	@Test
	public void eachWrapperRegistersWithTheRuntimeAndIsActivated() throws Throwable {
		// Nine wrappers, each constructed with no arguments; construction alone must register and
		// activate them.
		Object[] peers = { new VeltenoOffersListener(), new VeltenoTermsListener(), new FuseAdListenerAndroid(), new FuseBoxxListenerAndroid(),
				new RewardedVideoDelegate(), new NanigansListener(), new GoogleCallbackHandler(),
				new LoadResultCallBack(), new NotificationPublisher() };

		for (Object peer : peers) {
			String simpleName = peer.getClass().getSimpleName();
			boolean registered = false;
			// A key matches when the simple name sits between a dot and a comma. For example, a
			// key containing ".NanigansListener," belongs to NanigansListener.
			for (java.util.Map.Entry<String, Class<?>> entry : Runtime.REGISTERED.entrySet()) {
				if (entry.getKey().contains("." + simpleName + ",")) {
					// Every matching key must map to this exact class.
					assertSame(peer.getClass(), entry.getValue());
					registered = true;
				}
			}
			assertTrue(simpleName + " registered", registered);
			// The instance itself, not only its class, must be among those activated.
			assertTrue(simpleName + " activated", TypeManager.ACTIVATED.contains(peer));
		}
	}
}
