// Stand-in for the game's ComponentSerialization: plain, only what b7_core calls.
package net.minecraft.network.chat;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.contents.PlainTextContents;
import net.minecraft.network.chat.contents.TranslatableContents;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class ComponentSerialization {
    /**
     * {text} or {translate, with: [argument text]}, plus optional color and extra (siblings).
     * Translation arguments come back as their text.
     */
    public static final Codec<Component> CODEC = new Codec<>() {
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, Component input) {
            Map<String, T> out = new LinkedHashMap<>();
            if (input.getContents() instanceof TranslatableContents translatable) {
                out.put("translate", ops.createString(translatable.getKey()));
                Object[] args = translatable.getArgs();
                if (args.length > 0) {
                    List<T> with = new ArrayList<>();
                    for (Object arg : args) {
                        // Arguments are always written as strings here, whereas the game keeps
                        // components and primitive arguments in their own form.
                        with.add(ops.createString(arg instanceof FormattedText text ? text.getString() : String.valueOf(arg)));
                    }
                    out.put("with", ops.createList(with));
                }
            } else {
                // A plain literal with no colour or siblings still becomes a map here; the game
                // collapses it to a bare string.
                out.put("text", ops.createString(input.getContents().text()));
            }
            ChatFormatting color = input.getStyle().color();
            if (color != null) out.put("color", ops.createString(color.name().toLowerCase(Locale.ROOT)));
            if (!input.getSiblings().isEmpty()) {
                List<T> extra = new ArrayList<>();
                for (Component sibling : input.getSiblings()) {
                    DataResult<T> encoded = encodeStart(ops, sibling);
                    if (encoded.isError()) return encoded;
                    extra.add(encoded.getOrThrow());
                }
                out.put("extra", ops.createList(extra));
            }
            return DataResult.success(ops.createMap(out));
        }

        public <T> DataResult<Component> parse(DynamicOps<T> ops, T input) {
            DataResult<String> plain = ops.getStringValue(input);
            if (plain.isSuccess()) return DataResult.success(Component.literal(plain.getOrThrow()));
            // Only a string or a map is read; the game also reads a non-empty list as a component
            // followed by its siblings.
            return ops.getMap(input).flatMap(map -> {
                MutableComponent component;
                if (map.containsKey("translate")) {
                    DataResult<String> key = ops.getStringValue(map.get("translate"));
                    if (key.isError()) return DataResult.error(() -> key.error().orElseThrow().message());
                    List<Object> args = new ArrayList<>();
                    if (map.containsKey("with")) {
                        DataResult<List<T>> with = ops.getList(map.get("with"));
                        if (with.isError()) return DataResult.error(() -> with.error().orElseThrow().message());
                        for (T arg : with.getOrThrow()) {
                            DataResult<String> text = ops.getStringValue(arg);
                            if (text.isError()) return DataResult.error(() -> text.error().orElseThrow().message());
                            args.add(text.getOrThrow());
                        }
                    }
                    component = Component.translatable(key.getOrThrow(), args.toArray());
                } else if (map.containsKey("text")) {
                    DataResult<String> text = ops.getStringValue(map.get("text"));
                    if (text.isError()) return DataResult.error(() -> text.error().orElseThrow().message());
                    component = new MutableComponent(new PlainTextContents(text.getOrThrow()));
                } else {
                    return DataResult.error(() -> "A component needs text or translate");
                }
                if (map.containsKey("color")) {
                    DataResult<String> color = ops.getStringValue(map.get("color"));
                    if (color.isError()) return DataResult.error(() -> color.error().orElseThrow().message());
                    try {
                        // Any ChatFormatting name passes, including bold or reset, which the game
                        // rejects as colours; hex colours such as #ff0000 fail here but parse in
                        // the game.
                        component.withStyle(ChatFormatting.valueOf(color.getOrThrow().toUpperCase(Locale.ROOT)));
                    } catch (IllegalArgumentException e) {
                        return DataResult.error(() -> "Unknown color " + color.getOrThrow());
                    }
                }
                if (map.containsKey("extra")) {
                    DataResult<List<T>> extra = ops.getList(map.get("extra"));
                    if (extra.isError()) return DataResult.error(() -> extra.error().orElseThrow().message());
                    for (T sibling : extra.getOrThrow()) {
                        DataResult<Component> decoded = parse(ops, sibling);
                        if (decoded.isError()) return decoded;
                        component.append(decoded.getOrThrow());
                    }
                }
                return DataResult.success(component);
            });
        }
    };
}
