/*
 * Exercises the registration form, mode 6, field by field: OK or fire on a focused text field
 * opens the phone's form, whose OK copies the answer into the field and whose cancel leaves it as
 * it was. Field 7 opens the country picker, mode 8, and field 9 submits, refusing a missing field,
 * a bad date or a minor with messages 2, 0 and 1 in mode 7. Back returns to the form each time.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class RegistrationTest
{
    static GameScreen game;

    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
        game = Phone.game;
    }

    static void form(int focus) throws Exception
    {
        Phone.run(() -> {
            // pendingFocus is set before the mode change so the form opens on that field.
            Phone.game.pendingFocus = focus;
            Phone.game.setMode(6);
        });
        Phone.frames(3);
        assertEquals(focus, Phone.game.focusIndex);
    }

    @Test
    public void aTextFieldTakesThePhonesFormAndItsCancelChangesNothing() throws Exception
    {
        Phone.fill(game.surnameChars, "Lee");
        form(1);
        Phone.key(-6);
        Phone.answer("okCommand", "Ann");
        assertEquals("Ann", game.display.toStr(game.firstNameChars));
        // An accepted answer moves focus on to the next field, while a cancel keeps it in place.
        assertEquals(2, game.focusIndex);
        Phone.key(-5);
        Phone.answer("cancelCommand", "Zed");
        assertEquals("Lee", game.display.toStr(game.surnameChars));
        assertEquals(2, game.focusIndex);
        form(5);
        Phone.key(-6);
        Phone.answer("okTextCommand", "0123456789");
        assertEquals("0123456789", game.display.toStr(game.phoneChars));
        form(8);
        Phone.key(-6);
        // Day, month and year items are joined zero-padded into one date; empty items give
        // 01012010.
        Phone.answer("okDmyCommand", "2", "3", "1980");
        assertEquals("02031980", game.display.toStr(game.birthChars));
        form(8);
        Phone.key(-6);
        Phone.answer("okDmyCommand", "", "", "");
        assertEquals("01012010", game.display.toStr(game.birthChars));
    }

    @Test
    public void thePickerSetsTheChosenCountry() throws Exception
    {
        form(7);
        Phone.key(-6);
        assertEquals(8, game.mode);
        Phone.key(-2);
        Phone.key(-2);
        Phone.key(-2);
        Phone.key(-5);
        assertEquals(6, game.mode);
        // Three downs then fire choose index 3, and focus returns to the picker's field.
        assertEquals(3, game.countryIndex);
        assertEquals(7, game.focusIndex);
    }

    @Test
    public void submitRefusesAMissingFieldABadDateAndAMinor() throws Exception
    {
        Phone.fill(game.firstNameChars, "Ann");
        Phone.fill(game.surnameChars, "");
        Phone.fill(game.emailChars, "ann@example.org");
        Phone.fill(game.phoneChars, "0123");
        Phone.fill(game.birthChars, "01011990");
        form(9);
        Phone.key(-6);
        assertEquals(7, game.mode);
        assertEquals(2, game.messageIndex);
        Phone.key(-8);
        assertEquals(6, game.mode);

        Phone.fill(game.surnameChars, "Lee");
        Phone.fill(game.birthChars, "31131990");
        form(9);
        Phone.key(-6);
        assertEquals(0, game.messageIndex);
        Phone.key(-8);
        assertEquals(6, game.mode);

        Phone.fill(game.birthChars, "01012010");
        form(9);
        Phone.key(-6);
        assertEquals(1, game.messageIndex);
        Phone.key(-8);
        assertEquals(6, game.mode);
    }
}
