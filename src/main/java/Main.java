/*
 * Shows a `PuzzleCanvas` and runs it on its own thread; `quit` ends the MIDlet.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Main extends MIDlet {
  PuzzleCanvas canvas;
  Display display;
  boolean firstStart = true;

  public Main() {
    display = Display.getDisplay(this);
    canvas = new PuzzleCanvas(this);
  }

  public void startApp() {
    // `startApp` runs again after a pause, and this flag prevents a second canvas thread.
    if (firstStart) {
      display.setCurrent(canvas);

      new Thread(canvas).start();
      firstStart = false;
    }
  }

  public void pauseApp() {
  }

  public void destroyApp(boolean unconditional) {
  }

  public final void quit() {
    System.out.println("destroy");
    destroyApp(false);
    notifyDestroyed();
  }
}
