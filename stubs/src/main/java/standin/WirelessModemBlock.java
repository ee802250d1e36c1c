/*
 * Stand-in for CC: Tweaked's wireless modem block, registered as computercraft:wireless_modem_normal:
 * it hangs on the block that its FACING points at and holds a block entity, the target of the
 * RadioModem that stands on it.
 */
package standin;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;

public final class WirelessModemBlock extends Block implements EntityBlock {
    public static final WirelessModemBlock BLOCK = new WirelessModemBlock();
    private static final BlockEntityType<BlockEntity> TYPE =
        BlockEntityType.Builder.of((pos, state) -> new BlockEntity(WirelessModemBlock.TYPE, pos, state), BLOCK).build(null);

    static {
        BuiltInRegistries.BLOCK.register(ResourceLocation.fromNamespaceAndPath("computercraft", "wireless_modem_normal"), BLOCK);
    }

    private WirelessModemBlock() {
        super(BlockBehaviour.Properties.of());
    }

    /** Places the modem at pos, hung on its neighbour on the facing side, and answers its block entity. */
    public static BlockEntity hang(ServerLevel level, BlockPos pos, Direction facing) {
        level.setBlockAndUpdate(pos, BLOCK.defaultBlockState().setValue(BlockStateProperties.FACING, facing));
        return level.getBlockEntity(pos);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BlockStateProperties.FACING);
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return TYPE.create(pos, state);
    }
}
