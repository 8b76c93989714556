/*
 * Shows a splash page on the shared canvas. Paint draws a named PNG resource centred on the screen
 * when it loads and is at most twice the canvas size each way; otherwise it draws a bordered text
 * card of three title lines and a key prompt, using colours and font from Settings and strings
 * from LocaleStrings. Each paint then calls scheduleHide, whose first call starts an 8-second
 * Timer. Either that timer or any key press reaches hide, which cancels the timer and pauses and
 * repaints the canvas. The canvas field is filled only by paint, and the timer only after it, so
 * hide's null check on the timer also keeps it away from an unset canvas.
 */
package unnamed;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen
implements Screen
{
  private int pageColor;
  private MainCanvas canvas;
  /**
   * Null until the first paint; once set it marks that the hide timer was started, which both
   * scheduleHide and hide test.
   */
  private Timer timer;
  private String imageName;
  
  /**
   * Only the image name is kept; it selects the PNG under /TalraRio/.
   */
  public SplashScreen(String image, int screenId)
  {
    imageName = image;
  }
  
  public final void paint(Graphics g)
  {
    // Colours, font and strings are read again on every paint, so changed settings show on the
    // next repaint.
    Settings settings = Settings.getInstance();
    canvas = MainCanvas.getInstance();
    pageColor = settings.getInt("PAGECOLOR");
    int textColor = settings.getInt("TEXTCOLOR");
    int borderColor = settings.getInt("BORDERCOLOR");
    Font font = settings.getFont();
    
    int height = canvas.getHeight();
    int width = canvas.getWidth();
    int fontHeight = font.getHeight();
    
    LocaleStrings localeStrings = LocaleStrings.getInstance();
    String title1 = localeStrings.get("Title1");
    String title2 = localeStrings.get("Title2");
    String title3 = localeStrings.get("Title3");
    String prompt = localeStrings.get("(press_any_key)");
    
    // A prompt wider than the screen is swapped for the shorter variant, which is not measured
    // again.
    if (font.stringWidth(prompt) > width)
    {
      prompt = localeStrings.get("(press_a_key)");
    }
    Image image = null;
    try
    {
      // A missing resource or lack of memory leaves image null, which falls through to the text
      // card.
      image = Image.createImage("/TalraRio/" + imageName + ".png");
    }
    catch (IOException|OutOfMemoryError err)
    {
      image = null;
    }
    int imageHeight = 0;
    int scaleMultiple = 2;
    int imageWidth = 0;
    boolean showImage = image != null;
    if (showImage)
    {
      imageWidth = image.getWidth();
      imageHeight = image.getHeight();
      // Images up to twice the canvas in each direction are shown centred and cropped equally at
      // the edges; e.g. 240x320 on a 176x208 canvas passes (240 ≤ 352, 320 ≤ 416).
      showImage = (imageHeight <= scaleMultiple * height) && (imageWidth <= scaleMultiple * width);
    }
    if (showImage)
    {
      // Only an image narrower or shorter than the canvas leaves bare screen, which is first
      // filled with the image's brighter corner colour.
      if ((imageHeight - height < 0) || (imageWidth - width < 0))
      {
        g.setColor(backgroundColor(image));
        g.fillRect(0, 0, width, height);
      }
      g.drawImage(image, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
    }
    else
    {
      int title1Width = 0;int title2Width = 0;int title3Width = 0;int promptWidth = 0;
      if (title1 != null) {
        title1Width = font.stringWidth(title1);
      }
      if (title2 != null) {
        title2Width = font.stringWidth(title2);
      }
      if (title3 != null) {
        title3Width = font.stringWidth(title3);
      }
      promptWidth = font.stringWidth(prompt);
      int allHeadingMax = title1Width > title2Width ? title1Width : title2Width;allHeadingMax = allHeadingMax > title3Width ? allHeadingMax : title3Width;
      int max = allHeadingMax > promptWidth ? allHeadingMax : promptWidth;
      // Widest of the four lines plus one space on each side.
      max += 2 * font.charWidth(' ');
      int xInset = (width - max) / 2;
      xInset = xInset > 0 ? xInset : 0;
      int yInset = (height - 5 * fontHeight) / 2;
      yInset = yInset > 0 ? yInset : 0;
      int inset = xInset > yInset ? yInset : xInset;
      int taperBorders = 16;
      // Inset is the smaller spare margin, capped at 16 and dropped to 0 when 3 or less; e.g. a
      // 176x208 canvas with a 16-pixel font and a 128-pixel widest line gives xInset 24, yInset
      // (208-80)/2 = 64, inset 24, capped to 16.
      inset = inset > taperBorders ? taperBorders : inset <= 3 ? 0 : inset;
      // The bevel is drawn only for insets of 12 to 16, so the card still clears the 8-pixel bevel
      // bands.
      boolean tapered = inset > taperBorders - 5;
      if (inset > 0)
      {
        g.setColor(borderColor);
        g.fillRect(0, 0, width, height);
        if (tapered)
        {
          int highCol = shadeColor(borderColor, 40);
          int lowCol = shadeColor(borderColor, -40);
          g.setColor(highCol);
          // A pure white highlight starts one pixel in, leaving the outermost row and column in
          // the border colour.
          int adj = highCol == 0xFFFFFF ? 1 : 0;
          g.fillRect(adj, adj, width - adj, 
            taperBorders / 2 - adj);
          g.fillRect(adj, adj, taperBorders / 2 - adj, height - adj);
          g.setColor(lowCol);
          g.fillRect(taperBorders / 2, height - taperBorders / 2, 
            width, height);
          g.fillRect(width - taperBorders / 2, taperBorders / 2, 
            width, height);
          // Each step paints a shorter shadow line in the top-right and bottom-left 8x8 corners,
          // so highlight and shadow meet along a diagonal.
          for (int i = 0; i < taperBorders / 2; i++)
          {
            g.drawLine(width - i, i, width - i, taperBorders / 2);
            g.drawLine(i, height - i, taperBorders / 2, 
              height - i);
          }
          g.setColor(borderColor);
          g.drawLine(0, 0, taperBorders / 2, taperBorders / 2);
          g.drawLine(width, height, width - taperBorders / 2, 
            height - taperBorders / 2);
        }
        g.setColor(pageColor);
        
        // The two outline rectangles step from border to page colour: the outer is the even mix of
        // both, the inner mixes the page colour with that mix, about three quarters page.
        int[] colors = new int[2];
        colors[0] = pageColor;
        colors[1] = borderColor;
        g.fillRect(inset, inset, width - 2 * inset, height - 2 * inset);
        g.setColor(averageColor(colors));
        g.drawRect(inset, inset, 
          width - 2 * inset - 1, height - 2 * inset - 1);
        colors[1] = averageColor(colors);
        g.setColor(averageColor(colors));
        g.drawRect(inset + 1, inset + 1, 
          width - 2 * inset - 3, height - 2 * inset - 3);
      }
      else
      {
        g.setColor(pageColor);
        g.fillRect(0, 0, width, height);
      }
      int totalLines = 4;
      // The height between the vertical insets is split into four equal rows, and top centres the
      // first line in its row; with the numbers above, (208-128)/4 = 20 and top = 64 + 2 = 66.
      int internalHeight = (height - 2 * yInset) / totalLines;
      int top = yInset + (internalHeight - fontHeight) / 2;
      
      g.setFont(font);
      g.setColor(textColor);
      drawText(width / 2, top, internalHeight, g, title1, title2, 
        title3, prompt);
    }
    scheduleHide();
  }
  
  /**
   * Draws up to four centred lines lineHeight apart; a null line is skipped but keeps its slot, so
   * later lines do not move up.
   */
  private static void drawText(int centerX, int top, int lineHeight, Graphics g, String title1, String title2, String title3, String prompt)
  {
    if (title1 != null) {
      g.drawString(title1, centerX, top, Graphics.TOP | Graphics.HCENTER);
    }
    top += lineHeight;
    if (title2 != null) {
      g.drawString(title2, centerX, top, Graphics.TOP | Graphics.HCENTER);
    }
    top += lineHeight;
    if (title3 != null) {
      g.drawString(title3, centerX, top, Graphics.TOP | Graphics.HCENTER);
    }
    top += lineHeight;
    if (prompt != null) {
      g.drawString(prompt, centerX, top, Graphics.TOP | Graphics.HCENTER);
    }
  }
  

  // Lightens (positive percentage) or darkens (negative) a colour by its weighted brightness
  private int shadeColor(int rgb, int percentage)
  {
    int nominalShadeBlack = 0x333333;
    int nominalShadeWhite = 0xEEEEEE;
    rgb &= 0xFFFFFF;
    // Black and white are replaced by near-black or near-white greys, and the percentage is turned
    // back into range at half strength; e.g. -40 on black becomes +20 on 0x333333.
    if (rgb == 0)
    {
      rgb = nominalShadeBlack;
      percentage = percentage < 0 ? -percentage / 2 : percentage;
    }
    if (rgb == 0xFFFFFF)
    {
      rgb = nominalShadeWhite;
      percentage = percentage > 0 ? -percentage / 2 : percentage;
    }
    long r = (rgb >> 16) & 0xFF;long r2 = r * r;
    long g = (rgb >> 8) & 0xFF;long g2 = g * g;
    long b = rgb & 0xFF;long b2 = b * b;
    long max = 0L;long med = 0L;long min = 0L;
    long kMax = 0L;long kMed = 0L;
    long weightBlue = 14222L;long weightGreen = 141066L;long weightRed = 41874L;
    long weightSum = 196985L;
    // Weighted mean of the squared channels, green weighted most and blue least; clamped to at
    // least 1 because later steps divide by it.
    long gAvg = (weightGreen * g2 + weightRed * r2 + 
      weightBlue * b2) / weightSum;
    gAvg = gAvg <= 0L ? 1L : gAvg;
    // The six orderings cover every case, ties included, sorting the squared channels into max,
    // med and min with the weights of the top two.
    if ((r >= g) && (g >= b))
    {
      max = r2;med = g2;min = b2;
      kMax = weightRed;kMed = weightGreen;
    }
    else if ((r >= b) && (b >= g))
    {
      max = r2;med = b2;min = g2;
      kMax = weightRed;kMed = weightBlue;
    }
    else if ((g >= r) && (r >= b))
    {
      max = g2;med = r2;min = b2;
      kMax = weightGreen;kMed = weightRed;
    }
    else if ((g >= b) && (b >= r))
    {
      max = g2;med = b2;min = r2;
      kMax = weightGreen;kMed = weightBlue;
    }
    else if ((b >= g) && (g >= r))
    {
      max = b2;med = g2;min = r2;
      kMax = weightBlue;kMed = weightGreen;
    }
    else if ((b >= r) && (r >= g))
    {
      max = b2;med = r2;min = g2;
      kMax = weightBlue;kMed = weightRed;
    }
    // The max > min test avoids dividing by zero when all three channels are equal, leaving k at
    // the top channel's weight.
    long k = kMax + (max > min ? kMed * (med - min) / (max - min) : 0L);
    
    // delta is the target brightness, scaled by the percentage and kept within 1 to weightSum - 1.
    long delta = gAvg * (100 + percentage) / 100L;
    delta = delta >= weightSum ? weightSum - 1L : delta;
    delta = delta <= 0L ? 1L : delta;
    
    // Algebraically alpha = weightSum * (k - gAvg) and beta = weightSum * (k - delta), so their
    // signs tell whether the old and new brightness lie below k; that pair picks one of the four
    // scaling formulas below.
    long alpha = k * (weightSum - gAvg) - gAvg * (
      weightSum - k);
    long beta = k * (weightSum - delta) - delta * (weightSum - k);
    
    // Each channel keeps its offset from the mean, rescaled for the new brightness; e.g. 0x808080
    // with +40: squared channels 16384, gAvg 16398, k 41874, delta 22957, both signs positive, so
    // rDark gives 22957 - 19 = 22938, whose root 151 yields 0x979797.
    long rDark = delta + (r2 - gAvg) * delta / gAvg;
    long rLight = delta + (r2 - gAvg) * k * (weightSum - delta) / (
      gAvg * (weightSum - k));
    long rNew = alpha > 0L ? beta > 0L ? rDark : 
      rLight : beta > 0L ? delta + (r2 - gAvg) * delta * (weightSum - k) / (
      k * (weightSum - gAvg)) : delta + (
      r2 - gAvg) * (weightSum - delta) / gAvg;
    
    long gDark = delta + (g2 - gAvg) * delta / gAvg;
    long gLight = delta + (g2 - gAvg) * k * (weightSum - delta) / (
      gAvg * (weightSum - k));
    long gNew = alpha > 0L ? beta > 0L ? gDark : 
      gLight : beta > 0L ? delta + (g2 - gAvg) * delta * (weightSum - k) / (
      k * (weightSum - gAvg)) : delta + (
      g2 - gAvg) * (weightSum - delta) / gAvg;
    
    long bDark = delta + (b2 - gAvg) * delta / gAvg;
    long bLight = delta + (b2 - gAvg) * k * (weightSum - delta) / (
      gAvg * (weightSum - k));
    long bNew = alpha > 0L ? beta > 0L ? bDark : 
      bLight : beta > 0L ? delta + (b2 - gAvg) * delta * (weightSum - k) / (
      k * (weightSum - gAvg)) : delta + (
      b2 - gAvg) * (weightSum - delta) / gAvg;
    
    r = integerSqrt(rNew);
    g = integerSqrt(gNew);
    b = integerSqrt(bNew);
    
    // The formulas can leave the squared range, so the roots are clamped to 0..255 before packing.
    r = r > 255L ? 255L : r;
    g = g > 255L ? 255L : g;
    b = b > 255L ? 255L : b;
    r = r < 0L ? 0L : r;
    g = g < 0L ? 0L : g;
    b = b < 0L ? 0L : b;
    return (int)(r << 16 | g << 8 | b);
  }
  
  // Integer square root by Newton's method
  private static long integerSqrt(long c)
  {
    long estimate = c / 2L;
    long precision = estimate + 1L;
    // Stops when estimate squared is at most c and (estimate + 1) squared at least c, e.g. c =
    // 22938 gives 151; the zero check stops the loop before a division by zero.
    while (((estimate * estimate > c) || (precision * precision < c)) && (estimate != 0L))
    {
      estimate = (estimate * estimate + c) / (2L * estimate);
      precision = estimate + 1L;
    }
    return estimate;
  }
  
  // Picks the brighter of the averaged top-left and bottom-right corner colours
  private int backgroundColor(Image image)
  {
    int sampleSize = 2;
    int[] corner = new int[sampleSize * sampleSize];
    // Each getRGB region is a 2x2 corner block, so the image must be at least 2 pixels each way.
    image.getRGB(corner, 0, sampleSize, 0, 0, sampleSize, sampleSize);
    // Alpha is forced opaque; the brightness weights 55, 182 and 18 sum to 255 and favour green.
    int averageTop = 0xFF000000 | averageColor(corner);
    int topBrightness = (averageTop >> 16 & 0xFF) * 55 + 
      (averageTop >> 8 & 0xFF) * 182 + 
      (averageTop & 0xFF) * 18;
    image.getRGB(corner, 0, sampleSize, image.getWidth() - sampleSize, 
      image.getHeight() - sampleSize, sampleSize, sampleSize);
    int averageBottom = 0xFF000000 | averageColor(corner);
    
    // On equal brightness the bottom-right colour is chosen.
    return topBrightness > (averageBottom >> 16 & 0xFF) * 55 + 
      (averageBottom >> 8 & 0xFF) * 182 + 
      (averageBottom & 0xFF) * 18 ? averageTop : averageBottom;
  }
  
  /**
   * Averages each ARGB channel separately with truncating division, e.g. 0xFFFFFF and 0x000000
   * give 0x7F7F7F; an empty array would divide by zero.
   */
  private static int averageColor(int[] color)
  {
    int count = color.length;
    int alpha = 0;
    int r = 0;
    int g = 0;
    int b = 0;
    for (int i = 0; i < count; i++)
    {
      alpha += (color[i] >> 24 & 0xFF);
      r += (color[i] >> 16 & 0xFF);
      g += (color[i] >> 8 & 0xFF);
      b += (color[i] & 0xFF);
    }
    return (0xFF & alpha / count) << 24 | (0xFF & r / count) << 16 | 
      (0xFF & g / count) << 8 | (0xFF & b / count);
  }
  
  public final void onKey(int keyCode)
  {
    // Any key closes the splash at once, before the timer runs out.
    hide();
  }
  
  public final void onCommand(Command c) {}
  
  private void scheduleHide()
  {
    // the first paint starts the one timer; later paints keep it
    if (timer != null) {
      return;
    }
    // The splash stays 8000 ms unless a key hides it sooner.
    int visibleTime = 8000;
    timer = new Timer();
    timer.schedule(new TimerTask()
    {
      public void run()
      {
        // Runs on the Timer's own thread, not the thread that delivers keys.
        hide();
      }
    }, visibleTime);
  }
  
  private void hide()
  {
    // No timer means paint has not run, so canvas is unset and there is nothing to hide.
    if (timer == null) {
      return;
    }
    // Cancelling drops a pending timer run after a key press; the field stays set, so a later
    // paint starts no new timer.
    timer.cancel();
    canvas.pause();
    canvas.repaint();
  }
}
