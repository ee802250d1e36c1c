/* Stand-in for Minecraft's BlockBehaviour: the properties a block is built with. */
package net.minecraft.world.level.block.state;

import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    protected FluidState getFluidState(BlockState state) {
        return Fluids.EMPTY.defaultFluidState();
    }

    public static class Properties {
        float strength;
        SoundType sound = SoundType.STONE;
        boolean collision = true;
        boolean air;

        public static Properties of() {
            return new Properties();
        }

        /**
         * Only this one value is stored, while Minecraft sets both destroy time and explosion
         * resistance from it.
         */
        public Properties strength(float strength) {
            this.strength = strength;
            return this;
        }

        public Properties sound(SoundType sound) {
            this.sound = sound;
            return this;
        }

        public Properties noCollission() {
            collision = false;
            return this;
        }

        public Properties air() {
            air = true;
            return this;
        }
    }
}
