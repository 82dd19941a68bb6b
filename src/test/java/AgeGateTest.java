/*
 * Drives the age check through the running MIDlet: a birth date typed in day, month, year order
 * either passes into mode 2 and is saved, or leads to mode 7 with message 0 for a bad date and 1
 * for a minor. A second start reads the save back through a new GameScreen's load steps. The last
 * test calls the date checks directly on dates at the edges of the rules.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Calendar;

import org.junit.BeforeClass;
import org.junit.Test;

public class AgeGateTest
{
    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
    }

    @Test
    public void anAdultsDateIsSavedAndANewStartReadsItBack() throws Exception
    {
        Phone.mode(5);
        // Clearing the first char empties the field on the event thread before the digits are
        // typed; each digit is sent as its character code.
        Phone.run(() -> Phone.game.birthChars[0] = 0);
        Phone.keys("01011990");
        Phone.key(-6);
        assertEquals(2, Phone.game.mode);

        GameScreen restarted = new GameScreen();
        // The load phase is static, so it is reset before the new screen is stepped until loading
        // reports done.
        GameScreen.loadPhase = 0;
        while(!restarted.loadStep())
            ;
        assertTrue(restarted.ageVerified);
        assertEquals("01011990", new String(restarted.birthChars, 0, 8));
    }

    @Test
    public void badAndUnderageDatesShowTheirMessages() throws Exception
    {
        Phone.mode(5);
        Phone.run(() -> Phone.game.birthChars[0] = 0);
        Phone.keys("31131990");
        Phone.key(-6);
        assertEquals(7, Phone.game.mode);
        assertEquals(0, Phone.game.messageIndex);
        Phone.key(-8);
        assertEquals(5, Phone.game.mode);
        Phone.run(() -> Phone.game.birthChars[0] = 0);
        Phone.keys("01012010");
        Phone.key(-6);
        assertEquals(7, Phone.game.mode);
        assertEquals(1, Phone.game.messageIndex);
    }

    private static boolean valid(String date)
    {
        GameScreen screen = Phone.game;
        date.getChars(0, 8, screen.birthChars, 0);
        return screen.isDateFormatValid();
    }

    private static boolean adult(Calendar day)
    {
        GameScreen screen = Phone.game;
        // Builds the date in the field's own day, month, year order; Calendar months count from 0,
        // hence the plus one.
        String date = String.format("%02d%02d%04d", day.get(Calendar.DAY_OF_MONTH), day.get(Calendar.MONTH) + 1, day.get(Calendar.YEAR));
        date.getChars(0, 8, screen.birthChars, 0);
        return screen.isAdult();
    }

    @Test
    public void dateRulesAndTheirEdges() throws Exception
    {
        Phone.mode(1);
        assertTrue(valid("31121900"));
        assertTrue(valid("01012010"));
        assertFalse(valid("00011990"));
        assertFalse(valid("32011990"));
        assertFalse(valid("01131990"));
        assertFalse(valid("01011899"));
        assertFalse(valid("01012011"));

        Calendar day = Calendar.getInstance();
        day.add(Calendar.YEAR, -18);
        // Eighteen years and two weeks ago must count as adult, while seventeen years and eleven
        // months must not.
        day.add(Calendar.DAY_OF_MONTH, -14);
        assertTrue(adult(day));
        day = Calendar.getInstance();
        day.add(Calendar.YEAR, -17);
        day.add(Calendar.MONTH, -11);
        assertFalse(adult(day));
    }
}
