/* Stand-in for Minecraft's BlockPlaceContext: where a block is placed and against which face. */
package net.minecraft.world.item.context;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;

public record BlockPlaceContext(ServerLevel level, BlockPos clickedPos, Direction clickedFace) {
    public ServerLevel getLevel() {
        return level;
    }

    public BlockPos getClickedPos() {
        return clickedPos;
    }

    public Direction getClickedFace() {
        return clickedFace;
    }
}
