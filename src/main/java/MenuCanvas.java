import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MenuCanvas extends Canvas implements Runnable {
   private MessageDialog state;
   private int scrollOffset = 0;

   public MenuCanvas() {
   }

   public MenuCanvas(MessageDialog state) {
      this.setFullScreenMode(true);
      this.state = state;
   }

   /**
    * Painting also writes layout into the dialog. scrollPos shrinks by the soft-key bar, the title
    * and the progress bar before updatePaging runs, and barFill advances each frame.
    */
   protected final void paint(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.state.width, this.state.height);
      graphics.setFont(this.state.font);
      MessageDialog dialog = this.state;
      int height = this.state.height;
      Graphics g1 = graphics;
      MenuCanvas menu = this;
      g1.setColor(-1);
      g1.fillRect(0, menu.state.height - menu.state.rowHeight, menu.state.width, menu.state.rowHeight);
      g1.setColor(0);
      // Anchor 40 is RIGHT|BOTTOM and 36 is LEFT|BOTTOM; okOnRight swaps which side each label
      // takes.
      g1.drawString(menu.state.okLabels[menu.state.stage][menu.state.labelColumn], menu.state.okOnRight ? menu.state.width - 2 : 2, menu.state.height - 2, menu.state.okOnRight ? 40 : 36);
      g1.drawString(menu.state.exitLabels[menu.state.stage][menu.state.labelColumn], menu.state.okOnRight ? 2 : menu.state.width - 2, menu.state.height - 2, menu.state.okOnRight ? 36 : 40);
      dialog.scrollPos = height - (2 + menu.state.rowHeight);
      Graphics g2 = graphics;
      MenuCanvas menu1 = this;
      int titleHeight = 0;
      if (menu1.state.title != null) {
         g2.setColor(268435455);
         g2.fillRect(0, 0, menu1.state.width, menu1.state.rowHeight + 4);
         g2.setColor(0);
         g2.drawString(menu1.state.title, (menu1.state.width - menu1.state.measureText(menu1.state.title)) / 2, 2, 0);
         titleHeight = 2 + (menu1.state.rowHeight + 2);
      }

      int titleOffset = titleHeight;
      this.state.scrollPos = this.state.scrollPos - titleOffset;
      MessageDialog dialog1 = this.state;
      int scrollPos = this.state.scrollPos;
      Graphics g3 = graphics;
      MenuCanvas menu2 = this;
      int sideOffset = 0;
      if (menu2.state.showsProgress && menu2.state.stage == 1) {
         g3.drawRect(menu2.state.marginX, menu2.state.barTop, menu2.state.barWidth, menu2.state.barHeight);
         // The bar fill grows one pixel per paint and wraps past barWidth - 8, while run repaints
         // about every 10 ms.
         ++menu2.state.barFill;
         g3.setColor(-1);
         if (menu2.state.barFill > menu2.state.barWidth - 8) {
            menu2.state.barFill = 0;
         }

         g3.fillRect(menu2.state.marginX + 4, menu2.state.barTop + (menu2.state.barHeight - menu2.state.rowHeight) / 2, menu2.state.barFill, menu2.state.rowHeight);
         g3.setColor(-1);
         sideOffset = menu2.state.barHeight + 2;
      }

      dialog1.scrollPos = scrollPos - sideOffset;
      this.state.updatePaging();
      int textY = titleOffset;
      Graphics g4 = graphics;
      MenuCanvas menu3 = this;
      int lineY = textY;
      g4.setFont(menu3.state.font);
      g4.setColor(16777215);
      int first = menu3.scrollOffset;

      // Draws at most maxPageRow + 1 lines starting at scrollOffset. lineY moves before each draw,
      // and anchor 33 is HCENTER|BOTTOM.
      for(int idx = 0; menu3.state.lines != null && first < menu3.state.lines.length && idx <= menu3.state.maxPageRow; ++idx) {
         g4.drawString(menu3.state.lines[first], menu3.state.width >> 1, lineY = lineY + menu3.state.rowHeight + 2, 33);
         ++first;
      }

      Graphics g5 = g4;
      MenuCanvas menu4 = menu3;
      if (menu4.state.scrollable) {
         g5.setColor(0);
         int centerX = menu4.state.width >> 1;
         // The up arrow shows only when scrolled, and the down arrow only while lines remain below
         // the page.
         if (menu4.scrollOffset > 0) {
            g5.fillTriangle(centerX - menu4.state.rowHeight / 2, menu4.state.height - 1 - menu4.state.rowHeight, centerX - menu4.state.rowHeight, menu4.state.height - 1, centerX, menu4.state.height - 1);
         }

         if (menu4.state.lineTotal - (menu4.scrollOffset + menu4.state.maxPageRow) - 1 > 0) {
            g5.fillTriangle(centerX + 1, menu4.state.height - 1 - menu4.state.rowHeight, centerX + 1 + menu4.state.rowHeight, menu4.state.height - 1 - menu4.state.rowHeight, centerX + menu4.state.rowHeight / 2, menu4.state.height);
         }
      }

      g4.setFont(menu3.state.font);
      int lastY = lineY;
   }

   /**
    * Repaints until the dialog's enabled flag clears; interrupts are ignored.
    */
   public final void run() {
      while(this.state.enabled) {
         this.repaint();

         try {
            Thread.sleep(10L);
         } catch (InterruptedException e) {
         }
      }

   }

   /**
    * A tap below bottomY within the first label's width from the left edge, or the second's from
    * the right, becomes that label's key code; one on the up or down arrow left or right of the
    * centre scrolls.
    */
   public final void pointerPressed(int x, int y) {
      if (y > this.state.bottomY) {
         if (x < this.state.measureText(this.state.okLabels[this.state.stage][this.state.labelColumn]) + 20) {
            this.keyPressed(this.state.leftKey);
         } else if (x > this.state.width - this.state.measureText(this.state.exitLabels[this.state.stage][this.state.labelColumn]) - 20) {
            this.keyPressed(this.state.rightKey);
         } else if (x > (this.state.width >> 1) - this.state.rowHeight && x <= this.state.width >> 1) {
            this.keyPressed(this.state.upKey);
         } else if (x > this.state.width >> 1 && x <= (this.state.width >> 1) + 1 + this.state.rowHeight) {
            this.keyPressed(this.state.downKey);
         }

      }
   }

   /**
    * Every key is recorded in pressedKey. When scrollable, scrollOffset stays between 0 and lineTotal
    * - maxPageRow - 1.
    */
   protected final void keyPressed(int keyCode) {
      this.state.pressedKey = keyCode;
      if (this.state.scrollable) {
         int key = keyCode;
         MenuCanvas menu = this;
         if (key == menu.state.upKey) {
            if (menu.scrollOffset > 0) {
               --menu.scrollOffset;
            }
         } else if (key == menu.state.downKey && menu.scrollOffset < menu.state.lineTotal - menu.state.maxPageRow - 1) {
            ++menu.scrollOffset;
         }
      }

   }
}
