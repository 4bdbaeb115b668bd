// Stand-in for the Paper server: the entry point of stubs/start.sh.
package standin.server;

public final class Main {

    private Main() {
    }

    public static void main(String[] args) {
        System.err.println("The stand-in server is not written yet.");
        System.exit(1);
    }
}
