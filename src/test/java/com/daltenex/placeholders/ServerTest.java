package com.daltenex.placeholders;

import static org.junit.jupiter.api.Assertions.assertTrue;

import console.Console;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * Boots the plug-in the way the start does (console.Console), in a folder of its own, and reads what it prints.
 */
abstract class ServerTest {
    /**
     * A new folder for each test, so config files never carry over. The database does.
     */
    @TempDir
    Path root;
    Console server;
    private final ByteArrayOutputStream output = new ByteArrayOutputStream();

    String start(String... leftOut) throws Exception {
        // Autoflush, so everything printed is in output by the time read runs.
        server = new Console(root.toFile(), new PrintStream(output, true, StandardCharsets.UTF_8));
        server.start(leftOut);
        return read();
    }

    /** Runs console lines and returns what was printed since the last call. */
    String run(String... lines) {
        for (String line : lines) {
            server.run(line);
        }
        return read();
    }

    String stop() {
        server.stop();
        // Cleared so stopServer does not stop the server a second time.
        server = null;
        return read();
    }

    @AfterEach
    void stopServer() {
        if (server != null) {
            server.stop();
        }
    }

    /** Appends YAML to a plug-in's config.yml in the data folder. */
    void configure(String plugin, String yaml) throws IOException {
        Path file = root.resolve("plugins/" + plugin + "/config.yml");
        Files.createDirectories(file.getParent());
        // APPEND: a second call adds the same keys again.
        Files.writeString(file, yaml, StandardOpenOption.CREATE, StandardOpenOption.APPEND);
    }

    static void assertContains(String text, String... parts) {
        for (String part : parts) {
            assertTrue(text.contains(part), () -> "expected \"" + part + "\" in:\n" + text);
        }
    }

    private String read() {
        String text = output.toString(StandardCharsets.UTF_8);
        // Reset so the next read returns only newer output.
        output.reset();
        return text;
    }
}
