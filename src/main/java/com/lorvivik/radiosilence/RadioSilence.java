/*
 * Entry point of the mod, which sets up one acoustic modem block with its item and block entity
 * through deferred registers that the constructor binds to the mod bus, alongside a server config.
 * It exposes each modem block entity to ComputerCraft as a peripheral and puts the item in the
 * vanilla tools tab. Server ticks, server chunk loads and server shutdown are forwarded to the
 * network classes, which hold the shared state between those events. On each tick the chunkless
 * hooks run first, then the radio network, then the acoustic network. On shutdown all three are
 * cleared.
 */
package com.lorvivik.radiosilence;

import com.lorvivik.radiosilence.block.AcousticModemBlock;
import com.lorvivik.radiosilence.block.AcousticModemBlockEntity;
import com.lorvivik.radiosilence.network.AcousticNetwork;
import com.lorvivik.radiosilence.network.ChunklessHooks;
import com.lorvivik.radiosilence.network.RadioNetwork;
import com.mojang.logging.LogUtils;

import dan200.computercraft.api.peripheral.PeripheralCapability;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.common.Mod;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.slf4j.Logger;

@Mod(RadioSilence.MOD_ID)
public final class RadioSilence {
    public static final String MOD_ID = "radiosilence";
    public static final Logger LOGGER = LogUtils.getLogger();

    private static final DeferredRegister<Block> BLOCKS =
        DeferredRegister.create(Registries.BLOCK, MOD_ID);
    private static final DeferredRegister<Item> ITEMS =
        DeferredRegister.create(Registries.ITEM, MOD_ID);
    private static final DeferredRegister<BlockEntityType<?>> ENTITIES =
        DeferredRegister.create(Registries.BLOCK_ENTITY_TYPE, MOD_ID);

    /**
     * The supplier runs only when the block registry event fires, so the block instance does not
     * exist before registration; strength 2.5 sets both hardness and blast resistance.
     */
    public static final DeferredHolder<Block, AcousticModemBlock> ACOUSTIC_MODEM =
        BLOCKS.register("acoustic_modem", () -> new AcousticModemBlock(
            BlockBehaviour.Properties.of()
                .strength(2.5F)
                .sound(SoundType.COPPER)
        ));

    /**
     * The item supplier calls ACOUSTIC_MODEM.get(), which works only because blocks are registered
     * before items; called earlier, the holder would not yet be bound.
     */
    public static final DeferredHolder<Item, BlockItem> ACOUSTIC_MODEM_ITEM =
        ITEMS.register("acoustic_modem", () -> new BlockItem(
            ACOUSTIC_MODEM.get(),
            new Item.Properties()
        ));

    /**
     * The block entity type is valid only for the acoustic modem block, and the null passed to
     * build means no data-fixer type is attached.
     */
    public static final DeferredHolder<BlockEntityType<?>, BlockEntityType<AcousticModemBlockEntity>>
        MODEM_ENTITY = ENTITIES.register("acoustic_modem",
            () -> BlockEntityType.Builder.of(
                AcousticModemBlockEntity::new,
                ACOUSTIC_MODEM.get()
            ).build(null));

    /**
     * Deferred registers must be attached to the mod bus here, before registry events fire, or
     * their holders never resolve.
     */
    public RadioSilence(IEventBus modBus, ModContainer container) {
        BLOCKS.register(modBus);
        ITEMS.register(modBus);
        ENTITIES.register(modBus);
        // A SERVER config is loaded per world, so RadioSilenceConfig values can only be read once
        // a server is running.
        container.registerConfig(ModConfig.Type.SERVER, RadioSilenceConfig.SPEC);

        modBus.addListener(RadioSilence::capabilities);
        modBus.addListener(RadioSilence::creativeTab);
        NeoForge.EVENT_BUS.addListener(RadioSilence::serverTick);
        NeoForge.EVENT_BUS.addListener(RadioSilence::serverStopped);
        NeoForge.EVENT_BUS.addListener(RadioSilence::chunkLoaded);
    }

    /**
     * The same peripheral object is returned for every side, because the direction is ignored.
     */
    private static void capabilities(RegisterCapabilitiesEvent event) {
        event.registerBlockEntity(
            PeripheralCapability.get(),
            MODEM_ENTITY.get(),
            (blockEntity, direction) -> blockEntity.peripheral()
        );
    }

    private static void creativeTab(BuildCreativeModeTabContentsEvent event) {
        // Only the vanilla "tools_and_utilities" tab receives the item; every other tab is
        // skipped.
        if (event.getTabKey().location().equals(
                ResourceLocation.withDefaultNamespace("tools_and_utilities")))
            event.accept(ACOUSTIC_MODEM_ITEM.get());
    }

    private static void serverTick(ServerTickEvent.Post event) {
        ChunklessHooks.tick(event.getServer());
        RadioNetwork.tick(event.getServer());
        AcousticNetwork.tick(event.getServer());
    }

    /**
     * Chunk load events also fire for client levels, so only server levels are passed on.
     */
    private static void chunkLoaded(ChunkEvent.Load event) {
        if (event.getLevel() instanceof ServerLevel level)
            ChunklessHooks.chunkLoaded(
                level, event.getChunk().getPos());
    }

    /**
     * Clearing here drops per-server state so that it cannot leak into the next server started in
     * the same process.
     */
    private static void serverStopped(ServerStoppedEvent event) {
        RadioNetwork.clear(event.getServer());
        AcousticNetwork.clear(event.getServer());
        ChunklessHooks.clear(event.getServer());
    }
}
