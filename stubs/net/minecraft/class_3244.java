// Stand-in for Minecraft's server play connection: the player it serves.
package net.minecraft;

public record class_3244(class_3222 method_32311) {
}
