import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class SoundTest {

    @Test
    public void zvukPlaysTonesVibraceVibratesUntickedNeither() throws Exception {
        Phone.start();
        setOptions(true, false);
        Phone.choose("Nova hra");
        Phone.waitFor(FullScreenView.class);
        Phone.launch();
        String out = awaitOutput("Siemens Sound.playTone frequency=");
        assertFalse(out, out.contains("Vibrator"));

        setOptionsAndContinue(false, true);
        out = awaitOutput("Siemens Vibrator.triggerVibrator duration=");
        assertFalse(out, out.contains("playTone"));

        setOptionsAndContinue(false, false);
        Thread.sleep(2000);
        assertTrue("still playing", Phone.state().running);
        assertFalse(Phone.out.toString(), Phone.out.toString().contains("Siemens"));
    }

    static void setOptionsAndContinue(boolean sound, boolean vibration) throws Exception {
        Phone.key('#');
        Phone.waitFor(MainMenu.class);
        setOptions(sound, vibration);
        // Clearing the captured output here makes each later check see only what the continued
        // game printed.
        Phone.out.reset();
        Phone.choose("Pokracovat");
        Phone.waitFor(FullScreenView.class);
        // Key 6 unpauses the continued game; launch then relaunches the ball if it is resting on
        // the paddle.
        Phone.key('6');
        Phone.launch();
    }

    static void setOptions(boolean sound, boolean vibration) throws Exception {
        Phone.choose("Nastaveni");
        ChoiceGroup options = (ChoiceGroup) Phone.waitFor(Form.class).get(1);
        // Options are found by label, not index, so their order in the group does not matter.
        for (int i = 0; i < options.size(); i++) {
            if (options.getString(i).equals("Zvuk")) {
                options.setSelectedIndex(i, sound);
            } else if (options.getString(i).equals("Vibrace")) {
                options.setSelectedIndex(i, vibration);
            }
        }
        Phone.command("Zpet");
        Phone.waitFor(MainMenu.class);
    }

    static String awaitOutput(String line) throws InterruptedException {
        for (int i = 0; i < 200 && !Phone.out.toString().contains(line); i++) {
            Thread.sleep(50);
        }
        assertTrue("no " + line, Phone.out.toString().contains(line));
        return Phone.out.toString();
    }
}
