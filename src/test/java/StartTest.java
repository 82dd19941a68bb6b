/*
 * Starts the shared Phone harness once for the class and checks the game's opening mode and screen
 * size, then drives it with key presses and touches. Both tests share the one game, so the second
 * test sets its own starting mode rather than relying on test order.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
    }

    @Test
    public void firstStartShowsTheAgeGateAtTheScreenSize() throws Exception
    {
        assertEquals(5, Phone.startMode);
        assertEquals(360, Phone.game.screenWidth);
        assertEquals(640, Phone.game.screenHeight);
    }

    @Test
    public void softKeysTouchAndMenuLeadThroughTheScreens() throws Exception
    {
        Phone.mode(5);
        Phone.run(() -> Phone.game.birthChars[0] = 0);
        // Nine digits are typed, but the assertions expect eight to be kept and key -7 to remove
        // the last, leaving seven characters and a zero terminator.
        Phone.keys("010119901");
        Phone.key(-7);
        assertEquals("0101199", new String(Phone.game.birthChars, 0, 7));
        assertEquals(0, Phone.game.birthChars[7]);
        // This restores the eighth digit, so the date is complete before the screen is left.
        Phone.keys("0");
        Phone.touch(60, 610);
        assertEquals(2, Phone.game.mode);
        Phone.touch(280, 610);
        assertEquals(1, Phone.game.mode);
        Phone.touch(100, 155 + 58);
        assertEquals(4, Phone.game.mode);
        Phone.key(-7);
        assertEquals(1, Phone.game.mode);
        Phone.key(-2);
        Phone.key(-2);
        // Two down presses are expected to move menuSelection to 105.
        assertEquals(105, Phone.game.menuSelection);
        Phone.key(-1);
        Phone.key(-1);
        Phone.key(-5);
        assertEquals(4, Phone.game.mode);
        Phone.key(-6);
        assertEquals(1, Phone.game.mode);
    }
}
