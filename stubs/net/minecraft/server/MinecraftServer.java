// Stand-in for Minecraft's dedicated server: it loads the mod as Fabric Loader would, fires the
// mod's events, and its console (join NAME, stat TYPE ID VALUE NAME, leave NAME, stop) plays the players.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_3222;
import net.minecraft.class_3244;
import net.minecraft.class_3324;
import net.minecraft.class_3445;
import net.minecraft.class_5218;

public class MinecraftServer {
    private final Path world;
    private final class_3324 players = new class_3324(new ArrayList<>());

    private MinecraftServer(Path world) {
        this.world = world;
    }

    public Path method_27050(class_5218 savePath) {
        return world.resolve(savePath.name());
    }

    public class_3324 method_3760() {
        return players;
    }

    public static void main(String[] args) throws Exception {
        // Entrypoints are read straight from fabric.mod.json and started in order, with none of
        // Fabric Loader's mod discovery or Mixin.
        try (Reader modJson = new InputStreamReader(MinecraftServer.class.getResourceAsStream("/fabric.mod.json"), StandardCharsets.UTF_8)) {
            for (JsonElement entrypoint : new JsonParser().parse(modJson).getAsJsonObject().getAsJsonObject("entrypoints").getAsJsonArray("main")) {
                ((ModInitializer) Class.forName(entrypoint.getAsString()).getDeclaredConstructor().newInstance()).onInitialize();
            }
        }
        MinecraftServer server = new MinecraftServer(Path.of(args.length > 0 ? args[0] : "world"));
        List<class_3222> online = server.players.method_14571();
        Map<String, class_3222> known = new HashMap<>();
        ServerLifecycleEvents.SERVER_STARTED.listeners.forEach(listener -> listener.accept(server));

        BufferedReader console = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        for (String line; (line = console.readLine()) != null && !line.equals("stop"); ) {
            String[] words = line.split(" ", line.startsWith("stat ") ? 5 : 2);
            class_3222 player = words.length < 2 ? null : known.computeIfAbsent(words[words.length - 1], name -> new class_3222(server, name));
            if (words.length == 2 && words[0].equals("join")) {
                online.add(player);
                // The packet sender is null here, unlike Fabric API, which passes a real sender.
                ServerPlayConnectionEvents.JOIN.listeners.forEach(listener -> listener.onPlayReady(new class_3244(player), null, server));
            } else if (words.length == 2 && words[0].equals("leave")) {
                online.remove(player);
                // Only DISCONNECT fires; Minecraft's player manager would also save the player's
                // stats file on leaving.
                disconnect(server, player);
            } else if (words.length == 5 && words[3].matches("-?\\d{1,9}")) {
                player.method_14248().method_15023(player, new class_3445<>(words[1], words[2]), Integer.parseInt(words[3]));
            } else {
                System.out.println("Unknown command");
            }
        }

        ServerLifecycleEvents.SERVER_STOPPING.listeners.forEach(listener -> listener.accept(server));
        while (!online.isEmpty()) {
            disconnect(server, online.remove(0));
        }
    }

    private static void disconnect(MinecraftServer server, class_3222 player) {
        ServerPlayConnectionEvents.DISCONNECT.listeners.forEach(listener -> listener.accept(new class_3244(player), server));
    }
}
