/*
 * Wraps one child screen chosen by mode on activation and forwards update and paint to it while it
 * exists.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class ModeHolder extends BaseScreen {
   private BaseScreen screen;

   public ModeHolder(GameController controller) {
      super(controller);
   }

   /**
    * mode must be 0 (MenuScreen), 1 (MainMenuScreen) or 2 (EndScreen) when activated. Deactivation
    * drops the child and requests GC so it can be reclaimed.
    */
   public final void setActive(boolean active) {
      BaseScreen menu;
      if (active) {
         switch(this.mode) {
         case 0:
            menu = new MenuScreen(this.controller);
            this.screen = menu;
            break;
         case 1:
            this.screen = new MainMenuScreen(this.controller);
            break;
         case 2:
            this.screen = new EndScreen(this.controller);
         }

         this.screen.setActive(true);
      } else {
         this.screen.setActive(false);
         this.screen = null;
         System.gc();
      }
   }

   public final void update() {
      if (this.screen != null) {
         this.screen.update();
      }

   }

   public final void paint(Graphics g) {
      if (this.screen != null) {
         this.screen.paint(g);
      }

   }
}
