/*
 * Opens a window sized to Render's screen, doubled outside normal mode, and hands the canvas's
 * Graphics to Render. It builds an arrow sprite and a 128-character font sheet as Pictures and
 * draws a fixed backdrop into layer 1. It then loops forever: backdrop, turning and doubled arrow,
 * caption, updateScreen.
 */
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Font;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;

/*===============================================================================*/

// The host's part of a game: a window, one sprite, one font and a frame loop around Render.
public final class Example {
 private static Render render;
/*-------------------------------------------------------------------------------*/

 public static void main(String [] args) throws InterruptedException {
  // A first argument that is not a number stops the program with NumberFormatException.
  int mode = args.length > 0 ? Integer.parseInt(args[0]) : Render.MODE_NML;
  int scale = mode == Render.MODE_NML ? 1 : 2;
  Frame frame = new Frame("Render");
  // The window's repaints go to Render once it is made.
  Canvas canvas = new Canvas() {
   // render stays null until main sets it, and the window can repaint before then.
   public void paint(Graphics g) { if(render != null) render.paint(g); }
   public void update(Graphics g) { if(render != null) render.update(g); }
  };

  canvas.setSize(Render.scrnWidth*scale,Render.scrnHeight*scale);
  frame.add(canvas);
  frame.pack();
  frame.addWindowListener(new WindowAdapter() {
   public void windowClosing(WindowEvent e) { System.exit(0); }
  });
  frame.setVisible(true);
  // Made after pack and setVisible, when the canvas is displayable and getGraphics returns a
  // Graphics rather than null.
  render = new Render(canvas.getGraphics(),mode);

  // An arrow pointing right, so that its turning shows.
  BufferedImage sheet = new BufferedImage(32,32,BufferedImage.TYPE_INT_ARGB);
  Graphics g = sheet.getGraphics();
  g.setColor(Color.ORANGE);
  g.fillRect(2,12,18,8);
  g.fillPolygon(new int[] {18,30,18},new int[] {4,16,28},3);
  Picture sprite = new Picture(sheet,32,32);

  // Characters 0 to 127, 16 to a row, each in an 8x16 cell.
  sheet = new BufferedImage(16*8,8*16,BufferedImage.TYPE_INT_ARGB);
  g = sheet.getGraphics();
  g.setColor(new Color(0xe0e0e0));
  g.setFont(new Font(Font.MONOSPACED,Font.PLAIN,12));
  // Character c goes in column c%16 and row c/16, with its baseline 12 down the 16-pixel cell; 'A'
  // (65) is drawn at x 8, y 76.
  for(int c = 0;c < 128;c ++) g.drawString(String.valueOf((char)c),(c%16)*8,(c/16)*16+12);
  Picture font = new Picture(sheet,8,16);

  // Drawing between setBgNo(1) and setBgNo() goes into layer 1, not onto the screen.
  render.setBgNo(1);
  render.clear(0x102040);
  render.fillRect(10,10,320,40,0x305080);
  render.drawRect(4,4,332,356,0xc0c0c0);
  for(int i = 0;i < 6;i ++) render.drawLine16(10,300+i*8,330,180+i*8,0x40c040,Render.DRAW_MODE_NORMAL);
  render.setBgNo();

  for(int ang = 0;;ang += 5) {
   render.drawBg(1);
   // ang grows without bound; the tests show 450 and -270 drawing the same as 90.
   render.drawRotImage(sprite,0,90,150,ang);
   render.drawScaledImage(sprite,0,240,150,2.0);
   render.drawString(font,20,22,"Render mode "+mode);
   render.updateScreen();
   Thread.sleep(33);
  }
 }
}
/*===============================================================================*/
