// Stand-in for the Unity engine hosting a game: starts the server stand-in and a Robolectric session that drives a bridge class from a script.
package com.unity3d.player;

import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.notification.Failure;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

import server.GameServer;

/**
 * Usage: {@code UnityHost <bridge class> [script file | -]}; without a file (or with "-") the
 * script is read from standard input. Run it with a bridge module's test classpath, so that
 * Robolectric finds the module's {@code com/android/tools/test_config.properties}, and with
 * {@code -Drobolectric.usePreinstrumentedJars=false -Dmaven.repo.local=<repo>} as the tests are.
 *
 * <p>The work is done inside Robolectric's sandbox by {@link UnityHostSession}, which has its own
 * copies of the classes; this side passes it the bridge, the script and the server's URL as
 * system properties.
 */
public class UnityHost {

    public static void main(String[] args) throws Exception {
        if (args.length < 1 || args.length > 2 || args[0].trim().isEmpty()) {
            System.err.println("usage: UnityHost <bridge class> [script file | -]"
                    + " (through Maven: -Dbridge=<bridge class> -Dscript=<script file>)");
            System.exit(2);
        }
        String script;
        try {
            script = args.length == 2 && !"-".equals(args[1])
                    ? new String(Files.readAllBytes(Paths.get(args[1])), StandardCharsets.UTF_8)
                    : new String(System.in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            System.err.println("[runner] cannot read the script: " + e);
            System.exit(2);
            return;
        }

        GameServer server = GameServer.start();
        System.setProperty(UnityHostSession.BRIDGE, args[0]);
        System.setProperty(UnityHostSession.SCRIPT, script);
        System.setProperty(UnityHostSession.SERVER, server.url);

        Result result = new JUnitCore().run(UnityHostSession.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("[runner] the host failed: " + failure.getTrace());
        }
        server.stop();
        System.out.flush();
        // The SDK's worker threads are not daemons; the game is over, so the process ends here.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    private UnityHost() {
    }
}
