// Stand-in for the Sodium config API's ConfigBuilder: plain, only what b7_core calls.
package net.caffeinemc.mods.sodium.api.config.structure;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;

import net.caffeinemc.mods.sodium.api.config.option.OptionFlag;
import net.caffeinemc.mods.sodium.api.config.option.OptionImpact;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

/** Builds a mod's options: pages of option groups of options, each builder holding what is set. */
public class ConfigBuilder {
    private final List<ModOptionsBuilder> modOptions = new ArrayList<>();

    public ModOptionsBuilder registerOwnModOptions() {
        ModOptionsBuilder options = new ModOptionsBuilder();
        modOptions.add(options);
        return options;
    }

    public OptionPageBuilder createOptionPage() {
        return new OptionPageBuilder();
    }

    public OptionGroupBuilder createOptionGroup() {
        return new OptionGroupBuilder();
    }

    public <E extends Enum<E>> EnumOptionBuilder<E> createEnumOption(Identifier id, Class<E> type) {
        return new EnumOptionBuilder<>(id, type);
    }

    /** The option with this id on the registered mod pages (as Sodium's options screen lists them), or null. */
    public EnumOptionBuilder<?> option(Identifier id) {
        for (ModOptionsBuilder mod : modOptions) {
            for (OptionPageBuilder page : mod.pages) {
                for (OptionGroupBuilder group : page.groups) {
                    for (EnumOptionBuilder<?> option : group.options) {
                        if (option.id.equals(id)) return option;
                    }
                }
            }
        }
        return null;
    }

    public static class ModOptionsBuilder {
        private String name;
        private final List<OptionPageBuilder> pages = new ArrayList<>();

        public ModOptionsBuilder setName(String name) {
            this.name = name;
            return this;
        }

        public ModOptionsBuilder addPage(OptionPageBuilder page) {
            pages.add(page);
            return this;
        }
    }

    public static class OptionPageBuilder {
        private Component name;
        private final List<OptionGroupBuilder> groups = new ArrayList<>();

        public OptionPageBuilder setName(Component name) {
            this.name = name;
            return this;
        }

        public OptionPageBuilder addOptionGroup(OptionGroupBuilder group) {
            groups.add(group);
            return this;
        }
    }

    public static class OptionGroupBuilder {
        private final List<EnumOptionBuilder<?>> options = new ArrayList<>();

        public OptionGroupBuilder addOption(EnumOptionBuilder<?> option) {
            options.add(option);
            return this;
        }
    }

    /** An option choosing one constant of an enum, bound to a setter and getter. */
    public static class EnumOptionBuilder<E extends Enum<E>> {
        private final Identifier id;
        private final Class<E> type;
        private Component name;
        private Function<E, Component> tooltip;
        private Function<E, Component> elementNameProvider;
        private E defaultValue;
        private Consumer<E> setter;
        private Supplier<E> getter;
        private Runnable storageHandler;
        private OptionImpact impact;
        private final Set<OptionFlag> flags = EnumSet.noneOf(OptionFlag.class);

        EnumOptionBuilder(Identifier id, Class<E> type) {
            this.id = id;
            this.type = type;
        }

        public EnumOptionBuilder<E> setName(Component name) {
            this.name = name;
            return this;
        }

        public EnumOptionBuilder<E> setTooltip(Function<E, Component> tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public EnumOptionBuilder<E> setElementNameProvider(Function<E, Component> elementNameProvider) {
            this.elementNameProvider = elementNameProvider;
            return this;
        }

        public EnumOptionBuilder<E> setDefaultValue(E defaultValue) {
            this.defaultValue = defaultValue;
            return this;
        }

        public EnumOptionBuilder<E> setBinding(Consumer<E> setter, Supplier<E> getter) {
            this.setter = setter;
            this.getter = getter;
            return this;
        }

        /** Runs after the option's value was stored. */
        public EnumOptionBuilder<E> setStorageHandler(Runnable storageHandler) {
            this.storageHandler = storageHandler;
            return this;
        }

        public EnumOptionBuilder<E> setImpact(OptionImpact impact) {
            this.impact = impact;
            return this;
        }

        public EnumOptionBuilder<E> setFlags(OptionFlag... flags) {
            // Flags are only recorded. Nothing here reloads assets for REQUIRES_ASSET_RELOAD, as
            // Sodium does after such an option changes.
            this.flags.addAll(List.of(flags));
            return this;
        }

        /** The value the options screen shows: the binding's getter. */
        public E value() {
            return getter.get();
        }

        /** The options screen applies a chosen value: the binding's setter, then the storage handler. */
        public void apply(E value) {
            // Sodium stages changes and applies them when the user confirms; here the setter and
            // the storage handler run at once on every apply.
            setter.accept(value);
            storageHandler.run();
        }
    }
}
