/*
 * Runs the app as a scripted phone: it boots the app, prints a report, and then carries out one
 * command per line read from standard input until end of input or quit. Each line is echoed with
 * "> ", split into a verb and at most two arguments, and passed to the matching Phone method. A
 * failing command prints its exception instead of stopping the loop, and a report follows every
 * command except shot and unknown verbs.
 */
package com.mimevex.a3.xiaozhi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/**
 * The start: boots the app from its manifest on the Robolectric host and acts as the phone,
 * reading one command a line from standard input (see README). Run through JUnitCore; the test
 * suite skips it (its name does not end in Test).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void run() throws Exception {
        Phone phone = new Phone(System.out).boot();
        // Reports the state right after boot, before any command is read.
        phone.report();
        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped without being echoed.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            // The limit of 3 keeps the rest of the line together: "set field hello world" gives
            // w[2] = "hello world".
            String[] w = line.split("\\s+", 3);
            try {
                switch (w[0]) {
                    case "tap":
                        // A tap with no index targets the first matching view, index 0.
                        phone.tap(w[1], w.length > 2 ? Integer.parseInt(w[2]) : 0);
                        break;
                    case "item":
                        phone.item(w[1], Integer.parseInt(w[2]));
                        break;
                    case "set":
                        // set with no value sets the field to an empty string.
                        phone.set(w[1], w.length > 2 ? w[2] : "");
                        break;
                    case "hold":
                        phone.hold(w[1], Double.parseDouble(w[2]));
                        break;
                    case "pull":
                        phone.pull(w[1]);
                        break;
                    case "scroll":
                        phone.scroll(w[1]);
                        break;
                    case "back":
                        phone.back();
                        break;
                    case "bluetooth":
                        phone.bluetooth("on".equals(w[1]));
                        break;
                    case "ble":
                        phone.ble(w[1]);
                        break;
                    case "wifi":
                        phone.wifi(w[1], Integer.parseInt(w[2]));
                        break;
                    case "speaker":
                        // "speaker voice 2.5" passes null and 2.5; any other text passes the whole
                        // rest of the line and 0, so a line that only looks like the voice form,
                        // such as "speaker voice loud", is sent as text.
                        boolean voice = w.length == 3 && w[1].equals("voice") && w[2].matches("[0-9.]+");
                        phone.speaker(voice ? null : line.substring(line.indexOf(' ') + 1), voice ? Double.parseDouble(w[2]) : 0);
                        break;
                    case "push":
                        // Passes everything after the verb, spaces included, not only w[1].
                        phone.push(line.substring(line.indexOf(' ') + 1));
                        break;
                    case "note":
                        phone.note(Integer.parseInt(w[1]));
                        break;
                    case "wait":
                        phone.waitFor(Double.parseDouble(w[1]));
                        break;
                    case "shot":
                        phone.shot(w[1]);
                        System.out.println("saved " + w[1]);
                        // continue skips the report after a screenshot; the "saved" line is the
                        // only output.
                        continue;
                    case "quit":
                        // Returning ends the test method, and with it the run, even if more input
                        // is waiting.
                        return;
                    default:
                        System.out.println("unknown command: " + w[0]);
                        continue;
                }
            } catch (Exception e) {
                // Catches missing arguments (ArrayIndexOutOfBoundsException), bad numbers and
                // Phone's own failures alike; the report below still runs.
                System.out.println("error: " + e);
            }
            phone.report();
        }
    }
}
