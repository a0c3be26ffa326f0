package com.ralsatix.coach;

import org.junit.runner.JUnitCore;
import org.junit.runner.Request;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.RobolectricTestRunner;

/**
 * The start (README): the server stand-in, then the app's launcher in Robolectric with the real
 * App, as a phone runs it. Prints each screen the app shows. Not a test: it asserts nothing.
 * Arguments: the seconds to run, then what the user does (see {@link Phone#act}).
 */
public class Start {
    public static void main(String[] args) {
        // a system property, as the sandbox loads its own copy of this class
        System.setProperty("start.args", String.join("\n", args));
        Result result = new JUnitCore().run(Request.method(Launch.class, "launch"));
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @RunWith(RobolectricTestRunner.class)
    public static class Launch {
        @org.junit.Test
        public void launch() throws Exception {
            String[] args = System.getProperty("start.args", "").split("\n");
            Phone phone = new Phone();
            phone.launch();
            long millis = !args[0].isEmpty() ? (long) (Double.parseDouble(args[0]) * 1000) : 5000;
            show(phone, millis);
            for (int i = 1; i < args.length; i++) {
                System.out.println("> " + args[i]);
                phone.act(args[i]);
                show(phone, millis);
            }
        }

        private static void show(Phone phone, long millis) throws InterruptedException {
            String shown = "";
            for (long t = 0; t < millis; t += 250) {
                phone.run(250);
                if (!phone.screen().equals(shown) && phone.top() != null
                        && !phone.top().getClass().getSimpleName().equals(shown.split("\n")[0])) {
                    System.out.print(shown = phone.screen());
                }
            }
            if (!phone.screen().equals(shown)) {
                System.out.print(phone.screen());
            }
        }
    }
}
