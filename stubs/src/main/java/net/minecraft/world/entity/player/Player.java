/* Stand-in for Minecraft's Player; no player exists here, the type only names the sound's excluded listener. */
package net.minecraft.world.entity.player;

public abstract class Player {
}
