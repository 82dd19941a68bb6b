/*
 * Boots the MIDlet once inside MicroEmulator's Headless host and then acts on it from the test
 * thread. Anything that touches game state is queued onto the display's event thread through run,
 * and the helper waits on the game's frame count to know the change has taken effect. Key and
 * touch helpers press, let two frames pass, release and let two more pass, so each press lands in
 * a frame of its own. answer fills and submits the phone's own form that the game opens for text
 * entry.
 */
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test helper: starts the MIDlet once in MicroEmulator's Headless host and works its keys and touch screen. */
public final class Phone
{
    public static MainClass midlet;
    public static GameScreen game;
    public static int startMode;

    public static synchronized void start() throws Exception
    {
        // Synchronized and guarded, so every test class shares one running MIDlet.
        if(midlet != null)
            return;
        Headless.main(new String[] {"--device", "phone/device.xml", "--usesystemclassloader", "MainClass",
            "--propertiesjad", "src/test/resources/upload.jad"});
        waitFor(() -> MIDletBridge.getCurrentMIDlet() != null);
        midlet = (MainClass)MIDletBridge.getCurrentMIDlet();
        game = midlet.gameController;
        // Tests begin only after the intro has ended and the game has chosen a mode.
        waitFor(() -> !game.introPhase && game.mode != 0);
        startMode = game.mode;
    }

    /** Runs the code on the MIDlet's event thread, between two frames. */
    public static void run(Runnable code) throws Exception
    {
        CountDownLatch done = new CountDownLatch(1);
        // callSerially runs the code between frames; the latch turns that into a blocking call
        // with a five-second limit.
        midlet.display.callSerially(() -> { code.run(); done.countDown(); });
        if(!done.await(5, TimeUnit.SECONDS))
            throw new AssertionError("the event thread does not answer");
    }

    public static void frames(int n) throws Exception
    {
        int end = game.frameCount + n;
        // Also returns as soon as the phone's form shows, so a key that opens it does not wait for
        // frames.
        waitFor(() -> game.frameCount >= end || formShowing());
    }

    public static void key(int code) throws Exception
    {
        run(() -> midlet.gameCanvas.keyPressed(code));
        frames(2);
        run(() -> midlet.gameCanvas.keyReleased(code));
        frames(2);
    }

    public static void keys(String digits) throws Exception
    {
        for(int i = 0; i < digits.length(); i++)
            key(digits.charAt(i));
    }

    public static void touch(int x, int y) throws Exception
    {
        run(() -> midlet.gameCanvas.pointerPressed(x, y));
        frames(2);
        run(() -> midlet.gameCanvas.pointerReleased(x, y));
        frames(2);
    }

    public static void mode(int mode) throws Exception
    {
        run(() -> game.setMode(mode));
        frames(3);
    }

    public static boolean formShowing()
    {
        return midlet.inputScreen != null && midlet.inputScreen.showing;
    }

    /** Answers the phone's own form: its text fields take the values, then the named command. */
    public static void answer(String command, String... values) throws Exception
    {
        waitFor(Phone::formShowing);
        InputScreen screen = midlet.inputScreen;
        // The command comes from the form's private field of that name, so the name must match the
        // field exactly.
        java.lang.reflect.Field field = InputScreen.class.getDeclaredField(command);
        field.setAccessible(true);
        javax.microedition.lcdui.Command chosen = (javax.microedition.lcdui.Command)field.get(screen);
        run(() -> {
            for(int i = 0; i < values.length; i++)
                ((javax.microedition.lcdui.TextField)screen.form.get(i)).setString(values[i]);
            screen.commandAction(chosen, screen.form);
        });
        frames(3);
    }

    public static void fill(char[] chars, String value) throws Exception
    {
        run(() -> {
            value.getChars(0, value.length(), chars, 0);
            // The NUL written after the value means chars needs one more entry than the value's
            // length.
            chars[value.length()] = 0;
        });
    }

    public static void waitFor(BooleanSupplier condition) throws Exception
    {
        long end = System.currentTimeMillis() + 15000;
        // Polls every 20 ms and fails after 15 seconds.
        while(!condition.getAsBoolean())
        {
            if(System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }
}
