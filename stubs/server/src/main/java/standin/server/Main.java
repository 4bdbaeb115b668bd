// Stand-in for the Paper server: the entry point of stubs/start.sh.
package standin.server;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.LinkedBlockingQueue;

/** Runs the server in the folder (default run/): console lines from standard input, 20 ticks a second. */
public final class Main {

    private static final String END = "\u0000end";

    private Main() {
    }

    public static void main(String[] args) throws Exception {
        StandInServer server = new StandInServer(Path.of(args.length > 0 ? args[0] : "run"), System.out);
        LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
                // the end of input stops the server below
            }
            lines.add(END);
        }, "Console reader");
        reader.setDaemon(true);
        server.start();
        reader.start();
        while (server.isRunning()) {
            long started = System.nanoTime();
            server.tick();
            for (String line; server.isRunning() && (line = lines.poll()) != null; ) {
                if (line.equals(END)) {
                    server.stop();
                } else {
                    server.console(line);
                }
            }
            long left = 50 - (System.nanoTime() - started) / 1_000_000;
            if (left > 0) Thread.sleep(left);
        }
        System.exit(0);
    }
}
