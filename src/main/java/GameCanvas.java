/*
 * Drives the game screen's frame loop. run reschedules itself through Display.callSerially and
 * asks for a repaint of one region each time, and paint decides what that repaint draws. A few
 * blank full-screen frames come first, counted down by splashFrames; paint then calls
 * game.loadStep once per frame until it reports done, and only after that draws normal frames.
 * Both methods test the same states in the same order (keyboard overlay, then pause, then normal
 * play), so the repainted region matches what paint draws. Key and pointer events go straight to
 * scene, which must be set before the canvas is shown.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public final class GameCanvas extends Canvas implements Runnable {
    public GameScreen game;
    /**
     * These values are shared statically; the offsets shift the game area on screen both for
     * drawing, through translate, and for every repaint region.
     */
    public static int screenWidth, screenHeight, offsetX, offsetY;
    public Display display;
    public GameDisplay scene;

    /**
     * Number of blank frames left before loading begins; run counts it down and showNotify
     * restarts it at 3 whenever the canvas becomes visible again.
     */
    public static int splashFrames = 3;
    public boolean loading = true;

    public final void keyPressed(int keyCode)
    {
     scene.handleKeyPressed(keyCode);
    }

    public final void keyReleased(int keyCode)
    {
        scene.handleKeyReleased(keyCode);
    }

    public final void pointerPressed(int x, int y)
    {
        scene.handlePointerPressed(x, y);
    }

    public final void pointerReleased(int x, int y)
    {
        scene.handlePointerReleased(x, y);
    }

    public GameCanvas(Display display)
    {
      this.display = display;
      screenWidth = getWidth();
      screenHeight = getHeight();
    }

    public final void showNotify()
    {
        splashFrames = 3;
    }

    public final void hideNotify()
    {
        scene.pause();
    }

    public final void start()
    {
        repaintRegion(0, 0, screenWidth, screenHeight);
        display.callSerially(this);
    }

    public final void paint(Graphics g)
    {
        // Published statically so drawing helpers such as ImageHolder.draw use this frame's
        // Graphics.
        GameDisplay.graphics = g;
        scene.beginPaint();

        if(splashFrames != 0)
        {

            GameDisplay.fillBackground(0);
            GameDisplay.setClip(0, 0, screenWidth, screenHeight);
            return;
        }

        g.translate(offsetX, offsetY);

        if(loading == true)
        {
           // Exactly one load step runs per painted frame; loading ends the first time loadStep
           // returns true.
           loading = !game.loadStep();
           return;
        }
        
        scene.resume();

        if(game.keyboardState != null)
        {
            if(game.keyboardState.active)
            {
                GameDisplay.fillRect(0, 0, scene.width, scene.height);
                scene.endPaint();
  return;
            }

        }


            if(game.isPaused == true)
            {
                game.drawFrame();
                return;
            }

        scene.frameDelay = 50L;

        game.runFrame();
        scene.endPaint();
    }

    public final void repaintRegion(int x, int y, int width, int height)
    {
        repaint(x, y, width, height);

    }

    public final void run()
    {
        if(splashFrames != 0)
        {
            splashFrames--;
            // The last splash frame repaints only the game area; with splashFrames now 0, that
            // paint goes on to loading.
            if(splashFrames != 0)
                repaintRegion(0, 0, screenWidth, screenHeight);
            else
                repaintRegion(offsetX, offsetY, scene.width, scene.height);

            display.callSerially(this);
            return;
        }

        if(game.keyboardState != null)
        {
            if(game.keyboardState.active)
            {
                repaintRegion(offsetX, offsetY, scene.width, scene.height);
                display.callSerially(this);
                return;
            }

        }

        if(game.isPaused == true)
        {

            // While paused, only the scene's paused rectangle is refreshed, shifted by the same
            // offsets as the drawing.
            repaintRegion(offsetX + scene.pausedX, offsetY + scene.pausedY, scene.pausedWidth, scene.pausedHeight);
            display.callSerially(this);
            return;
        }
        
        
        repaintRegion(offsetX + scene.repaintX, offsetY + scene.repaintY, scene.repaintWidth, scene.repaintHeight);
        display.callSerially(this);
    }
}
