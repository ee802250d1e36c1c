/*
 * Stand-in for the NeoForge loader's part in starting one mod: it records the mods present,
 * applies the mixin configs that the mod's neoforge.mods.toml names, creates the mod with a real
 * mod bus and its container, and fires the registry, capability and creative tab events.
 */
package standin;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BiFunction;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.item.Item;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.capabilities.RegisterCapabilitiesEvent;
import net.neoforged.neoforge.event.BuildCreativeModeTabContentsEvent;
import net.neoforged.neoforge.registries.RegisterEvent;

public final class ModLoader {
    private static final List<String> TABS = List.of("building_blocks", "redstone_blocks", "tools_and_utilities");
    private static final Pattern MIXIN_CONFIG = Pattern.compile("(?m)^\\s*config\\s*=\\s*\"([^\"]+)\"");

    /** What the loader made: the mod bus, the container, and the items each creative tab received. */
    public record Loaded(IEventBus modBus, ModContainer container, Map<String, List<Item>> tabs) {
    }

    private ModLoader() {
    }

    public static Loaded load(String modId, BiFunction<IEventBus, ModContainer, ?> constructor, String... otherMods) {
        String[] present = new String[otherMods.length + 1];
        present[0] = modId;
        System.arraycopy(otherMods, 0, present, 1, otherMods.length);
        ModList.load(present);
        ClassLoader loader = ModLoader.class.getClassLoader();
        try (InputStream in = loader.getResourceAsStream("META-INF/neoforge.mods.toml")) {
            Matcher matcher = MIXIN_CONFIG.matcher(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            while (matcher.find()) MixinApplier.apply(loader, matcher.group(1));
        } catch (IOException exception) {
            throw new UncheckedIOException(exception);
        }

        IEventBus modBus = BusBuilder.builder().build();
        ModContainer container = new ModContainer(modId);
        constructor.apply(modBus, container);
        // Blocks before items before block entity types, as the game registers them.
        for (Registry<?> registry : List.of(BuiltInRegistries.BLOCK, BuiltInRegistries.ITEM, BuiltInRegistries.BLOCK_ENTITY_TYPE))
            modBus.post(new RegisterEvent(registry));
        modBus.post(new RegisterCapabilitiesEvent());
        Map<String, List<Item>> tabs = new LinkedHashMap<>();
        ResourceKey<Registry<Object>> tabRegistry = ResourceKey.createRegistryKey(ResourceLocation.withDefaultNamespace("creative_mode_tab"));
        for (String tab : TABS) {
            BuildCreativeModeTabContentsEvent event = new BuildCreativeModeTabContentsEvent(ResourceKey.create(tabRegistry, ResourceLocation.withDefaultNamespace(tab)));
            modBus.post(event);
            tabs.put(tab, event.getEntries());
        }
        return new Loaded(modBus, container, tabs);
    }
}
