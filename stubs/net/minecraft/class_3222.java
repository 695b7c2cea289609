// Stand-in for Minecraft's server player: an offline-mode player with its own stat handler.
package net.minecraft;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

public class class_3222 {
    private final String name;
    private final UUID uuid;
    private final class_3442 stats;

    public class_3222(MinecraftServer server, String name) {
        this.name = name;
        // Always the offline-mode UUID from the name, whereas an online-mode server uses the
        // account UUID.
        uuid = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
        stats = new class_3442(server, server.method_27050(class_5218.field_24181).resolve(uuid + ".json"));
    }

    public UUID method_5667() {
        return uuid;
    }

    public String method_5845() {
        return uuid.toString();
    }

    public class_2561 method_5477() {
        return () -> name;
    }

    public class_3442 method_14248() {
        return stats;
    }
}
