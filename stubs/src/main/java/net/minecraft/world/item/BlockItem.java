/* Stand-in for Minecraft's BlockItem: the item that places its block where it is used. */
package net.minecraft.world.item;

import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Item.Properties properties) {
        super(properties);
        this.block = block;
    }

    public Block getBlock() {
        return block;
    }

    public boolean place(BlockPlaceContext context) {
        BlockState state = block.getStateForPlacement(context);
        return state != null && context.getLevel().setBlockAndUpdate(context.getClickedPos(), state);
    }
}
