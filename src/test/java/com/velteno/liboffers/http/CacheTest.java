/*
 * Checks the Cache singleton: a replaced item wins, an item is kept until a clear whose cutoff
 * passes its expiry, and lookups match whole ids.
 */
package com.velteno.liboffers.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.util.Date;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {

	@Test
	public void keepsAnItemUntilItsExpiryAndDropsItAfter() {
		Cache cache = Cache_.getInstance_(RuntimeEnvironment.getApplication());
		Date expiry = new Date(System.currentTimeMillis() + 60000);
		cache.replaceCacheItemForId("offerdata", "first", expiry);
		// Replacing under the same id overwrites, so only "second" remains.
		cache.replaceCacheItemForId("offerdata", "second", expiry);

		// A cutoff of now keeps an item that expires in a minute.
		cache.clearCacheOfAllItemsExpiringBefore(new Date());
		assertEquals("second", cache.getCacheItemForId("offerdata"));

		// One millisecond past the expiry drops the item: only items expiring before the cutoff
		// go.
		cache.clearCacheOfAllItemsExpiringBefore(new Date(expiry.getTime() + 1));
		assertNull(cache.getCacheItemForId("offerdata"));
	}

	@Test
	public void anItemIsFoundOnlyUnderItsOwnId() {
		Cache cache = Cache_.getInstance_(RuntimeEnvironment.getApplication());
		Date expiry = new Date(System.currentTimeMillis() + 60000);
		cache.replaceCacheItemForId("101", "offer 101", expiry);

		// Ids are matched whole, so "1" does not find the item stored under "101".
		assertNull(cache.getCacheItemForId("1"));
		assertEquals("offer 101", cache.getCacheItemForId("101"));
	}
}
