/*
 * Drives the converter program through its Swing dialogs by starting a helper thread that answers
 * each dialog in turn, then checks the text file written and the messages shown. Each test builds
 * a PNG from a colour function, runs the program with answers for the input chooser, output
 * chooser, size prompt, mode and final message, and compares the output text. Dialogs are found by
 * polling open windows and answered on the event thread.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.IntBinaryOperator;

import javax.imageio.ImageIO;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.function.ThrowingRunnable;
import org.junit.rules.TemporaryFolder;
import org.junit.rules.Timeout;

public class MainTest {

  /**
   * Fully opaque ARGB colours; the tests expect red to become 'e' and blue to become 'b'.
   */
  private static final int RED = 0xFFFF0000;
  private static final int BLUE = 0xFF0000FF;

  @Rule
  public final TemporaryFolder temp = new TemporaryFolder();

  /**
   * Caps the whole test, including the 10-second wait for the answering thread.
   */
  @Rule
  public final Timeout timeout = Timeout.seconds(60);

  @Test
  public void stretchWritesTheNearestPaletteDigitOrASpaceForEachPixel() throws Throwable {
    // Row 0 is red, white, black, transparent and becomes "e0f " (alpha 0 gives a space); row 1 is
    // green, blue, yellow, orange and becomes "5b41".
    final int[] pixels = {RED, 0xFFFFFFFF, 0xFF000000, 0, 0xFF00FF00, BLUE, 0xFFFFFF00, 0xFFFF8000};
    final File input = png(4, 2, (x, y) -> pixels[y * 4 + x]);
    final File output = new File(temp.getRoot(), "out.nfp");
    final List<String> messages = answer(() -> Main.realMain(new String[0]),
            input.getPath(), output.getPath(), "4x2", "Растянуть", "OK");
    assertEquals("e0f \n5b41", read(output));
    assertEquals("Конвертер картинок: Изображение сконвертировано!", messages.get(messages.size() - 1));
  }

  @Test
  public void fitKeepsTheProportionsCentredWithBlankMargins() throws Throwable {
    // A 2x4 image fills the height of 4x4 at its own size, so it is centred with one blank column
    // on each side.
    assertEquals(" eb \n eb \n eb \n eb ", fit(png(2, 4, (x, y) -> x < 1 ? RED : BLUE), "4x4"));
    assertEquals("    \neeee\nbbbb\n    ", fit(png(4, 2, (x, y) -> y < 1 ? RED : BLUE), "4x4"));
    // 40x20 into 16x4 is limited by height (4/20), so the image is 8 wide with 4 blank columns
    // either side, and its top half is red.
    assertEquals("    eeeeeeee    \n    eeeeeeee    \n    bbbbbbbb    \n    bbbbbbbb    ",
            fit(png(40, 20, (x, y) -> y < 10 ? RED : BLUE), "16x4"));
  }

  @Test
  public void sizeIsAskedAgainOnWrongInputAndCancelEnds() throws Throwable {
    final File input = png(1, 1, (x, y) -> BLUE);
    final File output = new File(temp.getRoot(), "out.nfp");
    // "abc", "4" and "-1x2" are refused and asked again; "2x1" stretches the single blue pixel to
    // "bb".
    answer(() -> Main.realMain(new String[0]),
            input.getPath(), output.getPath(), "abc", "4", "-1x2", "2x1", "Растянуть", "OK");
    assertEquals("bb", read(output));

    final File cancelled = new File(temp.getRoot(), "cancelled.nfp");
    // The null answer goes to the size prompt and presses its last button, so nothing is written.
    answer(() -> Main.realMain(new String[0]), input.getPath(), cancelled.getPath(), null);
    assertFalse(cancelled.exists());
  }

  @Test
  public void aFileThatIsNoImageEndsInTheErrorDialog() throws Throwable {
    final File input = temp.newFile("text.png");
    Files.write(input.toPath(), "no image".getBytes(StandardCharsets.UTF_8));
    final File output = new File(temp.getRoot(), "out.nfp");
    final List<String> messages = answer(() -> Main.main(new String[0]),
            input.getPath(), output.getPath(), "4x2", "Растянуть", "OK");
    assertTrue(messages.get(messages.size() - 1).startsWith("Конвертер картинок: java.lang.NullPointerException"));
    assertFalse(output.exists());
  }

  /**
   * Uses an ARGB image so alpha 0 survives to the PNG; file names come from the size, so sizes
   * must differ within one test, since newFile fails on an existing name.
   */
  private File png(final int width, final int height, final IntBinaryOperator argb) throws Exception {
    final BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
    for (int y = 0; y < height; y++) {
      for (int x = 0; x < width; x++) {
        image.setRGB(x, y, argb.applyAsInt(x, y));
      }
    }
    final File file = temp.newFile(width + "x" + height + ".png");
    ImageIO.write(image, "png", file);
    return file;
  }

  private String fit(final File input, final String size) throws Throwable {
    final File output = new File(temp.getRoot(), "out.nfp");
    answer(() -> Main.realMain(new String[0]), input.getPath(), output.getPath(), size, "Подогнать", "OK");
    return read(output);
  }

  private static String read(final File file) throws Exception {
    return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
  }

  /**
   * Runs the program while a thread of its own answers its dialogs in turn, as a user would: a
   * file chooser gets the answer as its file, a text field gets it typed in, and then the button
   * of that name is pressed, or else the first one; null presses the last one, Cancel. Returns the
   * title and message of each option pane.
   */
  private static List<String> answer(final ThrowingRunnable program, final String... answers) throws Throwable {
    final List<String> messages = new ArrayList<>();
    final Thread user = new Thread(() -> {
      final Set<Window> answered = new HashSet<>();
      try {
        for (final String answer : answers) {
          final JDialog dialog = next(answered);
          // Swing components are touched only on the event thread, and each answer finishes before
          // the next dialog is searched for.
          SwingUtilities.invokeAndWait(() -> press(dialog, answer, messages));
        }
      } catch (final Exception e) {
        throw new IllegalStateException(e);
      }
    });
    user.start();
    try {
      program.run();
      // The wait is bounded; a thread still waiting in next means too few dialogs appeared, which
      // the check below reports.
      user.join(10000);
    } finally {
      // A thread left running would answer the dialogs of the next test.
      user.interrupt();
    }
    assertFalse("a dialog was not shown", user.isAlive());
    return messages;
  }

  private static JDialog next(final Set<Window> answered) throws InterruptedException {
    while (true) {
      // The answered set makes add false for a dialog seen before, so one still closing is not
      // answered twice.
      for (final Window window : Window.getWindows()) {
        if (window instanceof JDialog && window.isShowing() && answered.add(window)) {
          // A dialog is shown and posts its shown event under this lock: an answer comes after it.
          synchronized (window.getTreeLock()) {
            return (JDialog) window;
          }
        }
      }
      // Polls every 20 ms until a new dialog is showing.
      Thread.sleep(20);
    }
  }

  private static void press(final JDialog dialog, final String answer, final List<String> messages) {
    // A chooser found anywhere in the dialog takes the answer as its file and is approved, with no
    // message recorded.
    final List<JFileChooser> choosers = all(dialog, JFileChooser.class, new ArrayList<>());
    if (!choosers.isEmpty()) {
      choosers.get(0).setSelectedFile(new File(answer));
      choosers.get(0).approveSelection();
      return;
    }
    final JOptionPane pane = all(dialog, JOptionPane.class, new ArrayList<>()).get(0);
    // Recorded as "title: message", the form the tests compare against.
    messages.add(dialog.getTitle() + ": " + pane.getMessage());
    final List<JButton> buttons = all(pane, JButton.class, new ArrayList<>());
    if (answer == null) {
      buttons.get(buttons.size() - 1).doClick();
      return;
    }
    all(pane, JTextField.class, new ArrayList<>()).forEach(field -> field.setText(answer));
    // Falls back to the first button when no button text equals the answer, as with "OK" on a pane
    // whose button reads otherwise.
    buttons.stream().filter(button -> answer.equals(button.getText())).findFirst().orElse(buttons.get(0)).doClick();
  }

  /**
   * Walks the tree depth first, adding a match before its children, so results follow the
   * component order and buttons keep their on-screen sequence.
   */
  private static <T> List<T> all(final Container root, final Class<T> type, final List<T> found) {
    for (final Component component : root.getComponents()) {
      if (type.isInstance(component)) {
        found.add(type.cast(component));
      }
      if (component instanceof Container) {
        all((Container) component, type, found);
      }
    }
    return found;
  }
}
