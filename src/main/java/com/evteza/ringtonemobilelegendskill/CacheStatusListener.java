/*
 * Callback that AudioCacheMap.setStatus calls only when a key's status actually changes.
 */
package com.evteza.ringtonemobilelegendskill;

interface CacheStatusListener
{
	void onStatusChanged(String key, CacheItem.CacheStatus status);
}
