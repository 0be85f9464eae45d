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
    * Painting also writes layout into the dialog. textHeight shrinks by the soft-key bar, the title
    * and the progress bar before updatePaging runs, and barFill advances each frame.
    */
   protected final void paint(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, this.state.width, this.state.height);
      graphics.setFont(this.state.font);
      graphics.setColor(-1);
      graphics.fillRect(0, this.state.height - this.state.rowHeight, this.state.width, this.state.rowHeight);
      graphics.setColor(0);
      // Anchor 40 is RIGHT|BOTTOM and 36 is LEFT|BOTTOM; okOnRight swaps which side each label
      // takes.
      graphics.drawString(this.state.okLabels[this.state.stage][this.state.labelColumn], this.state.okOnRight ? this.state.width - 2 : 2, this.state.height - 2, this.state.okOnRight ? 40 : 36);
      graphics.drawString(this.state.exitLabels[this.state.stage][this.state.labelColumn], this.state.okOnRight ? 2 : this.state.width - 2, this.state.height - 2, this.state.okOnRight ? 36 : 40);
      this.state.textHeight = this.state.height - (2 + this.state.rowHeight);
      int titleHeight = 0;
      if (this.state.title != null) {
         graphics.setColor(268435455);
         graphics.fillRect(0, 0, this.state.width, this.state.rowHeight + 4);
         graphics.setColor(0);
         graphics.drawString(this.state.title, (this.state.width - this.state.measureText(this.state.title)) / 2, 2, 0);
         titleHeight = 2 + (this.state.rowHeight + 2);
      }

      this.state.textHeight = this.state.textHeight - titleHeight;
      int sideOffset = 0;
      if (this.state.showsProgress && this.state.stage == 1) {
         graphics.drawRect(this.state.marginX, this.state.barTop, this.state.barWidth, this.state.barHeight);
         // The bar fill grows one pixel per paint and wraps past barWidth - 8, while run repaints
         // about every 10 ms.
         ++this.state.barFill;
         graphics.setColor(-1);
         if (this.state.barFill > this.state.barWidth - 8) {
            this.state.barFill = 0;
         }

         graphics.fillRect(this.state.marginX + 4, this.state.barTop + (this.state.barHeight - this.state.rowHeight) / 2, this.state.barFill, this.state.rowHeight);
         graphics.setColor(-1);
         sideOffset = this.state.barHeight + 2;
      }

      this.state.textHeight = this.state.textHeight - sideOffset;
      this.state.updatePaging();
      int lineY = titleHeight;
      graphics.setFont(this.state.font);
      graphics.setColor(16777215);
      int first = this.scrollOffset;

      // Draws at most maxPageRow + 1 lines starting at scrollOffset. lineY moves before each draw,
      // and anchor 33 is HCENTER|BOTTOM.
      for(int idx = 0; this.state.lines != null && first < this.state.lines.length && idx <= this.state.maxPageRow; ++idx) {
         graphics.drawString(this.state.lines[first], this.state.width >> 1, lineY = lineY + this.state.rowHeight + 2, 33);
         ++first;
      }

      if (this.state.scrollable) {
         graphics.setColor(0);
         int centerX = this.state.width >> 1;
         // The up arrow shows only when scrolled, and the down arrow only while lines remain below
         // the page.
         if (this.scrollOffset > 0) {
            graphics.fillTriangle(centerX - this.state.rowHeight / 2, this.state.height - 1 - this.state.rowHeight, centerX - this.state.rowHeight, this.state.height - 1, centerX, this.state.height - 1);
         }

         if (this.state.lineTotal - (this.scrollOffset + this.state.maxPageRow) - 1 > 0) {
            graphics.fillTriangle(centerX + 1, this.state.height - 1 - this.state.rowHeight, centerX + 1 + this.state.rowHeight, this.state.height - 1 - this.state.rowHeight, centerX + this.state.rowHeight / 2, this.state.height);
         }
      }

      graphics.setFont(this.state.font);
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
         if (keyCode == this.state.upKey) {
            if (this.scrollOffset > 0) {
               --this.scrollOffset;
            }
         } else if (keyCode == this.state.downKey && this.scrollOffset < this.state.lineTotal - this.state.maxPageRow - 1) {
            ++this.scrollOffset;
         }
      }

   }
}
