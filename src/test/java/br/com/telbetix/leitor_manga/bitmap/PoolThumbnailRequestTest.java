package br.com.telbetix.leitor_manga.bitmap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import org.junit.Test;

public class PoolThumbnailRequestTest {

    @Test
    public void recycleAndDestroyAreRefusedUpToStateTwo() {
        PoolThumbnailRequest request = new PoolThumbnailRequest();
        request.state = 2;
        assertThrows(NullPointerException.class, request::recycle);
        assertThrows(NullPointerException.class, request::destroy);
        assertEquals(2, request.state);
    }

    @Test
    public void recycleSetsFourAndDestroySetsFiveAboveStateTwo() {
        PoolThumbnailRequest request = new PoolThumbnailRequest();
        request.state = 3;
        request.recycle();
        assertEquals(4, request.state);
        request.destroy();
        assertEquals(5, request.state);
    }
}
