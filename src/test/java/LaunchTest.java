/*
 * Checks that the launched MIDlet rests on the main menu, state 4, with string 28 first and a
 * right soft key set.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LaunchTest extends GameTestCase
{
	@Test
	public void startsOnTheMainMenuWithItsSoftKeys() throws Exception
	{
		assertEquals(4, state());
		short[] menu = (short[]) get(canvas.getScreen(), "mainMenu");
		assertEquals(28, menu[0]);
		assertTrue(canvas.getRightSoftKey() != 0);
		assertNotNull(canvas.getString(28));
	}
}
