/*
 * Converts a chosen image into a text grid with one character per pixel of a chosen display size.
 * realMain takes the user through Swing dialogs for the input file, the output target, a WxH size
 * and stretch or fit. It then scales the image onto a transparent ARGB canvas of that size.
 * makeColor turns each canvas pixel into a Color, and findClosestColor matches it against the
 * 16-entry COLORS palette using the weighted colorDistance. The pixel is written as that index's
 * MASK character, or as a space if it is fully transparent.
 */
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.imageio.ImageIO;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.filechooser.FileFilter;
import javax.swing.filechooser.FileNameExtensionFilter;

public class Main {

  /**
   * A color's index selects its output character from MASK, so index 0 prints '0' and index 15
   * prints 'f'. MASK needs at least as many characters as this array has entries, or charAt
   * throws.
   */
  private static final Color[] COLORS = new Color[] {
    new Color(240, 240, 240),
    new Color(235, 136, 68),
    new Color(195, 84, 205),
    new Color(102, 137, 211),
    new Color(222, 222, 108),
    new Color(65, 205, 52),
    new Color(216, 129, 152),
    new Color(67, 67, 67),
    new Color(153, 153, 153),
    new Color(40, 118, 151),
    new Color(123, 47, 190),
    new Color(37, 49, 146),
    new Color(81, 48, 26),
    new Color(59, 81, 26),
    new Color(179, 49, 44),
    new Color(0, 0, 0)
  };

  private static final String MASK = "0123456789abcdef";
  
  /**
   * When true, output goes to System.out instead of a file. The save dialog is still shown but its
   * selection is ignored, and no success message appears.
   */
  private static final boolean STDOUT = false;

  /**
   * Главный метод программы
   * 
   * @param args аргументы командной строки
   */
  public static void main(final String[] args) throws Throwable {
    // Any failure, including one from the dialogs or from writing the file, is printed to stderr
    // and also shown as a full stack trace in an error dialog.
    try {
      realMain(args);
    } catch (Throwable e) {
      e.printStackTrace();
      final StringWriter sw = new StringWriter();
      e.printStackTrace(new PrintWriter(sw));
      JOptionPane.showMessageDialog(null, sw.toString(), "Конвертер картинок", JOptionPane.ERROR_MESSAGE);
    }
  }

  public static void realMain(final String[] args) throws Throwable {
    JFileChooser fc = new JFileChooser();
    fc.setFileFilter(new FileNameExtensionFilter("Изображение", "png", "jpg", "jpeg", "gif", "bmp", "wbmp"));
    int ret = fc.showOpenDialog(null);
    if (ret != JFileChooser.APPROVE_OPTION) {
      return;
    }
    final File input = fc.getSelectedFile();
    if (input == null || !input.exists()) {
      return;
    }
    fc = new JFileChooser();
    // Accepts every file, so the user may type any name; the selected file is used exactly as
    // given, with no extension added.
    fc.setFileFilter(new FileFilter() {

      @Override
      public String getDescription() {
        return STDOUT ? "Stdout" : "Изображение .nfp";
      }

      @Override
      public boolean accept(final File f) {
        return true;
      }
    });
    ret = fc.showSaveDialog(null);
    if (ret != JFileChooser.APPROVE_OPTION) {
      return;
    }
    final File output = STDOUT ? null : fc.getSelectedFile();
    if (output == null && !STDOUT) {
      return;
    }
    final int[] size = new int[2];
    // Re-prompts until the text splits on a lowercase x into exactly two positive integers, e.g.
    // 164x81 gives width 164 and height 81. Inputs such as 164X81, 164 x 81 or 0x81 ask again, and
    // Cancel ends the program.
    while (true) {
      String sizeInput = (String) JOptionPane.showInputDialog(
              null,
              "Введите размер дисплея для вывода изображения(например: 164x81):",
              "Конвертер картинок",
              JOptionPane.INFORMATION_MESSAGE,
              null,
              null,
              null
      );
      if (sizeInput == null) {
        return;
      }
      String[] split = sizeInput.split("x");
      if (split.length != 2) {
        continue;
      }

      try {
        size[0] = Integer.parseInt(split[0]);
        size[1] = Integer.parseInt(split[1]);
      } catch (NumberFormatException e) {
        continue;
      }

      if (size[0] <= 0 || size[1] <= 0) {
        continue;
      }
      break;
    }
    int resp = JOptionPane.showOptionDialog(
            null,
            "Растянуть или подогнать изображение?",
            "Конвертер картинок",
            JOptionPane.OK_CANCEL_OPTION,
            JOptionPane.QUESTION_MESSAGE,
            null,
            new String[] {"Растянуть", "Подогнать"},
            "Растянуть"
    );
    // Closing the dialog yields -1, which ends the program; 0 means stretch and 1 means fit.
    if (resp < 0 || resp > 1) {
      return;
    }

    final boolean stretch = resp == 0;
    BufferedImage image;
    try {
      image = ImageIO.read(input);
    } catch (IndexOutOfBoundsException e) {
      // Only this exact exception message is reported as a palette-image problem; any other index
      // error is rethrown to main's handler.
      if ("off < 0 || len < 0 || off + len > b.length!".equals(e.getMessage())) {
        JOptionPane.showMessageDialog(null, "Не используйте изображения, уже содержащие 16-цветную палитру!", "Конвертер картинок", JOptionPane.ERROR_MESSAGE);
        return;
      }
      throw e;
    }
    
    // A new ARGB image starts fully transparent, so areas that fit mode leaves undrawn become
    // spaces in the output.
    final BufferedImage newImg = new BufferedImage(size[0], size[1], BufferedImage.TYPE_INT_ARGB);
    final Graphics2D g = (Graphics2D) newImg.getGraphics();
    // Fit compares cross products instead of ratios. With a 100x100 image and a 164x81 canvas,
    // 100*164 > 100*81, so the image fills the height and its width scales to 100*81/100 = 81. It
    // is then centered from x=(164-81)/2=41 to (164+81)/2=122.
    if (stretch) {
      // --- Это код растягивания ---
      g.drawImage(image, 0, 0, size[0], size[1], 0, 0, image.getWidth(), image.getHeight(), null);
    } else if (image.getHeight() * size[0] > image.getWidth() * size[1]) {
      // --- А это подгоняет картинку, если она не квадратная ---
      g.drawImage(
              image,
              (size[0] - image.getWidth() * size[1] / image.getHeight()) / 2,
              0,
              (size[0] + image.getWidth() * size[1] / image.getHeight()) / 2,
              size[1], 0, 0,
              image.getWidth(),
              image.getHeight(),
              null
      );
    } else {
      // Here the image is relatively wider, so it fills the full width and its scaled height is
      // centered vertically. Integer division can leave margins that differ by one pixel.
      g.drawImage(
              image,
              0,
              (size[1] - image.getHeight() * size[0] / image.getWidth()) / 2,
              size[0],
              (size[1] + image.getHeight() * size[0] / image.getWidth()) / 2,
              0, 0,
              image.getWidth(),
              image.getHeight(),
              null
      );
    }
    g.dispose();
    final PrintWriter pw = STDOUT ? new PrintWriter(System.out) : new PrintWriter(output);
    for (int y = 0; y < newImg.getHeight(); y++) {
      for (int x = 0; x < newImg.getWidth(); x++) {
        final Color color = makeColor(newImg.getRGB(x, y));
        if (color.getAlpha() == 0) {
          pw.print(" ");
          continue;
        }
        pw.print(MASK.charAt(findClosestColor(color, COLORS)));
      }
      // A line break goes between rows but not after the last, so the output has exactly height
      // lines and no trailing newline.
      if (y != newImg.getHeight() - 1) {
        pw.println();
      }
      pw.flush();
    }
    if (!STDOUT) {
      JOptionPane.showMessageDialog(null, "Изображение сконвертировано!", "Конвертер картинок", JOptionPane.INFORMATION_MESSAGE);
    }
  }

  private static float colorDistance(final Color c1, final Color c2) {
    // rmean is the integer-truncated average red, e.g. 255 and 254 give 254. As rmean rises, the
    // red weight grows from 2 to about 3 and the blue weight falls from about 3 to 2, while green
    // stays at 4.
    final float rmean = (c1.getRed() + c2.getRed()) / 2;
    final float r = c1.getRed() - c2.getRed();
    final float g = c1.getGreen() - c2.getGreen();
    final float b = c1.getBlue() - c2.getBlue();
    final float weightR = 2 + rmean / 256;
    final float weightG = 4.0f;
    final float weightB = 2 + (255 - rmean) / 256;
    return (float) Math.sqrt(weightR * r * r + weightG * g * g + weightB * b * b);
  }

  /**
   * Scans the whole palette; the strict less-than keeps the earlier index on ties. colors must
   * have at least one entry.
   */
  private static int findClosestColor(final Color color, final Color[] colors) {
    int closestId = 0;
    float closestDistance = colorDistance(color, colors[0]);
    for (int i = 1; i < colors.length; i++) {
      final float dist = colorDistance(color, colors[i]);
      if (dist < closestDistance) {
        closestId = i;
        closestDistance = dist;
      }
    }
    return closestId;
  }

  private static Color makeColor(final int rgba) {
    // The shift is arithmetic, so alpha 128 to 255 comes out negative (0x80 gives -128) and is
    // replaced with 255, while 0 to 127 pass through. The caller only checks whether alpha is
    // zero.
    final int a = (rgba & 0xFF000000) >> 24;
    return new Color(
            (rgba & 0xFF0000) >> 16,
            (rgba & 0xFF00) >> 8,
            rgba & 0xFF,
            a >= 0 && a <= 255 ? a : 255
    );
  }
  
}
