import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class MenuCanvas extends Canvas implements Runnable {
   private MessageDialog dialog;
   private int scrollOffset = 0;

   public MenuCanvas() {
   }

   public MenuCanvas(MessageDialog dialog) {
      this.setFullScreenMode(true);
      this.dialog = dialog;
   }

   /**
    * Painting also writes layout into the dialog. textHeight shrinks by the soft-key bar, the title
    * and the progress bar before updatePaging runs, and barFill advances each frame.
    */
   protected final void paint(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.dialog.width, this.dialog.height);
      graphics.setFont(this.dialog.font);
      graphics.setColor(-1);
      graphics.fillRect(0, this.dialog.height - this.dialog.rowHeight, this.dialog.width, this.dialog.rowHeight);
      graphics.setColor(0);
      // Anchor 40 is RIGHT|BOTTOM and 36 is LEFT|BOTTOM; okOnRight swaps which side each label
      // takes.
      graphics.drawString(this.dialog.okLabels[this.dialog.stage][this.dialog.labelColumn], this.dialog.okOnRight ? this.dialog.width - 2 : 2, this.dialog.height - 2, this.dialog.okOnRight ? 40 : 36);
      graphics.drawString(this.dialog.exitLabels[this.dialog.stage][this.dialog.labelColumn], this.dialog.okOnRight ? 2 : this.dialog.width - 2, this.dialog.height - 2, this.dialog.okOnRight ? 36 : 40);
      this.dialog.textHeight = this.dialog.height - (2 + this.dialog.rowHeight);
      int titleHeight = 0;
      if (this.dialog.title != null) {
         graphics.setColor(268435455);
         graphics.fillRect(0, 0, this.dialog.width, this.dialog.rowHeight + 4);
         graphics.setColor(0);
         graphics.drawString(this.dialog.title, (this.dialog.width - this.dialog.measureText(this.dialog.title)) / 2, 2, 0);
         titleHeight = 2 + (this.dialog.rowHeight + 2);
      }

      this.dialog.textHeight = this.dialog.textHeight - titleHeight;
      int barSpace = 0;
      if (this.dialog.showsProgress && this.dialog.stage == 1) {
         graphics.drawRect(this.dialog.marginX, this.dialog.barTop, this.dialog.barWidth, this.dialog.barHeight);
         // The bar fill grows one pixel per paint and wraps past barWidth - 8, while run repaints
         // about every 10 ms.
         ++this.dialog.barFill;
         graphics.setColor(-1);
         if (this.dialog.barFill > this.dialog.barWidth - 8) {
            this.dialog.barFill = 0;
         }

         graphics.fillRect(this.dialog.marginX + 4, this.dialog.barTop + (this.dialog.barHeight - this.dialog.rowHeight) / 2, this.dialog.barFill, this.dialog.rowHeight);
         graphics.setColor(-1);
         barSpace = this.dialog.barHeight + 2;
      }

      this.dialog.textHeight = this.dialog.textHeight - barSpace;
      this.dialog.updatePaging();
      int lineY = titleHeight;
      graphics.setFont(this.dialog.font);
      graphics.setColor(16777215);
      int line = this.scrollOffset;

      // Draws at most maxPageRow + 1 lines starting at scrollOffset. lineY moves before each draw,
      // and anchor 33 is HCENTER|BOTTOM.
      for(int idx = 0; this.dialog.lines != null && line < this.dialog.lines.length && idx <= this.dialog.maxPageRow; ++idx) {
         graphics.drawString(this.dialog.lines[line], this.dialog.width >> 1, lineY = lineY + this.dialog.rowHeight + 2, 33);
         ++line;
      }

      if (this.dialog.scrollable) {
         graphics.setColor(0);
         int centerX = this.dialog.width >> 1;
         // The up arrow shows only when scrolled, and the down arrow only while lines remain below
         // the page.
         if (this.scrollOffset > 0) {
            graphics.fillTriangle(centerX - this.dialog.rowHeight / 2, this.dialog.height - 1 - this.dialog.rowHeight, centerX - this.dialog.rowHeight, this.dialog.height - 1, centerX, this.dialog.height - 1);
         }

         if (this.dialog.lineTotal - (this.scrollOffset + this.dialog.maxPageRow) - 1 > 0) {
            graphics.fillTriangle(centerX + 1, this.dialog.height - 1 - this.dialog.rowHeight, centerX + 1 + this.dialog.rowHeight, this.dialog.height - 1 - this.dialog.rowHeight, centerX + this.dialog.rowHeight / 2, this.dialog.height);
         }
      }

      graphics.setFont(this.dialog.font);
   }

   /**
    * Repaints until the dialog's enabled flag clears; interrupts are ignored.
    */
   public final void run() {
      while(this.dialog.enabled) {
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
      if (y > this.dialog.bottomY) {
         if (x < this.dialog.measureText(this.dialog.okLabels[this.dialog.stage][this.dialog.labelColumn]) + 20) {
            this.keyPressed(this.dialog.leftKey);
         } else if (x > this.dialog.width - this.dialog.measureText(this.dialog.exitLabels[this.dialog.stage][this.dialog.labelColumn]) - 20) {
            this.keyPressed(this.dialog.rightKey);
         } else if (x > (this.dialog.width >> 1) - this.dialog.rowHeight && x <= this.dialog.width >> 1) {
            this.keyPressed(this.dialog.upKey);
         } else if (x > this.dialog.width >> 1 && x <= (this.dialog.width >> 1) + 1 + this.dialog.rowHeight) {
            this.keyPressed(this.dialog.downKey);
         }

      }
   }

   /**
    * Every key is recorded in pressedKey. When scrollable, scrollOffset stays between 0 and lineTotal
    * - maxPageRow - 1.
    */
   protected final void keyPressed(int keyCode) {
      this.dialog.pressedKey = keyCode;
      if (this.dialog.scrollable) {
         if (keyCode == this.dialog.upKey) {
            if (this.scrollOffset > 0) {
               --this.scrollOffset;
            }
         } else if (keyCode == this.dialog.downKey && this.scrollOffset < this.dialog.lineTotal - this.dialog.maxPageRow - 1) {
            ++this.scrollOffset;
         }
      }

   }
}
