import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

public class PlayerTest
{
    static GameScreen game;

    @BeforeClass
    public static void start() throws Exception
    {
        Phone.start();
        game = Phone.game;
        Phone.mode(3);
        assertTrue(game.timerEnabled);
    }

    private static void select(int button) throws Exception
    {
        Phone.run(() -> game.selectedSlider = button);
    }

    private static void track(int step, long seconds) throws Exception
    {
        Phone.run(() -> {
            game.currentStep = step;
            game.display.setStep(step, (int)(seconds * 1000000L), false);
        });
        Phone.frames(2);
    }

    private static void hold(int frames) throws Exception
    {
        Phone.run(() -> Phone.midlet.gameCanvas.keyPressed(-5));
        Phone.frames(frames);
        Phone.run(() -> Phone.midlet.gameCanvas.keyReleased(-5));
        Phone.frames(2);
    }

    private static long seconds()
    {
        return game.display.getElapsed() / 1000000L;
    }

    @Test
    public void nextAndPreviousStayInsideTheTenTracks() throws Exception
    {
        track(0, 30);
        select(0);
        Phone.key(-4);
        Phone.key(-4);
        assertEquals(2, game.selectedSlider);
        Phone.key(-5);
        assertEquals(1, game.currentStep);
        assertTrue(seconds() < 2);
        track(9, 30);
        Phone.key(-5);
        assertEquals(9, game.currentStep);
        assertTrue(seconds() < 2);
        select(-2);
        Phone.key(-5);
        assertEquals(8, game.currentStep);
        track(0, 30);
        Phone.key(-5);
        assertEquals(0, game.currentStep);
        assertTrue(seconds() < 2);
    }

    @Test
    public void aTrackThatEndsGoesOnToTheNext() throws Exception
    {
        track(3, game.stepDurations[3] - 1);
        Phone.waitFor(() -> game.currentStep == 4);
        Phone.frames(1);
        assertTrue(game.sliderHeld || game.display.playing);
        assertTrue(seconds() < 2);
    }

    @Test
    public void fastForwardAndRewindCrossTheTrackEdges() throws Exception
    {
        select(1);
        track(5, game.stepDurations[5] - 4);
        hold(8);
        assertEquals(6, game.currentStep);
        select(-1);
        track(6, 3);
        hold(4);
        assertEquals(5, game.currentStep);
        assertTrue(seconds() >= game.stepDurations[5] - 8);
    }

    @Test
    public void musicStopsWhileHiddenAndPlaysOnAfter() throws Exception
    {
        track(2, 10);
        boolean[] paused = new boolean[2];
        long[] elapsed = new long[2];
        Phone.run(() -> {
            Phone.midlet.gameCanvas.hideNotify();
            paused[0] = GameScreen.isPaused;
            paused[1] = game.display.playing;
            elapsed[0] = game.display.getElapsed();
            game.display.sleep(500);
            elapsed[1] = game.display.getElapsed();
        });
        assertTrue(paused[0]);
        assertFalse(paused[1]);
        assertEquals(elapsed[0], elapsed[1], 100000);
        Phone.frames(2);
        assertTrue(game.display.playing);
        assertEquals(2, game.currentStep);
    }
}
