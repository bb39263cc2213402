/*
 * Builds the main menu and drives the application from it. The constructor shows a splash form,
 * then creates the settings form, high-score handler and game loop. It restores saved data before
 * showing the menu. Saved data is one record holding settings flags, high scores and game state in
 * that order, written by save() and read by load(). commandAction dispatches every menu item and
 * Back command by its label.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.List;

/** Hlavní menu. */
final class MainMenu extends List implements CommandListener {
  private Display display;
  private Game game;
  private GameLoop loop;
  private HiScore hiScore;
  private Form settingsForm;
  private ChoiceGroup difficultyGroup;
  private ChoiceGroup optionsGroup;
  private String platform;

  /**
   * Web Hi-score is always option 0. Sound and vibration are appended after it only when
   * available, so an option's flag bit depends on which of them the device supports.
   */
  private static final String[] webHiScoreLabels =
    new String[] { "Web Hi-score" };
  private static final String[] difficultyLabels =
    new String[] { "Lehka", "Normalni", "Tezka" };
  private static final String[] menuLabels = new String[] { "Nova hra", "Pokracovat", "Nastaveni", "Hi-score", "O aplikaci", "Konec" };
  private static final String[] menuIcons = new String[] { "/s.png", "/c.png", "/set.png", "/hi.png", "/hlp.png", "/x.png" };

  /** Vytvoří nové menu, načte rozehratou hru a zobrazí. */
  MainMenu(Display display, Game game) {
    super(" Brick Breaker ", List.IMPLICIT);
    this.display = display;
    this.game = game;

    // Úvodní obrazovka...
    Form splashForm = new Form("Nacitam...");
    display.setCurrent(splashForm);

    // Načtení několika základních informací
    platform = Sprites.getDeviceInfo();

    // Načtení loga.
    appendLogo(splashForm);
    splashForm.append("\n Pockejte prosim.");

    // Počkat aspoň několik sekund
    long timestamp = System.currentTimeMillis();

    // Vytvoření menu...
    hiScore = new HiScore(
      display, this, platform,
      "http://hiscore.example/brickbreaker.php");
    // The settings form must exist before load(), because readSettings selects items in its
    // groups. applyOptions then copies the restored choices into Sprites and HiScore.
    settingsForm = createSettingsForm();
    loop = new GameLoop(display, hiScore);

    // Načtení dat
    load();
    applyOptions();

    // Složení položek menu
    for (int index = 0; index < menuLabels.length; index++)
      if (display.numColors() >= 16 && index < menuIcons.length)
        append(menuLabels[index], Sprites.loadImage(menuIcons[index]));
      else
        append(menuLabels[index], null);
    if (loop.isEnabled()) setSelectedIndex(1, true);
    addCommand(new Command("Konec", Command.BACK, 1));
    setCommandListener(this);

    // Počkat aspoň několik sekund
    long delay = 3000 - (System.currentTimeMillis() - timestamp);
    if (delay > 0) {
      try { Thread.sleep(delay); } catch (Exception err) { }
    }

    // Zobrazení menu...
    display.setCurrent(this);
  }

  private void appendLogo(Form form) {
    // (Při chybě ho prostě neukážeme.)
    try {
      // The first logo is used only on displays with more than 256 colours and when the platform
      // string lacks the checked model name; otherwise the second logo is used.
      Image image = Sprites.loadImage(display.numColors() > 256 &&
        platform.indexOf("Nokia3510") < 0 ? "/logo.png" : "/logo2.png");
      if (image != null)
        form.append(new ImageItem(null, image,
          ImageItem.LAYOUT_CENTER | ImageItem.LAYOUT_NEWLINE_AFTER, null));
    } catch (Throwable err) {
    }
  }

  /** Načte rozehranou hru */
  private void load() {
    try {
      // Record 1 holds a timestamp handed to the game state. Record 2 holds settings, scores and
      // game state, read in the order save() writes them. Any exception keeps the defaults.
      long millis = Sprites.loadLongRecord("data", 1);
      DataInputStream in = Sprites.readRecord("data", 2);
      if (in != null) {
        readSettings(in);
        hiScore.readScores(in);
        loop.load(in, millis);
        in.close();
      }
    } catch (Exception err) { } // prostě nemáme data...
  }

  /** Uloží rozehranou hru */
  public void save() {
    try {
      // The stream is filled in memory and stored as record 2 in one call. The order of the three
      // writes must match load().
      ByteArrayOutputStream out = new ByteArrayOutputStream();
      DataOutputStream dout = new DataOutputStream(out);
      writeSettings(dout);
      hiScore.writeScores(dout);
      loop.save(dout);
      Sprites.saveRecord("data", 2, out);
      dout.close();
    } catch (Exception err) { }
  }

  private Form createSettingsForm() {
    Form form = new Form("Nastaveni");

    difficultyGroup = new ChoiceGroup(
      "Obtiznost hry:", Choice.EXCLUSIVE, difficultyLabels, null);
    optionsGroup = new ChoiceGroup(
      "Moznosti:", Choice.MULTIPLE, webHiScoreLabels, null);
    difficultyGroup.setSelectedIndex(1, true);
    if (SoundPlayer.isAvailable()) optionsGroup.append("Zvuk", null);
    if (VibrationPlayer.isAvailable()) optionsGroup.append("Vibrace", null);
    form.append(difficultyGroup);
    form.append(optionsGroup);

    form.addCommand(new Command("Zpet", Command.BACK, 0));
    form.setCommandListener(this);
    return form;
  }

  private void readSettings(DataInputStream in) throws Exception {
    int flags = in.readInt();

    // The low two bits hold the difficulty index. The value 3 fails the check and keeps the
    // current selection.
    int difficulty = flags & 3;
    if (difficulty < 3) difficultyGroup.setSelectedIndex(difficulty, true);

    // Option flags start at bit value 8 and double per item: option 0 is 8, option 1 is 16, option
    // 2 is 32.
    int mask = 8;
    for (int index = 0; index < optionsGroup.size(); mask *= 2, index++)
      optionsGroup.setSelectedIndex(index, (flags & mask) != 0);
  }

  private void applyOptions() {
    for (int index = optionsGroup.size() - 1; index >= 0; index--)
      if (optionsGroup.getString(index) == "Vibrace") {
        Sprites.vibrationEnabled = optionsGroup.isSelected(index);
      } else if (optionsGroup.getString(index) == "Zvuk") {
        Sprites.soundEnabled = optionsGroup.isSelected(index);
      } else if (optionsGroup.getString(index) == "Web Hi-score") {
        hiScore.webEnabled = optionsGroup.isSelected(index);
      }
  }

  private void writeSettings(DataOutputStream out) throws Exception {
    // Packs the difficulty into the low two bits and each selected option into its readSettings
    // bit. For example, Normalni with Web Hi-score gives 1 | 8 = 9.
    int flags = difficultyGroup.getSelectedIndex() & 3;
    int mask = 8;
    for (int index = 0; index < optionsGroup.size(); mask *= 2, index++)
      if (optionsGroup.isSelected(index)) flags |= mask;
    out.writeInt(flags);
  }

  private void showAbout() {
    Form form = new Form(" Brick Breaker cz");
    appendLogo(form);
    form.append("Hru vyvinula spolecnost Sample Studio.\n ");
    // Two colours or fewer are reported as mono. Otherwise the count is shown as colours or gray
    // levels, depending on isColor().
    String colorText = display.numColors() <= 2 ? "Mono display\n" :
      Integer.toString(display.numColors()) +
        (display.isColor() ? " colors\n" : " graylevels\n");
    form.append("\nPlatforma:\n" + platform + " \n" + colorText);
    form.append(
      "\nOvladani:\nLeft (4) - Vlevo\nRight (6) - Vpravo\nUp (2) - Strelba\n" +
      " *  Pauza\n #  Zpet do menu\n");
    form.append(
      "\nPremie:\nTmave modra - prodlouzi palku\nCervena - lze vystrelit "+
      "12 strel\nSvetle modra - dalsi dve kulicky\nZelena - prida pomocnou "+
      "cihlu\nSeda - kulicka prorazi zed po dobu tri odrazu od palky\nZluta "+
      "- prida novy zivot\nFialova - postup do dalsiho kola\n");
    form.append(" \n \nTeam leader Karel");
    form.addCommand(new Command("Zpet", Command.BACK, 0));
    form.setCommandListener(this);
    display.setCurrent(form);
  }

  /** Reagují na kliknutí na položky menu. */
  public final void commandAction(Command cmd, Displayable obj) {
    // A list selection resolves to the chosen item's label, and any other command to its own
    // label. A null command gives an empty label that matches no branch and just redisplays the
    // menu.
    String label = cmd == null ? "" :
      cmd == List.SELECT_COMMAND ? getString(getSelectedIndex()) :
      cmd.getLabel();

    if (label == "Konec") {
      // Konec, ukončit aplikaci...
      setTitle("Ukoncuji...");
      game.destroyApp(false);
      return;
    } else if (label == "Nova hra") {
      // Always resets the game at the chosen difficulty, with this menu as the screen shown after
      // the game.
      loop.start(this, true, difficultyGroup.getSelectedIndex());
      return;
    } else if (label == "Pokracovat") {
      // Continuing starts only if the game state is still running. Otherwise start does nothing
      // and the menu stays.
      loop.start(this, false, difficultyGroup.getSelectedIndex());
      return;
    } else if (label == "Hi-score") {
      hiScore.refresh();
      return;
    } else if (label == "Nastaveni") {
      display.setCurrent(settingsForm);
      return;
    } else if (label == "O aplikaci") {
      showAbout();
      return;
    } else if (label == "Zpet") {
      // Zpet comes from both the settings and the about form, and both reapply the options before
      // the menu returns.
      applyOptions();
    }

    display.setCurrent(this);
  }

}
