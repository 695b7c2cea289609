// Stand-in for Minecraft's server stat handler: saves its map as {"stats":{"TYPE":{"ID":VALUE}}}.
package net.minecraft;

import com.google.gson.Gson;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.server.MinecraftServer;

public class class_3442 extends class_3469 {
    private final Path path;

    /**
     * The file at path is never read here, unlike Minecraft's handler, which loads saved stats
     * when created.
     */
    public class_3442(MinecraftServer server, Path path) {
        this.path = path;
    }

    public void method_14912() throws IOException {
        Map<String, Map<String, Integer>> stats = new TreeMap<>();
        field_15431.forEach((stat, value) -> stats.computeIfAbsent(stat.type(), type -> new TreeMap<>()).put(stat.id(), value));
        Files.writeString(path, new Gson().toJson(Map.of("stats", stats)));
    }
}
