// Stand-in for Minecraft's stat: its type id and the id it counts, equal by value.
package net.minecraft;

public record class_3445<T>(String type, String id) {
}
