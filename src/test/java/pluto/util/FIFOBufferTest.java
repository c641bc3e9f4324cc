package pluto.util;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

/** The bounded buffer behind the object pools, statement recycling and the DNS resolver container. */
class FIFOBufferTest {

	@Test
	void fullRefusesEmptyGivesNullAndOrderIsFirstInFirstOut() {
		FIFOBuffer buffer = new FIFOBuffer(2);
		assertNull(buffer.pop());
		assertTrue(buffer.push("a") && buffer.push("b"));
		assertFalse(buffer.push("c"), "full");
		assertEquals("a", buffer.pop());
		assertEquals("b", buffer.pop());
		assertNull(buffer.pop(), "empty");

		FIFOBuffer unbounded = new FIFOBuffer(-1);
		for (int i = 0; i < 100; i++) assertTrue(unbounded.push(i));
	}
}
