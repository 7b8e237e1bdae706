// Stand-in for a game server, which is not rebuilt here: the program inside each jar that the
// MCJars stand-in serves. It says which build it is and exits.
package standin;

import java.io.IOException;
import java.io.InputStream;

public class GameServer {
    public static void main(String[] args) throws IOException {
        try (InputStream in = GameServer.class.getResourceAsStream("/build.txt")) {
            System.out.println("Stand-in game server: " + new String(in.readAllBytes()).trim() + " " + String.join(" ", args));
        }
    }
}
