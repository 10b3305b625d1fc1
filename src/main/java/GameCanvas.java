/*
 * Canvas that runs the game loop on its own thread and passes keys, pointer events and painting to
 * GameScreen2. start launches run, which shows the canvas, sets up fonts and the screen, then
 * ticks until exit sets runState to 1. Hide and show notifications pause the loop between onHide
 * and onShow. Drawing is synchronous: requestRepaint blocks until paint has rendered one frame.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

final class GameCanvas extends Canvas implements Runnable {
   public static GameCanvas instance = null;
   /**
    * 0 while running; exit sets 1 to end the loop.
    */
   private static int runState;
   private static Thread thread;
   public static int screenWidth;
   public static int screenHeight;
   private boolean shown;
   /**
    * Set by system callbacks and read by the loop thread, hence volatile.
    */
   private volatile boolean visible;
   private volatile boolean hidden;
   static boolean firstFrame = true;
   private static GameScreen2 screen;
   private static volatile boolean watchdogSuspended;
   private static volatile long lastTick;
   private static volatile boolean repaintPending;

   public GameCanvas() {
      instance = this;
   }

   public final void start() {
      runState = 0;
      (thread = new Thread(this)).start();
   }

   /**
    * Stores records at once. The loop stops after its current tick and then calls notifyDestroyed.
    */
   public static void exit() {
      runState = 1;
      RecordResource.flush();
   }

   /**
    * A second show with no hide between still goes through hideNotify, so the loop runs onHide and
    * onShow.
    */
   public final void showNotify() {
      if (this.shown) {
         this.hideNotify();
      }

      this.shown = true;
      this.visible = true;
   }

   public final void hideNotify() {
      this.shown = false;
      this.hidden = true;
      this.visible = false;
      RecordResource.flush();
   }

   public static void suspendWatchdog() {
      watchdogSuspended = true;
   }

   public static void resumeWatchdog() {
      // Restarting the timer here keeps time spent suspended from counting as a slow frame.
      lastTick = System.currentTimeMillis();
      watchdogSuspended = false;
   }

   public final void run() {
      try {
         if (PlatformMIDlet.display.getCurrent() != this) {
            PlatformMIDlet.display.setCurrent(this);
         }

         screenWidth = this.getWidth();
         screenHeight = this.getHeight();
         Platform.initFonts();
         screen = new GameScreen2();
         // The watchdog starts suspended and stays that way until resumeWatchdog.
         watchdogSuspended = true;

         while(runState != 1) {
            if (this.hidden) {
               screen.onHide();

               // hidden is cleared before waiting, so a hide that arrives during the wait runs the
               // wait again. The loop goes on only once visible is set.
               while(this.hidden) {
                  this.hidden = false;

                  do {
                     Platform.sleep(100);
                  } while(!this.visible);
               }

               screen.onShow();
            }

            screen.tick();
            if (firstFrame) {
               firstFrame = false;
               requestRepaint();
            }

            // A frame that took too long re-triggers the hide/show cycle
            if (!watchdogSuspended) {
               // More than 2500 ms since the last check calls hideNotify then showNotify. The next
               // pass then runs onHide and onShow with no pause, since visible is already true
               // again.
               if (System.currentTimeMillis() - lastTick > 2500L) {
                  this.hideNotify();
                  this.showNotify();
               }

               lastTick = System.currentTimeMillis();
            }
         }
      } catch (Exception e) {
      }

      // An exception from the loop also ends up here and closes the application.
      PlatformMIDlet.instance.notifyDestroyed();
   }

   public final void keyPressed(int keyCode) {
      int key = mapKey(keyCode);
      if (screen != null) {
         screen.keyPressed(key);
      }
   }

   public final void keyReleased(int keyCode) {
      GameBase.onKeyUp(mapKey(keyCode));
   }

   /**
    * '#' gives 12, '*' gives 11 and '0' to '9' give 1 to 10. Codes -1 to -4 give 17 to 20, -5 to
    * -8 give 16, 14, 15 and 13, and any other code gives -1.
    */
   private static int mapKey(int keyCode) {
      switch(keyCode) {
      case 35:
         return 12;
      case 42:
         return 11;
      case 48:
      case 49:
      case 50:
      case 51:
      case 52:
      case 53:
      case 54:
      case 55:
      case 56:
      case 57:
         return 1 + (keyCode - 48);
      case -1:
      case -2:
      case -3:
      case -4:
         return 16 - keyCode;
      case -5:
         return 16;
      case -6:
         return 14;
      case -7:
         return 15;
      case -8:
         return 13;
      default:
         return -1;
      }
   }

   public final void pointerPressed(int x, int y) {
      screen.pointerPressed(x, y);
   }

   public final void pointerReleased(int x, int y) {
      screen.pointerReleased(x, y);
   }

   public final void pointerDragged(int x, int y) {
      GameScreen2.pointerDragged(x, y);
   }

   public final synchronized void paint(Graphics g) {
      // Paints only when requestRepaint asked for a frame; other repaints from the system draw
      // nothing.
      if (!repaintPending) {
         return;
      }
      Platform.graphics = g;
      Platform.screen.graphics = g;
      screenWidth = this.getWidth();
      screenHeight = this.getHeight();

      try {
         Graphics graphics;
         if ((graphics = Platform.graphics) == null) {
            return;
         }

         // Clears any translation left on the Graphics so rendering starts at the origin.
         graphics.translate(-graphics.getTranslateX(), -graphics.getTranslateY());
         screen.render();
      } catch (Exception e) {
      }

      repaintPending = false;
   }

   /**
    * Blocks the caller: serviceRepaints runs the pending paint, and the loop then waits in 10 ms
    * steps until paint clears the flag.
    */
   public static void requestRepaint() {
      repaintPending = true;
      instance.repaint();
      instance.serviceRepaints();

      while(repaintPending) {
         Platform.sleep(10);
      }

   }

protected final void sizeChanged(int width, int height){}
}
