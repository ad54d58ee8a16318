/*
 * Checks that tutor and sound toggle to red and keep that after a restart: the game keeps its
 * record stores in files under a fresh home folder, and a second JVM started through this class's
 * main reopens the options and prints both indicator colours.
 */
import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;

import org.junit.Test;

public class OptionsTest {
  /**
   * Indicator colours: green when on, red when off.
   */
  static final int ON = 0x40D040, OFF = 0xD04040;

  /** Starts the game keeping its record stores in files, and opens the options. */
  static void openOptions(String home) throws Exception {
    // The record store files go under user.home, so each run's files land in the given folder.
    System.setProperty("user.home", home);
    Phone.startToMainMenu("--rms", "file");
    Phone.press(Phone.DOWN, 2);
    Phone.press(Phone.FIRE, 4);
  }

  /** Run in a second JVM: restarts the game and prints what the options show. */
  public static void main(String[] args) throws Exception {
    openOptions(args[0]);
    System.out.println("OPTIONS " + Phone.pixel(80, 72) + " " + Phone.pixel(80, 84));
    System.exit(0);
  }

  @Test
  public void tutorAndSoundToggleAndKeepTheirValuesAfterARestart() throws Exception {
    File home = new File("target/options-home");
    // Deleting the folder first makes both options start at their default, on.
    new ProcessBuilder("rm", "-rf", home.getPath()).start().waitFor();
    openOptions(home.getAbsolutePath());
    assertEquals(ON, Phone.pixel(80, 72));
    assertEquals(ON, Phone.pixel(80, 84));
    Phone.press(Phone.DOWN, 2);
    Phone.press(Phone.FIRE, 4);
    assertEquals(OFF, Phone.pixel(80, 72));
    assertEquals(1, Phone.markerRow());
    Phone.press(Phone.DOWN, 2);
    Phone.press(Phone.FIRE, 4);
    assertEquals(OFF, Phone.pixel(80, 84));
    assertEquals(false, SettingsStore.isSoundEnabled());

    Process restart = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp",
        System.getProperty("java.class.path"), "OptionsTest", home.getAbsolutePath()).redirectErrorStream(true).start();
    String shown = null;
    BufferedReader output = new BufferedReader(new InputStreamReader(restart.getInputStream()));
    // Reads the child's output to its end, keeping the last OPTIONS line; shown stays null if none
    // was printed.
    for (String line; (line = output.readLine()) != null; ) {
      if (line.startsWith("OPTIONS ")) {
        shown = line;
      }
    }
    assertEquals("OPTIONS " + OFF + " " + OFF, shown);
  }
}
