/*
 * Entry point that builds the canvas and GameScreen and links them: the canvas gets the
 * controller's display as its scene and the controller as game, and the controller gets the MIDlet
 * back. startApp shows the canvas and starts its repaint loop, and pauseApp pauses the scene.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class MainClass extends MIDlet {

   public Display display;
   public GameCanvas gameCanvas;
   public InputScreen inputScreen;
   public GameScreen gameController;


   public MainClass()
   {
       display = getDisplay();
       gameCanvas = new GameCanvas(display);
       gameController = new GameScreen();

       gameController.midlet = this;
       gameCanvas.scene = gameController.display;
       gameCanvas.game = gameController;
   }


    public final void startApp() {
        display.setCurrent(gameCanvas);
        gameCanvas.start();
        gameController.display.resume();
    }

    public final void pauseApp() {      
      gameController.display.pause();
    }

    public final void destroyApp(boolean d) {
        notifyDestroyed();
    }

    public final Display getDisplay() {
        return Display.getDisplay(this);
    }

   
}
