/*
 * Checks that a Constant keeps its string value, reports the CONSTANT operand type, copies into a
 * distinct but equal operand with the same hash, compares by value (null included), and prints its
 * value in double quotes.
 */
package internal.atlaslite.jcce.expressions.select.structure;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import org.junit.jupiter.api.Test;

class ConstantTest
{
	@Test
	void constantValueTypeCopyAndEquality()
	{
		Constant x = new Constant("x");
		assertEquals("x", x.getValue());
		assertEquals(Operand.Type.CONSTANT, x.getType());
		Operand copy = x.copyOfOperand();
		assertNotSame(x, copy);
		assertEquals(x, copy);
		assertEquals(x.hashCode(), copy.hashCode());
		assertEquals(new Constant((String) null), new Constant((String) null));
		assertNotEquals(x, new Constant("y"));
		assertNotEquals(x, new Constant((String) null));
		assertEquals("\"x\"", x.toString());
	}
}
