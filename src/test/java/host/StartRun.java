package host;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** Runs the start in a JVM of its own (one Mixin setup per JVM): feeds it console lines, keeps what it printed and its game folder. */
public final class StartRun {
    public final Path dir;
    public final String out;

    private StartRun(Path dir, String out) {
        this.dir = dir;
        this.out = out;
    }

    /** Starts the given loader's release build (the folder Maven assembles for it), feeds the lines and then {@code stop}. */
    public static StartRun run(String loader, String... lines) throws IOException, InterruptedException {
        return run(List.of(), loader, lines);
    }

    /** A dev start: the loader's build with the dev classes added, as {@code ./run LOADER dev}. */
    public static StartRun dev(String loader, String... lines) throws IOException, InterruptedException {
        return run(List.of("-Dhost.dev=" + Path.of("target", "dev").toAbsolutePath()), loader, lines);
    }

    /** A start with the given JVM options (start options such as {@code -Dhost.dev=}). */
    public static StartRun run(List<String> options, String loader, String... lines) throws IOException, InterruptedException {
        Path target = Path.of("target").toAbsolutePath();
        Path dir = Files.createTempDirectory("ronova-" + loader);
        String cp = target.resolve("classes") + java.io.File.pathSeparator + Files.readString(target.resolve("classpath.txt")).strip();
        List<String> cmd = new java.util.ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(), "-Dhost.gameDir=" + dir));
        cmd.addAll(options);
        cmd.addAll(List.of("-cp", cp, "host.Start", loader, target.resolve(loader).toString()));
        Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
        try (var in = p.getOutputStream()) {
            in.write((String.join("\n", lines) + "\nstop\n").getBytes(StandardCharsets.UTF_8));
        }
        String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (!p.waitFor(180, TimeUnit.SECONDS)) p.destroyForcibly();
        return new StartRun(dir, out);
    }

    public boolean has(String text) { return out.contains(text); }

    /** The printed lines that start with the prefix, e.g. {@code "[chat] "}. */
    public List<String> lines(String prefix) { return out.lines().filter(l -> l.startsWith(prefix)).toList(); }

    /** The output from the echo of the console line onwards (what that line and the later ones caused). */
    public String after(String line) {
        int i = out.indexOf("> " + line);
        return i < 0 ? "" : out.substring(i);
    }

    /** What each echo of the console line caused, up to the next console line, in order. */
    public List<String> each(String line) {
        return java.util.Arrays.stream(("\n" + out).split("\n> ")).filter(s -> s.equals(line) || s.startsWith(line + "\n"))
                .map(s -> s.substring(line.length())).toList();
    }

    /** What the i-th console line fed (from 1, in order) printed, from its echo to the next line's echo. */
    public String step(int i) {
        String[] s = out.split("\n> ");
        return i < s.length ? "> " + s[i] : "";
    }

    @Override public String toString() { return out; }
}
