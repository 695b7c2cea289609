// Stand-in for Minecraft's world save path: a folder in the world folder.
package net.minecraft;

public record class_5218(String name) {
    public static final class_5218 field_24181 = new class_5218("stats");
}
