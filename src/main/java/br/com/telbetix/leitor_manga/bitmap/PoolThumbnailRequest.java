/*
 * Holds a request's integer state, which recycle and destroy move to 4 or 5 only when the current
 * state is above 2.
 */
package br.com.telbetix.leitor_manga.bitmap;

import androidx.annotation.Keep;

public class PoolThumbnailRequest implements Comparable
{
	// 4 after recycle(), 5 after destroy()
	public int state;
	
	@Override
    public final int compareTo(Object obj) {
		PoolThumbnailRequest other = (PoolThumbnailRequest) obj;
		throw null;
    }
	
	@Keep
	public void destroy() {
		// Any state of 2 or below is rejected here, just as in recycle.
		if (state <= 2) {
			throw null;
		}
		state = 5;
	}
	
	@Keep
	public synchronized void recycle() {
		if (state <= 2) {
			throw null;
		}
		state = 4;
	}
}
