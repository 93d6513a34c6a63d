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
         // With the TOP|LEFT anchor x and y are the top-left corner; a 40-wide image on a
         // 176-wide screen lands at x = 68.
         graphics.drawImage(this.splash, x, y, Graphics.TOP | Graphics.LEFT);
      }

   }

   // '2' and '3' lower and raise the volume, any other digit, '*' or '#' aborts playback; with no player
   // keys do nothing
   public void keyPressed(int keyCode) {
      if(this.player == null) {
         return;
      }

      if(keyCode == KEY_NUM2) {
         this.player.playUpDown(false);
      } else if(keyCode == KEY_NUM3) {
         this.player.playUpDown(true);
      } else if(keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9 || keyCode == KEY_STAR || keyCode == KEY_POUND) {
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
