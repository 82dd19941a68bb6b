/*
 * Checks the music screen, mode 3, against real stream timing: next and previous buttons, moving
 * on at a track's end, holding fire to wind across track edges, and stopping while hidden.
 * Positions come from the player's media time, which setup requires to be seekable. Each test
 * places playback with track, which sets the current track and seeks inside it, and picks buttons
 * by setting selectedButton directly.
 */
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
        assertTrue(game.seekable);
    }

    private static void select(int button) throws Exception
    {
        Phone.run(() -> game.selectedButton = button);
    }

    private static void track(int number, long seconds) throws Exception
    {
        Phone.run(() -> {
            game.currentTrack = number;
            // Offsets are in microseconds, the unit playTrack expects.
            game.display.playTrack(number, (int)(seconds * 1000000L), false);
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
        // Two presses right from button 0 reach button 2, whose fire moves to the next track from
        // its start.
        Phone.key(-4);
        Phone.key(-4);
        assertEquals(2, game.selectedButton);
        Phone.key(-5);
        assertEquals(1, game.currentTrack);
        assertTrue(seconds() < 2);
        track(9, 30);
        // On the last track, next restarts it; on track 0, previous does the same.
        Phone.key(-5);
        assertEquals(9, game.currentTrack);
        assertTrue(seconds() < 2);
        select(-2);
        Phone.key(-5);
        assertEquals(8, game.currentTrack);
        track(0, 30);
        Phone.key(-5);
        assertEquals(0, game.currentTrack);
        assertTrue(seconds() < 2);
    }

    @Test
    public void aTrackThatEndsGoesOnToTheNext() throws Exception
    {
        track(3, game.trackDurations[3] - 1);
        Phone.waitFor(() -> game.currentTrack == 4);
        Phone.frames(1);
        assertTrue(game.musicPlaying || game.display.playing);
        assertTrue(seconds() < 2);
    }

    @Test
    public void fastForwardAndRewindCrossTheTrackEdges() throws Exception
    {
        select(1);
        track(5, game.trackDurations[5] - 4);
        // Four seconds before the end, eight frames of held fast forward must carry playback into
        // track 6.
        hold(8);
        assertEquals(6, game.currentTrack);
        select(-1);
        track(6, 3);
        hold(4);
        assertEquals(5, game.currentTrack);
        assertTrue(seconds() >= game.trackDurations[5] - 8);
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
            // Sleeping on the event thread holds off frames, so the media time must move less than
            // 0.1 second over half a second.
            game.display.sleep(500);
            elapsed[1] = game.display.getElapsed();
        });
        assertTrue(paused[0]);
        assertFalse(paused[1]);
        assertEquals(elapsed[0], elapsed[1], 100000);
        Phone.frames(2);
        assertTrue(game.display.playing);
        assertEquals(2, game.currentTrack);
    }
}
