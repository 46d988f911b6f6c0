package com.telvator.host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;

/**
 * The start command (see README): launches the app as Android would and prints the screen. The
 * property "tap" lists, separated by ';', the labels to tap in turn; "=text" types into the open
 * text field and "+N" lets N seconds pass. The screen is printed after each step.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        Host host = new Host().launch();
        host.advance(Duration.ofSeconds(6));
        System.out.println("== start\n" + host.screenText());
        String taps = System.getProperty("tap", "");
        for (String step : taps.isEmpty() ? new String[0] : taps.split(";")) {
            host.step(step);
            System.out.println("== " + step + "\n" + host.screenText());
        }
    }
}
