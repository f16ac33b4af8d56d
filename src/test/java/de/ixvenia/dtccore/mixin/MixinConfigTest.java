/*
 * Reads b7_core.mixins.json, loads each class from its mixins and client lists, and checks that
 * class's bytecode against its targets. check reads the class with ASM and takes the targets from
 * the @Mixin annotation. It then resolves, by reflection on those targets, every shadowed field,
 * accessor, invoker, overwrite, injector method selector and @At target. Problems are collected in
 * missing instead of failing at once, so one run reports them all.
 */
package de.ixvenia.dtccore.mixin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;
import org.junit.jupiter.api.Test;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;
import org.objectweb.asm.tree.MethodNode;

/** Every listed mixin loads, and its targets and the members it names exist in the stand-in. */
class MixinConfigTest {
    /**
     * JUnit makes a new instance for each test method, so this list starts empty on each run.
     */
    private final List<String> missing = new ArrayList<>();

    @Test
    void everyListedMixinLoadsAndFindsItsTargets() throws Exception {
        JsonObject config;
        // The config is read as a class-path resource, so it must exist under exactly this name.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("b7_core.mixins.json")) {
            config = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        String pkg = config.get("package").getAsString();
        int count = 0;
        for (String list : new String[] {"mixins", "client"}) {
            for (JsonElement name : config.getAsJsonArray(list)) {
                String mixin = pkg + "." + name.getAsString();
                // false loads the class without running its static initialisers; a class that
                // cannot load throws here and fails the test directly.
                Class.forName(mixin, false, getClass().getClassLoader());
                check(mixin);
                count++;
            }
        }
        // The lower bound keeps an empty or misnamed list from passing with nothing checked.
        assertTrue(count > 30);
        assertTrue(missing.isEmpty(), String.join("\n", missing));
    }

    private void check(String mixin) throws Exception {
        ClassNode node = read(mixin);
        List<Class<?>> targets = new ArrayList<>();
        // @Mixin is read from the invisible, class-retained annotations, which only the class file
        // holds.
        AnnotationNode annotation = annotation(node.invisibleAnnotations, "Lorg/spongepowered/asm/mixin/Mixin;");
        List<String> names = new ArrayList<>();
        // value holds class literals, which ASM gives as Type; targets holds names with slashes,
        // hence the replace.
        for (Object value : values(annotation, "value")) names.add(((Type) value).getClassName());
        for (Object value : values(annotation, "targets")) names.add(((String) value).replace('/', '.'));
        for (String name : names) {
            try {
                targets.add(load(name));
            } catch (ClassNotFoundException e) {
                missing.add(mixin + ": class " + name);
            }
        }
        for (FieldNode field : node.fields) {
            // Both annotation lists are searched, so either retention of @Shadow is found.
            if (annotation(field.visibleAnnotations, "Lorg/spongepowered/asm/mixin/Shadow;") != null
                    || annotation(field.invisibleAnnotations, "Lorg/spongepowered/asm/mixin/Shadow;") != null) {
                for (Class<?> target : targets) requireField(mixin, target, field.name);
            }
        }
        for (MethodNode method : node.methods) {
            List<AnnotationNode> all = new ArrayList<>();
            if (method.visibleAnnotations != null) all.addAll(method.visibleAnnotations);
            if (method.invisibleAnnotations != null) all.addAll(method.invisibleAnnotations);
            for (AnnotationNode injector : all) {
                // For "Lorg/spongepowered/asm/mixin/Shadow;" this cuts after the last slash and
                // drops the final semicolon, leaving "Shadow".
                String kind = injector.desc.substring(injector.desc.lastIndexOf('/') + 1, injector.desc.length() - 1);
                switch (kind) {
                    case "Shadow", "Overwrite", "Invoker" -> {
                        // An invoker with a value names its target explicitly; otherwise the mixin
                        // method's own name is used, and its full descriptor must match.
                        String name = kind.equals("Invoker") && !values(injector, "value").isEmpty()
                                ? (String) values(injector, "value").get(0) : method.name;
                        for (Class<?> target : targets) requireMethod(mixin, target, name, method.desc);
                    }
                    case "Accessor" -> {
                        String name = (String) values(injector, "value").get(0);
                        for (Class<?> target : targets) requireField(mixin, target, name);
                    }
                    case "Inject", "WrapMethod", "WrapOperation", "ModifyConstant", "ModifyVariable",
                            "Redirect", "ModifyReturnValue", "ModifyExpressionValue", "ModifyArg" -> {
                        // Selectors are checked by name, plus the descriptor when one follows it;
                        // no mixin descriptor is imposed, since handler signatures differ from
                        // their targets.
                        for (Object selector : values(injector, "method")) {
                            for (Class<?> target : targets) requireMethod(mixin, target, (String) selector, null);
                        }
                        // Each @At is a nested AnnotationNode, and only those with a target string
                        // are resolved.
                        for (Object at : values(injector, "at")) {
                            if (!values((AnnotationNode) at, "target").isEmpty()) {
                                requireAtTarget(mixin, (String) values((AnnotationNode) at, "target").get(0));
                            }
                        }
                    }
                    default -> { }
                }
            }
        }
    }

    /** "Lowner;name(desc)" for a method call, "Lowner;name:desc" for a field, "Lowner;" for a type. */
    private void requireAtTarget(String mixin, String target) throws Exception {
        // Worked case: in "Lnet/minecraft/world/item/ItemStack;getCount()I" the semicolon ends the
        // owner, which Type turns into net.minecraft.world.item.ItemStack, and "getCount()I" is
        // left as the member.
        int semicolon = target.indexOf(';');
        Class<?> owner;
        try {
            owner = load(Type.getType(target.substring(0, semicolon + 1)).getClassName());
        } catch (ClassNotFoundException e) {
            missing.add(mixin + ": class of " + target);
            return;
        }
        String member = target.substring(semicolon + 1);
        // A bare type target only needs its class to load.
        if (member.isEmpty()) return;
        int colon = member.indexOf(':');
        if (colon >= 0) {
            // Only the name before the colon is checked; the field's type is not compared.
            requireField(mixin, owner, member.substring(0, colon));
        } else {
            requireMethod(mixin, owner, member, null);
        }
    }

    private void requireMethod(String mixin, Class<?> target, String selector, String mixinDesc) {
        // A wildcard selector is not checked.
        if (selector.equals("*")) return;
        int paren = selector.indexOf('(');
        String name = paren < 0 ? selector : selector.substring(0, paren);
        String desc = paren < 0 ? null : selector.substring(paren);
        // Signatures are built as name plus descriptor, such as getCount()I, with constructors as
        // <init>(...)V. A bare name matches any overload through its "name(" prefix, while a given
        // descriptor must match in full.
        boolean found = Stream.concat(methods(target).stream().map(m -> m.getName() + Type.getMethodDescriptor(m)),
                        Stream.of(target.getDeclaredConstructors()).map(c -> "<init>" + Type.getConstructorDescriptor(c)))
                .anyMatch(signature -> signature.startsWith(name + "(")
                        && (desc == null || signature.equals(name + desc))
                        && (mixinDesc == null || signature.equals(name + mixinDesc)));
        if (!found) missing.add(mixin + ": " + target.getName() + "." + selector + (mixinDesc == null ? "" : mixinDesc));
    }

    private void requireField(String mixin, Class<?> target, String name) {
        // Walks up the superclasses and sees private fields, but does not look at interfaces.
        for (Class<?> type = target; type != null; type = type.getSuperclass()) {
            for (Field field : type.getDeclaredFields()) {
                if (field.getName().equals(name)) return;
            }
        }
        missing.add(mixin + ": field " + target.getName() + "." + name);
    }

    private static List<Method> methods(Class<?> target) {
        List<Method> methods = new ArrayList<>();
        for (Class<?> type = target; type != null; type = type.getSuperclass()) methods.addAll(List.of(type.getDeclaredMethods()));
        // Interfaces come only from target itself, through getMethods, which also returns their
        // inherited public methods.
        for (Class<?> type : target.getInterfaces()) methods.addAll(List.of(type.getMethods()));
        return methods;
    }

    private Class<?> load(String name) throws ClassNotFoundException {
        return Class.forName(name, false, getClass().getClassLoader());
    }

    private ClassNode read(String name) throws IOException {
        ClassNode node = new ClassNode();
        try (InputStream in = getClass().getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
            // SKIP_CODE keeps annotations, fields and method signatures, which is all check reads.
            new ClassReader(in).accept(node, ClassReader.SKIP_CODE);
        }
        return node;
    }

    private static AnnotationNode annotation(List<AnnotationNode> annotations, String desc) {
        if (annotations == null) return null;
        return annotations.stream().filter(a -> a.desc.equals(desc)).findFirst().orElse(null);
    }

    /** The values of an annotation attribute, a single value or an array given as a list. */
    private static List<Object> values(AnnotationNode annotation, String key) {
        List<Object> out = new ArrayList<>();
        if (annotation == null || annotation.values == null) return out;
        // ASM stores attributes as alternating name and value entries, so the loop steps by two.
        for (int i = 0; i + 1 < annotation.values.size(); i += 2) {
            if (!annotation.values.get(i).equals(key)) continue;
            Object value = annotation.values.get(i + 1);
            // Array attributes arrive as a List and are flattened into the result.
            if (value instanceof List<?> list) out.addAll(list); else out.add(value);
        }
        return out;
    }
}
