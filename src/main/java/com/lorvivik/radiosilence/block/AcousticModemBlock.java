/*
 * The acoustic modem block. Its transducer face points along FACING, which placement sets to the
 * face that was clicked, and each placed block holds an AcousticModemBlockEntity.
 */
package com.lorvivik.radiosilence.block;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DirectionProperty;

/**
 * FACING is the only state property, so the block has exactly six states, one per direction.
 */
public final class AcousticModemBlock extends Block implements EntityBlock {
    /**
     * The shared six-way property allows UP and DOWN as well as the four horizontal faces.
     */
    public static final DirectionProperty FACING = BlockStateProperties.FACING;

    public AcousticModemBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // NORTH applies to states made without placement. Code that sets the block directly, as
        // into the hull, sets FACING itself.
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Uses the clicked face, not the player's look direction, so clicking the top of a block
        // faces the modem UP.
        return defaultBlockState().setValue(FACING, context.getClickedFace());
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos position, BlockState state) {
        // Each placement gets a new entity built from its position and state.
        return new AcousticModemBlockEntity(position, state);
    }
}
