/*
 * Runs the mod end to end: each test writes a console script, starts
 * net.minecraft.server.MinecraftServer in a child JVM on the world folder in a temp directory,
 * then checks its stderr log and the JSON files under world/stats/sessions. Together the tests fix
 * when a session file is written, how it is named and that it holds only the stat increases since
 * join.
 */
package com.solremex.sessionstats;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each test starts the stand-in server as the README does, with a console script on its standard input. */
class SessionstatsTest {
    @TempDir
    Path dir;

    private String run(String script) throws Exception {
        Path console = Files.writeString(dir.resolve("console.txt"), script);
        Path log = dir.resolve("log.txt");
        // The child uses this JVM's own java binary and classpath so it sees the mod and server
        // classes; with stdin fed from the script it stops on "stop" or at end of input.
        Process server = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "net.minecraft.server.MinecraftServer", dir.resolve("world").toString())
                .redirectInput(console.toFile()).redirectError(log.toFile()).start();
        // The log is the failure message, so a nonzero exit shows the server's stderr.
        assertEquals(0, server.waitFor(), Files.readString(log));
        return Files.readString(log);
    }

    private List<Path> sessionFiles() throws Exception {
        Path sessions = dir.resolve("world/stats/sessions");
        // Files.walk throws on a missing folder, so an empty list lets tests assert that nothing
        // was written.
        if (!Files.exists(sessions)) {
            return List.of();
        }
        try (Stream<Path> files = Files.walk(sessions)) {
            // Sorting by path puts the later session last, since the date folder and the start
            // time begin each path.
            return files.filter(Files::isRegularFile).sorted().toList();
        }
    }

    @Test
    void startLogsTheFolderAndLeaveWritesOnlyTheGains() throws Exception {
        String log = run("join Alice\nstat minecraft:custom minecraft:jump 5 Alice\nstat minecraft:custom minecraft:walk_one_cm 40 Alice\nleave Alice\n"
                + "join Alice\nstat minecraft:custom minecraft:jump 12 Alice\nstat minecraft:mined minecraft:stone 3 Alice\nleave Alice\n");
        assertTrue(log.contains("will write stats to: " + dir.resolve("world/stats/sessions")), log);

        List<Path> files = sessionFiles();
        Path latest = files.get(files.size() - 1);
        String name = latest.getFileName().toString();
        assertEquals(name.substring(0, 10), latest.getParent().getFileName().toString());
        assertTrue(name.matches("[0-9T-]+Z_[0-9T-]+Z__[0-9a-f-]{36}__Alice\\.json"), name);
        // Jump goes from 5 to 12 in the second session, so 12 - 5 = 7; walk_one_cm stays at 40 and
        // is left out; stone starts there, so its whole 3 counts.
        assertEquals("{\"stats\":{\"minecraft:custom\":{\"minecraft:jump\":7},\"minecraft:mined\":{\"minecraft:stone\":3}}}", Files.readString(latest));
    }

    @Test
    void stopWritesOnceForAPlayerStillOnline() throws Exception {
        String log = run("join Dave\nstat minecraft:custom minecraft:jump 1 Dave\nstop\n");
        assertEquals(1, sessionFiles().size());
        // Splitting on the message gives two parts only when it appears exactly once.
        assertEquals(2, log.split("Wrote session stats for 'Dave'").length, log);
    }

    @Test
    void noFileWithoutGainsOrWithoutJoin() throws Exception {
        // Stats set before Bob joins become his baseline, so lowering one is no gain; Carol never
        // joins, so her leave writes nothing.
        run("stat t same 5 Bob\nstat t lowered 5 Bob\njoin Bob\nstat t lowered 2 Bob\nleave Bob\nstat t new 1 Carol\nleave Carol\n");
        assertEquals(List.of(), sessionFiles());
    }

    @Test
    void fileNamesAreSanitizedAndNeverEmpty() throws Exception {
        run("join a/b:c\nstat t new 1 a/b:c\nleave a/b:c\njoin \nstat t new 1 \nleave \n");
        assertEquals(List.of("a_b_c.json", "player.json"),
                sessionFiles().stream().map(file -> file.getFileName().toString().replaceAll(".*__", "")).sorted().toList());
    }
}
