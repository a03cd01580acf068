/*
 * Drives Render on an off-screen image's Graphics and reads pixels back after two updateScreen
 * calls, covering display modes, layers, blends, sprites, turning, scaling, rectangles, lines,
 * raster scroll and text. Colours keep each channel's two low bits clear, so each expected blend
 * is an exact sum of shifted channels. The tests treat x 339 and y 363 as the last column and row,
 * and check that drawing past an edge clips rather than wraps.
 */
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import org.junit.Test;

/*===============================================================================*/

public class RenderTest {
 /**
  * 0x80 halves, quarters and eighths exactly, which the blend checks rely on.
  */
 static final int A = 0x808080;
 static final int B = 0xc0c0c0;
 static final int BG = 0x404040;
 private BufferedImage screen;
 /**
  * open sets screen as well as render, and each later open replaces both.
  */
 private Render render = open(Render.MODE_NML);
 // A 3x1 frame: A, a transparent pixel, then B on the right.
 private final Picture sprite = picture(3,3,1,0xff000000|A,0,0xff000000|B);
/*-------------------------------------------------------------------------------*/

 static Picture picture(int sheetW,int cellW,int cellH,int... argb) {
  // Rows are argb.length/sheetW, so a short array gives fewer rows.
  BufferedImage img = new BufferedImage(sheetW,argb.length/sheetW,BufferedImage.TYPE_INT_ARGB);
  img.setRGB(0,0,sheetW,argb.length/sheetW,argb,0,sheetW);
  try {
   return new Picture(img,cellW,cellH);
  }catch(InterruptedException e) {
   // Wraps the checked exception so picture can be called from a field initialiser.
   throw new AssertionError(e);
  }
 }
/*-------------------------------------------------------------------------------*/

 // A Render on the Graphics of a window-sized image, as a game makes one.
 private Render open(int mode) {
  // Twice the screen in each direction, so the doubled modes fit; TYPE_INT_RGB gives opaque
  // pixels.
  screen = new BufferedImage(680,728,BufferedImage.TYPE_INT_RGB);
  render = new Render(screen.getGraphics(),mode);
  return render;
 }
/*-------------------------------------------------------------------------------*/

 // The image system shows a frame from the second updateScreen on, as in a game loop.
 private void show() {
  render.updateScreen();
  render.updateScreen();
 }
/*-------------------------------------------------------------------------------*/

 private int pixel(int x,int y) {
  // getRGB also returns an alpha byte, which would break comparisons with plain RGB constants.
  return screen.getRGB(x,y)&0xffffff;
 }
/*-------------------------------------------------------------------------------*/

 @Test public void displayModes() {
  // x coordinates, y coordinates, colours, then how many of them to draw.
  render.drawPixels(new int[] {1,339},new int[] {2,363},new int[] {A,B},2);
  show();
  assertEquals(A,pixel(1,2));
  assertEquals(B,pixel(339,363));
  // In normal mode the pixel is not doubled, so 2,4 stays black.
  assertEquals(0,pixel(2,4));

  // Doubled mode: the pixel at 1,2 becomes the 2x2 block from 2,4 to 3,5.
  open(Render.MODE_DBL).drawPixels(new int[] {1},new int[] {2},new int[] {A},1);
  show();
  assertEquals(0,pixel(1,2));
  assertEquals(A,pixel(2,4)); assertEquals(A,pixel(3,4));
  assertEquals(A,pixel(2,5)); assertEquals(A,pixel(3,5));

  // Scanline mode doubles across but fills only the even row of each pair.
  open(Render.MODE_SCN).drawPixels(new int[] {1},new int[] {2},new int[] {A},1);
  show();
  assertEquals(A,pixel(2,4)); assertEquals(A,pixel(3,4));
  assertEquals(0,pixel(2,5)); assertEquals(0,pixel(3,5));
 }
/*-------------------------------------------------------------------------------*/

 @Test public void layers() {
  // While a layer is chosen, clear and drawPixels write into it, not onto the screen.
  render.setBgNo(1);
  render.clear(A);
  render.setBgNo(2);
  render.drawPixels(new int[] {5},new int[] {5},new int[] {B},1);
  render.setBgNo();
  render.clear(BG);
  show();
  // Layer 2's B at 5,5 is not shown until drawBg is called.
  assertEquals(BG,pixel(5,5));

  render.drawBg(1);
  show();
  assertEquals(A,pixel(6,6));

  // Each alpha over BG, from 16 down to the blendN path: the layer's zero pixels stay transparent.
  int [][] blends = {{Render.DRAW_FULL,B},{Render.DRAW_50,0x808080},{Render.DRAW_75,0xa0a0a0},
                     {Render.DRAW_25,0x606060},{Render.DRAW_12,0x505050}};
  // Over BG 0x40 with B 0xc0: half gives 0x80, three quarters 0x90+0x10=0xa0, a quarter
  // 0x30+0x30=0x60, an eighth 0x18+0x38=0x50.
  for(int [] blend : blends) {
   render.clear(BG);
   render.drawBg(2,blend[0]);
   show();
   assertEquals(blend[1],pixel(5,5));
   // 6,6 is 0 in layer 2, so BG shows through it.
   assertEquals(BG,pixel(6,6));
  }

  render.init();
  render.drawBg(1);
  show();
  // After init, layer 1 no longer yields A at 6,6.
  assertEquals(0,pixel(6,6));

  // A layer's own low bits must not spill into the channel below when it is blended.
  render.setBgNo(3);
  render.clear(0xffffff);
  render.setBgNo();
  render.drawBg(3,Render.DRAW_50);
  show();
  // Each channel's 0xff is cut to 0xfc, then halved to 0x7e over the black left by the previous
  // check.
  assertEquals(0x7e7e7e,pixel(6,6));
 }
/*-------------------------------------------------------------------------------*/

 @Test public void fadeOutStepsEachChannelDownByTwo() {
  render.clear(0x030180);
  render.fadeOut();
  show();
  // Red 0x03 and green 0x01 both end at 0 and blue 0x80 at 0x7e, and none borrows from its
  // neighbour.
  assertEquals(0x00007e,pixel(0,0));
 }
/*-------------------------------------------------------------------------------*/

 @Test public void sprites() {
  render.clear(BG);
  render.drawImage(sprite,0,10,10);
  // In normal mode the alpha argument has no effect: 20,10 still shows A.
  render.drawImage(sprite,0,20,10,Render.DRAW_MODE_NORMAL,Render.DRAW_50);
  // Half blend: (0x80+0x40)/2 gives 0x60.
  render.drawImage(sprite,0,30,10,Render.DRAW_MODE_ALPHA,Render.DRAW_50);
  // Adding: A+BG is 0xc0, but B+BG would be 0x100, so it stops at 0xff.
  render.drawImage(sprite,0,40,10,Render.DRAW_MODE_ADD,Render.DRAW_FULL);
  // An eighth of 0x80 plus seven eighths of 0x40 is 0x10+0x38=0x48.
  render.drawImage(sprite,0,50,10,Render.DRAW_MODE_ALPHA,Render.DRAW_12);
  // The colour replaces every opaque pixel, with its low bits cleared to 0x103454; the transparent
  // pixel stays transparent.
  render.drawImage(sprite,0,60,10,Render.DRAW_MODE_NORMAL,Render.DRAW_FULL,0x123457);
  // The 3-wide frame is centred on 100, so A lands at 99 and B at 101.
  render.drawImageCenter(sprite,0,100,100);
  render.drawImage(sprite,0,338,20);
  render.drawImage(sprite,0,-2,30);
  show();
  assertEquals(A,pixel(10,10));
  assertEquals(BG,pixel(11,10));
  assertEquals(B,pixel(12,10));
  assertEquals(A,pixel(20,10));
  assertEquals(0x606060,pixel(30,10));
  assertEquals(0xc0c0c0,pixel(40,10));
  assertEquals(0xffffff,pixel(42,10));
  assertEquals(0x484848,pixel(50,10));
  assertEquals(0x103454,pixel(60,10));
  assertEquals(BG,pixel(61,10));
  assertEquals(A,pixel(99,100));
  assertEquals(B,pixel(101,100));
  // Clipped at the edges, not wrapped onto the next or the last row.
  assertEquals(A,pixel(338,20));
  assertEquals(BG,pixel(0,21));
  assertEquals(B,pixel(0,30));
  assertEquals(BG,pixel(339,29));
 }
/*-------------------------------------------------------------------------------*/

 @Test public void rotatedSprites() {
  // The three angles differ by whole turns and must draw the same.
  render.drawRotImage(sprite,0,100,100,90);
  render.drawRotImage(sprite,0,150,100,450);
  render.drawRotImage(sprite,0,200,100,-270);
  show();
  for(int x = 100;x <= 200;x += 50) {
   // Turned clockwise: the right-hand pixel goes below the centre.
   assertEquals(A,pixel(x,98));
   assertEquals(B,pixel(x,100));
  }
 }
/*-------------------------------------------------------------------------------*/

 @Test public void scaledSprites() {
  // At scale 2.0 the 3x1 frame becomes 6x2 centred on 100,100: A at x 97 to 98, B at 101 to 102,
  // rows 99 and 100.
  render.drawScaledImage(sprite,0,100,100,2.0);
  render.drawRotScaledImage(sprite,0,200,100,90,2.0);
  // The white colour is cut to 0xfc and halved over black to 0x7e.
  render.drawScaledImage(sprite,0,150,150,2.0,Render.DRAW_MODE_ALPHA,Render.DRAW_50,0xffffff);
  show();
  assertEquals(A,pixel(97,99));
  assertEquals(A,pixel(98,100));
  assertEquals(0,pixel(99,99));
  assertEquals(B,pixel(102,100));
  assertEquals(0,pixel(103,100));
  assertEquals(0,pixel(100,98));
  assertEquals(A,pixel(200,96));
  assertEquals(B,pixel(201,101));
  assertEquals(0x7e7e7e,pixel(147,149));
 }
/*-------------------------------------------------------------------------------*/

 @Test public void rectangles() {
  render.clear(BG);
  // The colour's low bits are cleared to A, and the 3x2 rectangle covers x 10 to 12 and y 10 to
  // 11.
  render.fillRect(10,10,3,2,0x808183);
  // Only the outline is drawn: 21,21 is inside and 24 is past the right edge.
  render.drawRect(20,20,4,4,A);
  render.fillRect(30,10,1,1,A,Render.DRAW_MODE_ALPHA,Render.DRAW_50);
  // BG plus an eighth of A: 0x40+0x10=0x50.
  render.fillRect(40,10,1,1,A,Render.DRAW_MODE_ADD,Render.DRAW_12);
  // BG plus half of 0xc0: 0x40+0x60=0xa0.
  render.drawRect(50,10,1,1,0xc0c0c0,Render.DRAW_MODE_ADD,Render.DRAW_50);
  render.fillRect(338,40,5,1,A);
  show();
  assertEquals(A,pixel(10,10));
  assertEquals(A,pixel(12,11));
  assertEquals(BG,pixel(13,10));
  assertEquals(BG,pixel(10,12));
  assertEquals(A,pixel(21,20));
  assertEquals(A,pixel(20,22));
  assertEquals(A,pixel(23,23));
  assertEquals(BG,pixel(21,21));
  assertEquals(BG,pixel(24,22));
  assertEquals(0x606060,pixel(30,10));
  assertEquals(0x505050,pixel(40,10));
  assertEquals(0xa0a0a0,pixel(50,10));
  assertEquals(A,pixel(339,40));
  assertEquals(BG,pixel(0,41));
 }
/*-------------------------------------------------------------------------------*/

 @Test public void linesAndPixels() {
  // The end x is excluded: 10 to 12 are drawn, 13 is not.
  render.drawLineX(10,13,5,A,Render.DRAW_FULL);
  render.drawLineX(330,400,6,A,Render.DRAW_FULL);
  // Half of A over black is 0x40 down to y 22; y 23 is not drawn.
  render.drawLineY(10,20,23,A,Render.DRAW_50);
  render.drawLineY(20,360,400,A,Render.DRAW_FULL);
  render.drawLineX(10,13,8,0xffffff,Render.DRAW_50);
  // 0xfc times three quarters is 0xbd over black.
  render.drawLineY(30,10,12,0xffffff,Render.DRAW_75);
  show();
  assertEquals(A,pixel(10,5));
  assertEquals(A,pixel(12,5));
  assertEquals(0,pixel(13,5));
  assertEquals(A,pixel(339,6));
  assertEquals(0,pixel(0,7));
  assertEquals(0x404040,pixel(10,22));
  assertEquals(0,pixel(10,23));
  assertEquals(A,pixel(20,363));
  assertEquals(0x7e7e7e,pixel(10,8));
  assertEquals(0xbdbdbd,pixel(30,11));

  // Half way between two rows, each of the two gets about half the colour.
  render.drawLine16(100,100,110,105,A,Render.DRAW_MODE_NORMAL);
  // Lies wholly left of the screen, so nothing is drawn at 0,55.
  render.drawLine16(-10,50,-1,60,A,Render.DRAW_MODE_NORMAL);
  render.drawLine16(-5,60,5,60,A,Render.DRAW_MODE_ADD);
  show();
  assertEquals(0x7f7f7f,pixel(100,100));
  assertEquals(0,pixel(100,101));
  assertEquals(0x3f3f3f,pixel(101,100));
  assertEquals(0x404040,pixel(101,101));
  assertEquals(0,pixel(0,55));
  assertEquals(A,pixel(0,60));
  assertEquals(A,pixel(0,61));
 }
/*-------------------------------------------------------------------------------*/

 @Test public void rasterScrollTurnsARow() {
  render.drawPixels(new int[] {0,5},new int[] {10,10},new int[] {A,B},2);
  // Row 10 is turned left by 5 with wrap: B moves from x 5 to x 0, A from x 0 to x 335.
  render.rasterScroll(10,5);
  show();
  assertEquals(B,pixel(0,10));
  assertEquals(A,pixel(335,10));
  // Turning by -5 shows the row as drawn again, with nothing at 335.
  render.rasterScroll(10,-5);
  show();
  assertEquals(A,pixel(0,10));
  assertEquals(B,pixel(5,10));
  assertEquals(0,pixel(335,10));
 }
/*-------------------------------------------------------------------------------*/

 @Test public void text() {
  int [] sheet = new int[256];
  // Glyphs of 2x1: 'A' is A then nothing, 'B' is two of B.
  sheet['A'*2] = 0xff000000|A;
  // The 256-wide sheet of 2x1 cells puts character c's glyph at x c*2.
  sheet['B'*2] = sheet['B'*2+1] = 0xff000000|B;
  Picture font = picture(256,2,1,sheet);

  render.drawString(font,10,10,"AB");
  // "AB" is 4 wide, so centring on 20 starts it at 18.
  render.drawStringCenter(font,20,20,"AB",Render.DRAW_MODE_ALPHA,Render.DRAW_FULL);
  // Doubled to 8x2 and centred on 50,50, it spans x 46 to 53 and y 49 to 50.
  render.drawScaledString(font,50,50,"AB",2.0,Render.DRAW_MODE_ALPHA,Render.DRAW_FULL);
  show();
  assertEquals(A,pixel(10,10));
  assertEquals(0,pixel(11,10));
  assertEquals(B,pixel(12,10));
  assertEquals(B,pixel(13,10));
  assertEquals(A,pixel(18,20));
  assertEquals(B,pixel(20,20));
  assertEquals(A,pixel(46,49));
  assertEquals(A,pixel(47,49));
  assertEquals(A,pixel(46,50));
  assertEquals(0,pixel(48,49));
  assertEquals(B,pixel(50,49));
  assertEquals(B,pixel(53,49));
 }
}
/*===============================================================================*/
