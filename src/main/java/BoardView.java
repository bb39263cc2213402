/*
 * Draws a ball-and-paddle game held in GameState onto a MIDP Canvas, paces its updates and maps
 * key and pointer input onto it. setCanvas must run first: it sizes an 11 by 25 cell board to the
 * screen, then builds the off-screen board image and the tile, paddle, powerup and ball sprites.
 * Each tick advances the game boostLevel times, copies changed cells into the board image and
 * requests a repaint, while adjustSpeed tunes the returned delay and boostLevel from measured
 * frame times. paint composes the HUD, board image, messages, paddle, balls and powerup; it and
 * drawDirtyCells are synchronized on this view, and key steering changes under the game object's
 * lock.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BoardView {
   /**
    * Eighteen RGB values: entries 0 to 15 colour the tile kinds, and entries 16 and 17 are the two
    * ends of the empty-cell gradient.
    */
   private static final int[] palette;
   private GameState game;
   private Display display;
   private Canvas canvas;
   /**
    * Time anchors for adjustSpeed: when the previous timed tick ran and how long the frame before
    * it took; zero means no measurement yet.
    */
   private long lastTickTime;
   private long frameDuration;
   /**
    * Value tick returns while the game runs; it starts at the game speed and adjustSpeed tunes it.
    */
   private int delay;
   /**
    * Number of game steps each tick runs, from 1 up to 4.
    */
   private int boostLevel;
   /**
    * Counts down ticks to the next periodic full-canvas repaint.
    */
   private int repaintCounter;
   /**
    * Incremented on every tick; its low bits drive the blinking of the ball while paused and of
    * the powerup.
    */
   private int tickCount;
   private int boardX;
   private int boardY;
   private int boardWidth;
   private int boardHeight;
   private int cellWidth;
   private int cellHeight;
   private int canvasWidth;
   private int canvasHeight;
   private int ballSize;
   private int paddleY;
   /**
    * Start and length of the 16-pixel HUD band along the left edge in landscape or the top edge in
    * portrait.
    */
   private int hudOffset;
   private int hudLength;
   private int fontHeight;
   private int charWidth;
   public boolean paused;
   private Image digitsImage;
   private Image boardImage;
   /**
    * Drawing surface of boardImage; drawDirtyCells draws into it and paint blits the whole image.
    */
   private Graphics boardGraphics;
   private Image ballImage;
   private Image ballHighlightImage;
   private Image[] tileImages;
   private Image[] powerupImages;
   private Image[] paddleImages;
   /**
    * From Display.numColors; thresholds of 16, 256 and 16384 choose between monochrome, flat,
    * bevelled and gradient artwork.
    */
   private int colorCount;
   private boolean landscape;
   /**
    * Cleared by the quit inputs, after which tick returns -1.
    */
   private boolean running;
   private boolean useGradient;

   public BoardView(Display display, GameState game) {
      this.game = game;
      this.display = display;
      this.colorCount = this.display.numColors();
   }

   /**
    * Must precede start and paint: layout sizes the board and creates boardImage, and loadImages
    * needs the cell size it settles on.
    */
   public final void setCanvas(Canvas canvas) {
      this.canvas = canvas;
      this.canvasWidth = this.canvas.getWidth();
      this.canvasHeight = this.canvas.getHeight();
      this.frameDuration = this.lastTickTime = 0L;
      this.tickCount = 0;
      this.layout();
      this.loadImages();
   }

   /**
    * Picks the largest cell size at which the board fits with room for the 16-pixel HUD band, then
    * places board and band. Example, 176 by 208 canvas: the first pass tries height 8 (board 176
    * wide, not below 174), the second 7, giving a 154 by 175 board; spare height 33 beats spare
    * width 22, so portrait, boardX 11, boardY 24, hudOffset 10, hudLength 156.
    */
   private void layout() {
      // Cell height: the board has 25 rows
      this.cellHeight = 1 + (this.canvasHeight - 2) / 25;
      boolean fits;
      do {
         --this.cellHeight;
         // Cells are twice as wide as they are high
         this.cellWidth = 2 * this.cellHeight;
         // Floor at a 2 by 1 cell; the loop then ends even if the board still does not fit.
         if (this.cellHeight <= 1 || this.cellWidth <= 2) {
            this.cellWidth = 2;
            this.cellHeight = 1;
         }

         // The board is 11 cells wide and 25 cells high
         this.boardWidth = 11 * this.cellWidth;
         this.boardHeight = 25 * this.cellHeight;
         // The board needs a pixel each side for its frame, and the 16-pixel band must fit beside
         // it in at least one direction.
         fits = this.boardWidth < this.canvasWidth - 2;
         if (fits) {
            fits = this.boardWidth + 16 < this.canvasWidth || this.boardHeight + 16 < this.canvasHeight;
         }
      } while(!fits && this.cellHeight != 1);

      this.boardImage = Image.createImage(this.boardWidth, this.boardHeight);
      this.boardGraphics = this.boardImage.getGraphics();

      // Centre the board in the space left beside the HUD band
      this.landscape = this.canvasWidth - this.boardWidth > this.canvasHeight - this.boardHeight;
      if (this.landscape) {
         this.boardX = 16 + (this.canvasWidth - this.boardWidth - 16) / 2;
         this.boardY = (this.canvasHeight - this.boardHeight) / 2;
         // Large boards get a band matched to the board plus its frame; small ones get a band
         // along the whole canvas edge.
         if (this.boardHeight > 50) {
            this.hudOffset = this.boardY - 1;
            this.hudLength = this.boardHeight + 2;
         } else {
            this.hudOffset = 0;
            this.hudLength = this.canvasHeight;
         }

         this.digitsImage = Sprites.loadImage("/n1.png");
      } else {
         this.boardX = (this.canvasWidth - this.boardWidth) / 2;
         this.boardY = 16 + (this.canvasHeight - this.boardHeight - 16) / 2;
         if (this.boardWidth > 100) {
            this.hudOffset = this.boardX - 1;
            this.hudLength = this.boardWidth + 2;
         } else {
            this.hudOffset = 0;
            this.hudLength = this.canvasWidth;
         }

         this.digitsImage = Sprites.loadImage("/n2.png");
      }

      // The ball is one cell high
      this.ballSize = this.cellHeight;
      // The paddle's y: row 23
      this.paddleY = this.boardY + 23 * this.cellHeight;
      // Message box sizes below come from the default font.
      Font font = this.boardGraphics.getFont();
      this.fontHeight = font.getHeight();
      this.charWidth = font.charWidth('M');
   }

   /**
    * Builds a paddle sprite: a flat fill, then with at least 256 colours a darker bottom and right
    * edge and, for cells of 3 pixels or more, a lighter top and left edge. The highlighted variant
    * adds a centre block from 3/8 to 5/8 of the width, or a white bottom line under 16 colours.
    * Example: width 28 puts the block at x 10, 7 wide.
    */
   private Image createPaddleImage(int width, int height, boolean highlighted) {
      Image image = Image.createImage(width, height);
      Graphics graphics = image.getGraphics();
      graphics.setColor(highlighted ? 14681344 : 208);
      graphics.fillRect(0, 0, width, height);
      if (this.colorCount >= 256 && height >= 2) {
         graphics.setColor(highlighted ? 9765632 : 144);
         graphics.drawLine(1, height - 1, width - 1, height - 1);
         if (this.cellHeight >= 3) {
            graphics.drawLine(width - 1, 1, width - 1, height - 1);
            graphics.setColor(highlighted ? 16716556 : 5263615);
            graphics.drawLine(0, 0, 0, height - 2);
            graphics.drawLine(0, 0, width - 2, 0);
         } else {
            graphics.drawLine(width - 1, 0, width - 1, height - 1);
         }
      }

      if (highlighted) {
         if (this.colorCount < 16) {
            graphics.setColor(16777215);
            graphics.drawLine(1, height - 1, width - 2, height - 1);
         } else {
            graphics.setColor(16776960);
            graphics.fillRect(3 * width / 8, 1, width / 4, height - 2);
         }
      }

      return image;
   }

   /**
    * Builds sprites sized by layout, so it must follow it. The first 16 tileImages entries are the
    * tile kinds; with useGradient, entries 16 to 40 hold one empty-cell tile per board row.
    */
   private void loadImages() {
      int red = 0;
      int green = 0;
      int blue = 0;
      this.useGradient = this.colorCount >= 256 && this.cellHeight >= 3;
      this.tileImages = new Image[this.useGradient ? 41 : 16];

      int tileIndex;
      Graphics graphics;
      for(tileIndex = 0; tileIndex < 16; ++tileIndex) {
         this.tileImages[tileIndex] = Image.createImage(this.cellWidth, this.cellHeight);
         graphics = this.tileImages[tileIndex].getGraphics();
         // Keeps the tile's channels for the bevel shades below; with under 16 colours tile 0 is
         // white and the rest black.
         if (this.colorCount >= 16) {
            int color = palette[tileIndex];
            graphics.setColor(color);
            red = (color & 16711680) >>> 16;
            green = (color & '\uff00') >>> 8;
            blue = color & 255;
         } else {
            graphics.setColor(tileIndex == 0 ? 16777215 : 0);
         }

         graphics.fillRect(0, 0, this.cellWidth, this.cellHeight);
         // Tile 15 is overdrawn with dotted lines (stroke style 1 is DOTTED) in palette[1], or
         // white on monochrome, mixing two colours.
         if (tileIndex == 15) {
            graphics.setStrokeStyle(1);
            graphics.setColor(this.colorCount >= 16 ? palette[1] : 16777215);

            for(int row = 0; row < this.cellHeight; ++row) {
               graphics.drawLine(0, row, this.cellWidth, row);
            }

            graphics.setStrokeStyle(0);
         } else if (this.colorCount < 16 && this.cellHeight > 1) {
            graphics.setColor(16777215);
            if (tileIndex > 2) {
               graphics.fillRect(1, this.cellHeight - 2, this.cellWidth - 2, 1);
            } else if (tileIndex == 2) {
               graphics.fillRect(0, this.cellHeight - 2, 1, 1);
               graphics.fillRect(this.cellWidth - 1, this.cellHeight - 2, 1, 1);
            }
         } else if (this.colorCount >= 256 && this.cellHeight >= 2 && tileIndex != 0) {
            graphics.setColor(2 * red / 3, 2 * green / 3, 2 * blue / 3);
            graphics.drawLine(1, this.cellHeight - 1, this.cellWidth - 1, this.cellHeight - 1);
            if (this.cellHeight >= 3) {
               graphics.drawLine(this.cellWidth - 1, 1, this.cellWidth - 1, this.cellHeight - 1);
               int lightRed = red * 3 / 2 + 12;
               if (lightRed > 255) {
                  lightRed = 255;
               }

               int lightGreen = green * 3 / 2 + 12;
               if (lightGreen > 255) {
                  lightGreen = 255;
               }

               int lightBlue = blue * 3 / 2 + 12;
               if (lightBlue > 255) {
                  lightBlue = 255;
               }

               graphics.setColor(lightRed, lightGreen, lightBlue);
               graphics.drawLine(0, 0, 0, this.cellHeight - 2);
               graphics.drawLine(0, 0, this.cellWidth - 2, 0);
            } else {
               graphics.drawLine(this.cellWidth - 1, 0, this.cellWidth - 1, this.cellHeight - 1);
            }
         }
      }

      // tileIndex is 16 after the loop above, so the gradient tiles land at 16 to 40. Each pixel
      // row is shaded by its absolute board row over 25*cellHeight+2; with cellHeight 7 the range
      // is 177 and the bottom row, 174, gets 174/177 of the way to palette[17].
      if (this.useGradient) {
         // Empty cells take a per-row gradient from palette[16] to palette[17]
         int startRed = (palette[16] & 16711680) >>> 16;
         int startGreen = (palette[16] & '\uff00') >>> 8;
         int startBlue = palette[16] & 255;
         int deltaRed = ((palette[17] & 16711680) >>> 16) - startRed;
         int deltaGreen = ((palette[17] & '\uff00') >>> 8) - startGreen;
         int deltaBlue = (palette[17] & 255) - startBlue;
         int range = 25 * this.cellHeight + 2;

         for(int band = 0; band < 25; ++band) {
            this.tileImages[tileIndex + band] = Image.createImage(this.cellWidth, this.cellHeight);
            graphics = this.tileImages[tileIndex + band].getGraphics();

            for(int row = 0; row < this.cellHeight; ++row) {
               graphics.setColor(startRed + (band * this.cellHeight + row) * deltaRed / range, startGreen + (band * this.cellHeight + row) * deltaGreen / range, startBlue + (band * this.cellHeight + row) * deltaBlue / range);
               graphics.drawLine(0, row, this.cellWidth - 1, row);
               // Below 16384 colours a dotted line in the shade two rows further down is laid over
               // each row, interleaving two shades.
               if (this.colorCount < 16384) {
                  graphics.setStrokeStyle(1);
                  graphics.setColor(startRed + (band * this.cellHeight + row + 2) * deltaRed / range, startGreen + (band * this.cellHeight + row + 2) * deltaGreen / range, startBlue + (band * this.cellHeight + row + 2) * deltaBlue / range);
                  graphics.drawLine(0, row, this.boardWidth - 1, row);
                  graphics.setStrokeStyle(0);
               }
            }
         }
      }

      this.powerupImages = new Image[7];

      // Powerup sprites are flat squares one cell high, black with under 16 colours.
      for(tileIndex = 0; tileIndex < 7; ++tileIndex) {
         this.powerupImages[tileIndex] = Image.createImage(this.cellHeight, this.cellHeight);
         graphics = this.powerupImages[tileIndex].getGraphics();
         graphics.setColor(this.colorCount >= 16 ? powerupColors[tileIndex] : 0);
         graphics.fillRect(0, 0, this.cellHeight, this.cellHeight);
      }

      // Paddles are the full cell height below 4 px, otherwise 4/5 of it. Example: height 7
      // gives 5.
      int paddleHeight = this.cellHeight < 4 ? this.cellHeight : 4 * this.cellHeight / 5;
      // Widths by mode: 2 cells, 2 cells highlighted, 2 cells plus one cell height, 3 cells, 3
      // cells plus one cell height.
      this.paddleImages = new Image[5];
      this.paddleImages[0] = this.createPaddleImage(2 * this.cellWidth, paddleHeight, false);
      this.paddleImages[1] = this.createPaddleImage(2 * this.cellWidth, paddleHeight, true);
      this.paddleImages[2] = this.createPaddleImage(2 * this.cellWidth + this.cellHeight, paddleHeight, false);
      this.paddleImages[3] = this.createPaddleImage(3 * this.cellWidth, paddleHeight, false);
      this.paddleImages[4] = this.createPaddleImage(3 * this.cellWidth + this.cellHeight, paddleHeight, false);
      // A ball PNG named after the pixel size is used if present; otherwise a black square for
      // cells under 3 pixels, else a black disc on white.
      this.ballImage = Sprites.loadImage("/" + Integer.toString(this.ballSize) + ".png");
      if (this.ballImage == null) {
         this.ballImage = Image.createImage(this.ballSize, this.ballSize);
         graphics = this.ballImage.getGraphics();
         graphics.setColor(16777215);
         graphics.fillRect(0, 0, this.ballSize, this.ballSize);
         graphics.setColor(0);
         if (this.cellHeight < 3) {
            graphics.fillRect(0, 0, this.ballSize, this.ballSize);
         } else {
            graphics.fillRect(this.ballSize / 2, this.ballSize / 2, 1, 1);
            graphics.fillArc(0, 0, this.ballSize, this.ballSize, 0, 360);
         }
      }

      // Without its own resource the highlighted ball reuses the plain one.
      this.ballHighlightImage = Sprites.loadImage("/r" + Integer.toString(this.ballSize) + ".png");
      if (this.ballHighlightImage == null) {
         this.ballHighlightImage = this.ballImage;
      }

   }

   /**
    * Draws a rounded box centred on the board, as wide as the title plus two characters and three
    * font lines high, with corner arcs a tenth of the canvas size. Example: GAME with 8-pixel
    * characters gives a 48-pixel box. Under 16 colours the box is black whatever boxColor is.
    */
   private void drawMessage(Graphics graphics, String title, String subtitle, int textColor, int boxColor) {
      graphics.setClip(this.boardX, this.boardY, this.boardWidth, this.boardHeight);
      int boxWidth = this.charWidth * (2 + title.length());
      graphics.setColor(this.colorCount < 16 ? 0 : boxColor);
      graphics.fillRoundRect(this.boardX + this.boardWidth / 2 - boxWidth / 2, this.boardY + this.boardHeight / 2 - 3 * this.fontHeight / 2, boxWidth, this.fontHeight * 3, this.canvasWidth / 10, this.canvasHeight / 10);
      graphics.setColor(textColor);
      // The title sits just above the board centre and the subtitle just below. The clip stays on
      // the board afterwards.
      graphics.drawString(title, this.boardX + this.boardWidth / 2, this.boardY + this.boardHeight / 2, Graphics.HCENTER | Graphics.BOTTOM);
      graphics.drawString(subtitle, this.boardX + this.boardWidth / 2, this.boardY + this.boardHeight / 2 + 1, Graphics.HCENTER | Graphics.TOP);
   }

   // Adjusts the delay and the game steps per frame to the measured frame time
   private void adjustSpeed() {
      // Runs only while game.timingFrames is positive; each call counts it down, and at zero the
      // anchors are cleared and tuning stops.
      long now = System.currentTimeMillis();
      // Needs a previous frame length, so nothing is tuned before the second timed call.
      if (this.frameDuration != 0L) {
         int budget = this.boostLevel * this.game.speed;
         // Averages the latest gap with the previous frame; budget is the speed allowance for
         // boostLevel steps.
         long average = (now - this.lastTickTime + this.frameDuration) / 2L;
         if (average > budget) {
            // While the delay exceeds 2/5 of the budget it shrinks by 1/9 when the average is over
            // 8/7 of the budget, else by 1/25. Example: speed 40, boostLevel 1, delay 40, average
            // 60 gives 420 > 320, so delay becomes 35.
            if (5 * this.delay > 2 * budget) {
               if (7L * average > 8 * budget) {
                  this.delay = 8 * this.delay / 9;
               } else {
                  this.delay = 24 * this.delay / 25;
               }
            } else if (this.boostLevel < 4 && this.game.timingFrames > 20) {
               this.delay = budget + this.game.speed;
               ++this.boostLevel;
            }
         } else {
            // Frames within budget let the delay creep up by 1/30 plus one; 30 becomes 32.
            this.delay = 1 + 31 * this.delay / 30;
         }
      }

      if (--this.game.timingFrames > 0) {
         if (this.lastTickTime != 0L) {
            this.frameDuration = now - this.lastTickTime;
         }

         this.lastTickTime = now;
      } else {
         this.lastTickTime = 0L;
         this.frameDuration = 0L;
      }
   }

   /**
    * Copies changed cells into boardImage only when game.dirty is set, and synchronized with paint
    * so the image is not redrawn mid-blit. Cells are one byte each in rows of 11; rowBase starts
    * at 275, 25 rows of 11, and steps back a row before each read, so each column is walked
    * bottom-up from the right.
    */
   private synchronized void drawDirtyCells() {
      if (this.game.dirty) {
         this.game.dirty = false;
         int x = 11 * this.cellWidth;

         for(int column = 10; column >= 0; --column) {
            x -= this.cellWidth;
            int rowBase = 275;

            for(int row = 24; row >= 0; --row) {
               rowBase -= 11;
               byte cell = this.game.board[column + rowBase];
               // Bit 0x10 marks a cell as drawn
               if ((cell & 16) == 0) {
                  this.game.board[column + rowBase] |= 16;
                  // The low 4 bits pick the tile. An undrawn empty cell reads 0 and takes its
                  // row's gradient tile at 16 + row.
                  this.boardGraphics.drawImage(this.useGradient && cell == 0 ? this.tileImages[16 + row] : this.tileImages[cell & 15], x, row * this.cellHeight, Graphics.TOP | Graphics.LEFT);
               }
            }
         }

      }
   }

   /**
    * Clears the canvas to white, frames the board and draws score and lives in the HUD band.
    */
   private void drawHud(Graphics graphics) {
      graphics.setColor(16777215);
      graphics.fillRect(0, 0, this.canvasWidth, this.canvasHeight);
      graphics.setColor(0);
      graphics.drawRect(this.boardX - 1, this.boardY - 1, this.boardWidth + 1, this.boardHeight + 1);
      // Sets a flag bit above the 20-bit score and bit 8 of lives; tick repaints only the board
      // while both stay set, so clearing either brings back full repaints.
      this.game.score |= 1048576;
      // Score is shown from its low 20 bits, with 5 digits above 9999 and 4 otherwise.
      int score = this.game.score & 1048575;
      this.game.lives |= 256;
      graphics.setColor(12961248);
      if (this.landscape) {
         if (this.colorCount >= 16) {
            graphics.fillRect(0, this.hudOffset, 14, this.hudLength);
         }

         Sprites.drawNumber(score, score > 9999 ? 5 : 4, graphics, 1, this.hudOffset + 2, this.digitsImage, true);
         Sprites.drawNumber(this.game.lives & 255, 1, graphics, 1, this.hudOffset + this.hudLength - 10, this.digitsImage, true);
      } else {
         if (this.colorCount >= 16) {
            graphics.fillRect(this.hudOffset, 0, this.hudLength, 16);
         }

         Sprites.drawNumber(score, score > 9999 ? 5 : 4, graphics, this.hudOffset + 3, 1, this.digitsImage, false);
         Sprites.drawNumber(this.game.lives & 255, 1, graphics, this.hudOffset + this.hudLength - 10, 1, this.digitsImage, false);
      }

      graphics.setClip(0, 0, this.canvasWidth, this.canvasHeight);
   }

   /**
    * The HUD is redrawn only when the clip reaches outside the board, so the board-only repaints
    * from tick skip it.
    */
   public final synchronized void paint(Graphics graphics) {
      int clipX = graphics.getClipX();
      int clipY = graphics.getClipY();
      int clipWidth = graphics.getClipWidth();
      int clipHeight = graphics.getClipHeight();
      if (clipX < this.boardX || clipY < this.boardY || clipX + clipWidth > this.boardX + this.boardWidth || clipY + clipHeight > this.boardY + this.boardHeight) {
         this.drawHud(graphics);
      }

      graphics.drawImage(this.boardImage, this.boardX, this.boardY, Graphics.TOP | Graphics.LEFT);
      // Messages appear only once stage is positive; the game-over box returns early, so paddle,
      // balls and powerup are not drawn over it.
      if (this.game.stage > 0) {
         if (!this.game.running) {
            this.drawMessage(graphics, "GAME", "OVER", 16777056, 14688256);
            return;
         }

         if (this.game.showLevel) {
            this.drawMessage(graphics, "Level", this.game.levelText, 16777056, 8416);
         }
      }

      // Draw the paddle image for the current mode
      int paddleImage = this.game.mode;
      // Example: paddleX 250 with 14-pixel cells puts the paddle 35 pixels from the board's left
      // edge.
      int bx = this.boardX + this.game.paddleX * this.cellWidth / 100;
      // Mode indexes paddleImages, so it must lie in 0..4. paddleX is in hundredths of a cell
      // width.
      graphics.drawImage(this.paddleImages[paddleImage], bx, this.paddleY, Graphics.TOP | Graphics.LEFT);

      // Blinks while paused, shown on even ticks
      if (!this.paused || (this.tickCount & 1) == 0) {
         // Up to five ball slots; a negative x marks an unused one. Example: x 123 with 14-pixel
         // cells gives (1722+50)/100 = 17 pixels.
         Image ballImg = this.game.powerTimer > 0 ? this.ballHighlightImage : this.ballImage;
         for(int ball = 4; ball >= 0; --ball) {
            if (this.game.ballX[ball] >= 0) {
               // Ball x is in hundredths of a cell, rounded to the nearest pixel by +50. Ball y is
               // in fiftieths of a cell height.
               graphics.drawImage(ballImg, this.boardX + (this.game.ballX[ball] * this.cellWidth + 50) / 100, this.boardY + this.game.ballY[ball] * this.cellHeight / 50, Graphics.TOP | Graphics.LEFT);
            }
         }
      }

      // Only the low 4 bits choose the powerup sprite.
      int powerup = this.game.powerupType & 15;
      // The powerup blinks two ticks on and two off. Values of 7 and above have no image and
      // are not drawn.
      if (powerup < 7 && (this.tickCount & 2) == 0) {
         graphics.drawImage(this.powerupImages[powerup], this.boardX + (this.game.powerupX * this.cellWidth + 50) / 100, this.boardY + this.game.powerupY * this.cellHeight / 50, Graphics.TOP | Graphics.LEFT);
      }

   }

   /**
    * One frame step for the caller's loop. It returns 0 once the game has ended, -1 after a quit
    * or any exception, 400 while paused, 3500 on the step that ends the game, and otherwise the
    * tuned delay.
    */
   public final int tick() {
      try {
         ++this.tickCount;
         if (!this.game.running) return 0;
         if (!this.running) return -1;

         // While paused the game does not advance; the board is repainted for blinking and the
         // anchors are cleared so the pause is not timed as a slow frame.
         if (this.paused) {
            this.canvas.repaint(this.boardX, this.boardY, this.boardWidth, this.boardHeight);
            this.frameDuration = this.lastTickTime = 0L;
            return 400;
         } else {
            if (this.game.timingFrames > 0) {
               this.adjustSpeed();
            }

            // Runs boostLevel game steps in this one frame, so slow frames still move the game
            // several steps.
            for (int i = this.boostLevel; i > 0; i--) {
               this.game.tick();
            }

            // A game that ends during these steps gets a full repaint for the game-over box.
            if (!this.game.running) {
               this.canvas.repaint();
               return 3500;
            } else {
               this.drawDirtyCells();
               // Every 12th frame repaints the whole canvas unless both HUD flags are still set;
               // other frames repaint only the board.
               if (--this.repaintCounter <= 0) {
                  this.repaintCounter = 12;
                  if ((this.game.score & 1048576) != 0 && (this.game.lives & 256) != 0) {
                     this.canvas.repaint(this.boardX, this.boardY, this.boardWidth, this.boardHeight);
                  } else {
                     this.canvas.repaint();
                  }
               } else {
                  this.canvas.repaint(this.boardX, this.boardY, this.boardWidth, this.boardHeight);
               }

               return this.delay;
            }
         }
      } catch (Exception e) {
         return -1;
      }
   }

   /**
    * paused is decided from game.stage as it is before setActive runs; game.speed is read after
    * it, so the delay starts from the speed setActive leaves.
    */
   public final void start(boolean newGame, int difficulty) {
      this.running = true;
      // A continued game starts paused while its ball is in play; a new game never does.
      this.paused = !newGame && this.game.stage <= 0;
      this.game.setActive(newGame, difficulty);
      // Tuning starts over at one step per frame, and a zero counter makes the first tick check
      // for a full repaint.
      this.boostLevel = 1;
      this.delay = this.game.speed;
      this.repaintCounter = 0;
      this.lastTickTime = 0L;  // reset the time anchors
      this.frameDuration = 0L;
      // Fills boardImage before the canvas is shown.
      this.drawDirtyCells();
      this.display.setCurrent(this.canvas);
   }

   public final void pause() {
      this.paused = true;
   }

   /**
    * Any press also unpauses, and any release clears steering and fire. Example on a 176 by 208
    * canvas: a press at (120, 50) steers right and requests fire.
    */
   public final void onPointer(int x, int y, boolean pressed) {
      if (pressed) {
         this.paused = false;
         // A press in the top-left 9x9 pixels quits. Otherwise the half that was touched sets the
         // steering, and the top third also sets fireRequested.
         if (x < 9 && y < 9) {
            this.running = false;
            return;
         }

         this.game.steer = x < this.canvasWidth / 2 ? -1 : 1;
         this.game.fireRequested = y < this.canvasHeight / 3;
      } else {
         this.game.steer = 0;
         this.game.fireRequested = false;
      }

   }

   /**
    * Star toggles pause and pound quits before anything else; any other press unpauses. Steering
    * and fire then change under the game's lock.
    */
   public final void onKey(int keyCode, int gameAction, boolean pressed) {
      if (pressed) {
         if (keyCode == Canvas.KEY_POUND) {
            this.running = false;
            return;
         }

         if (keyCode == Canvas.KEY_STAR) {
            this.paused = !this.paused;
            return;
         }

         if (this.paused) {
            this.paused = false;
         }
      }

      synchronized(this.game) {
         switch (gameAction) {
            case Canvas.UP:
            case Canvas.FIRE:
               if (pressed) {
                  this.game.fireRequested = true;
               }

               return;
            case Canvas.LEFT:
               if (pressed) {
                  this.game.steer = -1;
               } else if (this.game.steer < 0) {
                  this.game.steer = 0;
               }

               return;
            case Canvas.RIGHT:
               if (pressed) {
                  this.game.steer = 1;
               } else if (this.game.steer > 0) {
                  this.game.steer = 0;
               }

               return;
            default:
               switch (keyCode) {
                  // Key code -12 quits on press or on release.
                  case -12:
                     this.running = false;
                     return;
                  // Number keys 1 and 4 mirror LEFT and 3 and 6 mirror RIGHT, reached when the key
                  // maps to no handled game action.
                  case Canvas.KEY_NUM1:
                  case Canvas.KEY_NUM4:
                     if (pressed) {
                        this.game.steer = -1;
                     } else if (this.game.steer < 0) {
                        this.game.steer = 0;
                     }

                     return;
                  case Canvas.KEY_NUM3:
                  case Canvas.KEY_NUM6:
                     if (pressed) {
                        this.game.steer = 1;
                     } else if (this.game.steer > 0) {
                        this.game.steer = 0;
                     }

                     return;
                  default:
                     return;
               }
         }
      }
   }

   /**
    * Seven flat colours for the powerup sprites, one per powerup type below 7.
    */
   private static final int[] powerupColors = new int[]{40960, 4288, 14681344, 33023, 6312016, 14721024, 11534496};

   static {
      palette = new int[]{10551295, 15787520, 11579568, 7368816, 14681344, 149, 20704, 40960, 5271552, 13135920, 10485920, 7352432, 7356464, 3162224, 8396800, 14681600, 15790335, 7405456};
   }
}
