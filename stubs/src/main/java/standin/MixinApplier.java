/*
 * Stand-in for the mixin loader. It reads a mixin config and the @Mixin and @Inject annotations
 * from the class files, copies each handler's own bytecode into a static method whose first
 * argument is the target object, and runs those methods where a stand-in target calls atHead or
 * atReturn.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

public final class MixinApplier {
    private record Handler(boolean instance, Method method) {
    }

    private static final Map<String, List<Handler>> HANDLERS = new ConcurrentHashMap<>();

    private MixinApplier() {
    }

    /** Applies every mixin that the named config lists under "mixins" or "server". */
    public static void apply(ClassLoader loader, String config) throws IOException {
        JsonObject json;
        try (Reader reader = new InputStreamReader(loader.getResourceAsStream(config), StandardCharsets.UTF_8)) {
            json = JsonParser.parseReader(reader).getAsJsonObject();
        }
        String pkg = json.get("package").getAsString();
        for (String side : List.of("mixins", "server"))
            if (json.has(side)) for (JsonElement name : json.getAsJsonArray(side)) applyMixin(loader, pkg + "." + name.getAsString());
    }

    private static void applyMixin(ClassLoader loader, String className) throws IOException {
        ClassNode mixin = new ClassNode();
        try (InputStream in = loader.getResourceAsStream(className.replace('.', '/') + ".class")) {
            new ClassReader(in).accept(mixin, 0);
        }
        AnnotationNode annotation = annotation(mixin.invisibleAnnotations, Mixin.class);
        List<String> targets = new ArrayList<>();
        for (Object type : value(annotation, "value", List.of())) targets.add(((Type) type).getClassName());
        for (Object name : value(annotation, "targets", List.of())) targets.add((String) name);
        Definer definer = new Definer(loader);
        for (MethodNode method : mixin.methods) {
            // @Inject is kept at run time, so it stands among the visible annotations.
            AnnotationNode inject = annotation(method.visibleAnnotations, Inject.class);
            if (inject == null) continue;
            List<AnnotationNode> at = value(inject, "at", List.of());
            boolean instance = (method.access & Opcodes.ACC_STATIC) == 0;
            Handler handler = new Handler(instance, definer.copy(mixin, method, instance));
            String point = value(at.get(0), "value", "HEAD");
            for (String target : targets)
                for (Object name : value(inject, "method", List.of()))
                    HANDLERS.computeIfAbsent(target + "." + name + "@" + point, ignored -> new ArrayList<>()).add(handler);
        }
    }

    /** Runs the HEAD handlers of the target method; the caller skips its body when the answer is cancelled. */
    public static CallbackInfo atHead(Class<?> target, String method, Object self, Object... arguments) {
        CallbackInfo callback = new CallbackInfo(method, true);
        for (Handler handler : handlers(target, method, "HEAD")) {
            invoke(handler, self, arguments, callback);
            if (callback.isCancelled()) break;
        }
        return callback;
    }

    /** Runs the RETURN handlers of the target method with the value it returns, and answers that value. */
    public static <R> R atReturn(Class<?> target, String method, Object self, R result, Object... arguments) {
        CallbackInfoReturnable<R> callback = new CallbackInfoReturnable<>(method, false, result);
        for (Handler handler : handlers(target, method, "RETURN")) invoke(handler, self, arguments, callback);
        return callback.getReturnValue();
    }

    private static List<Handler> handlers(Class<?> target, String method, String at) {
        return HANDLERS.getOrDefault(target.getName() + "." + method + "@" + at, List.of());
    }

    private static void invoke(Handler handler, Object self, Object[] arguments, CallbackInfo callback) {
        List<Object> values = new ArrayList<>();
        if (handler.instance) values.add(self);
        values.addAll(List.of(arguments));
        values.add(callback);
        try {
            handler.method.invoke(null, values.toArray());
        } catch (InvocationTargetException exception) {
            if (exception.getCause() instanceof RuntimeException runtime) throw runtime;
            throw new IllegalStateException(exception.getCause());
        } catch (IllegalAccessException exception) {
            throw new IllegalStateException(exception);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> T value(AnnotationNode annotation, String name, T fallback) {
        if (annotation != null && annotation.values != null)
            for (int i = 0; i + 1 < annotation.values.size(); i += 2)
                if (annotation.values.get(i).equals(name)) {
                    Object value = annotation.values.get(i + 1);
                    // An enum or annotation value arrives as is; a plain string stands for itself.
                    return value instanceof String[] pair ? (T) pair[1] : (T) value;
                }
        return fallback;
    }

    private static AnnotationNode annotation(List<AnnotationNode> annotations, Class<?> type) {
        if (annotations != null)
            for (AnnotationNode annotation : annotations) if (annotation.desc.equals(Type.getDescriptor(type))) return annotation;
        return null;
    }

    /** Defines the copied handlers beside the mod's classes, so that their code resolves the same names. */
    private static final class Definer extends ClassLoader {
        Definer(ClassLoader parent) {
            super(parent);
        }

        Method copy(ClassNode mixin, MethodNode method, boolean instance) {
            String name = "standin/mixin/" + mixin.name.substring(mixin.name.lastIndexOf('/') + 1) + "_" + method.name.replace('$', '_');
            ClassNode copy = new ClassNode();
            copy.visit(Opcodes.V17, Opcodes.ACC_PUBLIC | Opcodes.ACC_SUPER, name, null, "java/lang/Object", null);
            // The target takes the place of this, so the handler's own code runs unchanged.
            String descriptor = instance ? "(Ljava/lang/Object;" + method.desc.substring(1) : method.desc;
            MethodNode handler = new MethodNode(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "handle", descriptor, null, null);
            handler.instructions = method.instructions;
            handler.tryCatchBlocks = method.tryCatchBlocks;
            copy.methods.add(handler);
            ClassWriter writer = new ClassWriter(ClassWriter.COMPUTE_FRAMES | ClassWriter.COMPUTE_MAXS) {
                @Override
                protected ClassLoader getClassLoader() {
                    return getParent();
                }
            };
            copy.accept(writer);
            byte[] bytes = writer.toByteArray();
            Class<?> defined = defineClass(name.replace('/', '.'), bytes, 0, bytes.length);
            for (Method candidate : defined.getMethods()) if (candidate.getName().equals("handle")) return candidate;
            throw new IllegalStateException("No handler copied from " + mixin.name);
        }
    }
}
