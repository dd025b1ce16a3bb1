package data.scripts;

import com.fs.starfarer.campaign.Sector;
import com.fs.starfarer.launcher.Console;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

/** Starts the console on a game root (the project, or a temp copy linking to its data) and runs commands. */
public class TestGame {
    public final Console console;
    public final Path root;
    private final ByteArrayOutputStream buf = new ByteArrayOutputStream();

    public TestGame(Path root, String... mods) {
        this.root = root;
        console = new Console(root, Arrays.asList(mods), new PrintStream(buf, true, StandardCharsets.UTF_8));
    }

    public static TestGame newGame(String... mods) {
        TestGame g = new TestGame(Path.of("."), mods);
        g.run("new");
        return g;
    }

    /** A root of its own whose data and host data link to the project's, so a test may add files. */
    public static Path tempRoot() {
        try {
            Path t = Files.createTempDirectory("asihn");
            for (String n : new String[]{"data", "stubs", "mod_info.json"}) Files.createSymbolicLink(t.resolve(n), Path.of(n).toAbsolutePath());
            return t;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Runs the commands and returns what the console printed for them. */
    public String run(String... lines) {
        buf.reset();
        for (String l : lines) console.execute(l);
        return buf.toString(StandardCharsets.UTF_8);
    }

    public Sector sector() { return console.getSector(); }
}
