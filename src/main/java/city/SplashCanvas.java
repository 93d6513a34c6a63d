package city;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SplashCanvas extends Canvas {
   public Main app = null;
   private MediaPlayerThread player = null;
   private Image splash = null;
   private TextLine background = null;

   public SplashCanvas() {
   }

   public SplashCanvas(MediaPlayerThread player) {
      this.player = player;
   }

   public void setImage(Image splash) {
      this.splash = splash;
      this.repaint();
   }

   public void setBackground(TextLine background) {
      this.background = background;
   }

   public void paint(Graphics graphics) {
      if(this.background != null) {
         // app is read only on this path, so it must be set before a background is.
         int option = this.app.settings.m_aiOption[0];
         this.background.erase(graphics, 0, option, this.getWidth(), this.getHeight(), 0);
      } else {
         graphics.setColor(0);
         graphics.fillRect(graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight());
      }

      if(this.splash != null) {
         int x = (this.getWidth() - this.splash.getWidth()) / 2;
         int y = (this.getHeight() - this.splash.getHeight()) / 2;
         // Anchor 20 is TOP|LEFT, so x and y are the top-left corner; a 40-wide image on a
         // 176-wide screen lands at x = 68.
         graphics.drawImage(this.splash, x, y, 20);
      }

   }

   // '2' and '3' step through playback, any other digit, '*' or '#' aborts it; with no player
   // keys do nothing
   public void keyPressed(int keyCode) {
      if(this.player == null) {
         return;
      }

      if(keyCode == 50) {
         this.player.playUpDown(false);
      } else if(keyCode == 51) {
         this.player.playUpDown(true);
      } else if(keyCode >= 48 && keyCode <= 57 || keyCode == 42 || keyCode == 35) {
         this.player.abort();
      }

   }

   public void hideNotify() {
      // The no-argument constructor leaves player null, so hiding aborts playback only when one
      // was given.
      if(this.player != null) {
         this.player.abort();
      }

   }
}
