/*
 * Feeds hand-built error JSON to RestConnection.error and checks which exception class comes out.
 * Code 401 gives TokenInvalidException and other codes give SniffException, and both carry err_msg
 * through getError. When err_code and err_no are both present and disagree, err_code decides.
 */
package com.dorretra.android.http.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.dorretra.android.http.exception.SniffException;
import com.dorretra.android.http.exception.TokenInvalidException;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The error envelope: error() always throws, telling an invalid token from other failures. */
@RunWith(RobolectricTestRunner.class)
public class RestConnectionTest {
	private final RestConnection conn = new RestConnection();

	/**
	 * Returns whichever of the two expected types error() throws. Any other exception propagates
	 * and fails the test, and a normal return fails with its own message. The return after fail is
	 * never reached, because fail throws.
	 */
	private Exception errorOf(String json) throws Exception {
		try {
			conn.error(new JSONObject(json));
		} catch (SniffException | TokenInvalidException e) {
			return e;
		}
		fail("error() returned normally");
		return null;
	}

	@Test
	public void invalidTokenCodeThrowsTokenInvalid() throws Exception {
		Exception e = errorOf("{\"err_no\":\"401\",\"err_msg\":\"Token expired\"}");
		assertEquals(TokenInvalidException.class, e.getClass());
		assertEquals("Token expired", ((TokenInvalidException) e).getError());
		// err_code, when present, is the code that counts
		assertEquals(TokenInvalidException.class, errorOf("{\"err_no\":\"1\",\"err_code\":\"401\",\"err_msg\":\"x\"}").getClass());
		assertEquals(SniffException.class, errorOf("{\"err_no\":\"401\",\"err_code\":\"5\",\"err_msg\":\"x\"}").getClass());
	}

	@Test
	public void otherCodesThrowSniffExceptionWithServerMessage() throws Exception {
		Exception e = errorOf("{\"err_no\":\"3\",\"err_code\":null,\"err_msg\":\"Wrong password\"}");
		assertEquals(SniffException.class, e.getClass());
		assertEquals("Wrong password", ((SniffException) e).getError());
		// Unlike error(), getError only reads err_msg and returns it without throwing.
		assertEquals("Wrong password", conn.getError(new JSONObject("{\"err_no\":\"3\",\"err_msg\":\"Wrong password\"}")));
	}
}
