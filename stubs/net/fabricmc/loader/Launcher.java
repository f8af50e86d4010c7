// Stand-in for Fabric Loader and its Mixin service: hands the mixin configs of fabric.mod.json to Mixin,
// then starts the game's client main through a class loader that defines the game's classes once woven.
package net.fabricmc.loader;

import java.io.*;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.*;

import com.google.gson.*;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.launch.platform.container.*;
import org.spongepowered.asm.mixin.*;
import org.spongepowered.asm.mixin.transformer.*;
import org.spongepowered.asm.service.*;

public class Launcher extends MixinServiceAbstract implements IClassBytecodeProvider, IGlobalPropertyService {
	private static final ClassLoader CLASS_PATH = Launcher.class.getClassLoader();
	// Mixin makes one instance as its service and one as its property service; both share the properties.
	private static final Map<IPropertyKey, Object> PROPERTIES = new HashMap<>();
	private static GameClassLoader gameClassLoader;

	private record Key(String name) implements IPropertyKey {
	}

	private static class GameClassLoader extends ClassLoader {
		private final IMixinTransformer transformer;

		GameClassLoader(IMixinTransformer transformer) {
			super(CLASS_PATH);
			this.transformer = transformer;
		}

		/**
		 * In this stub only classes under net.minecraft. are woven and defined here, and all
		 * others come unwoven from the parent class path, whereas Fabric Loader's class loader
		 * applies mixins to mod classes as well.
		 */
		protected synchronized Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
			if (!name.startsWith("net.minecraft.")) {
				return super.loadClass(name, resolve);
			}

			Class<?> loaded = findLoadedClass(name);
			if (loaded != null) {
				return loaded;
			}

			try {
				byte[] bytes = transformer.transformClassBytes(name, name, getClassBytes(name));
				return defineClass(name, bytes, 0, bytes.length);
			} catch (IOException e) {
				throw new ClassNotFoundException(name, e);
			}
		}
	}

	public static void main(String[] args) throws Exception {
		Class<?> main = startGame().loadClass("net.minecraft.client.main.Main");
		main.getMethod("main", String[].class).invoke(null, (Object) args);
	}

	private static synchronized GameClassLoader startGame() throws Exception {
		if (gameClassLoader != null) {
			return gameClassLoader;
		}

		System.setProperty("mixin.service", Launcher.class.getName());
		MixinBootstrap.init();
		MixinEnvironment.getDefaultEnvironment().setSide(MixinEnvironment.Side.CLIENT);
		try (Reader mod = new InputStreamReader(CLASS_PATH.getResourceAsStream("fabric.mod.json"), StandardCharsets.UTF_8)) {
			for (JsonElement config : new JsonParser().parse(mod).getAsJsonObject().getAsJsonArray("mixins")) {
				Mixins.addConfiguration(config.getAsString());
			}
		}

		// Configs apply from phase DEFAULT, and Mixin keeps the step to it package-private.
		Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
		gotoPhase.setAccessible(true);
		gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
		Launcher service = (Launcher) MixinService.getService();
		gameClassLoader = new GameClassLoader(service.getInternal(IMixinTransformerFactory.class).createTransformer());
		return gameClassLoader;
	}

	private static byte[] getClassBytes(String name) throws ClassNotFoundException, IOException {
		try (InputStream in = CLASS_PATH.getResourceAsStream(name.replace('.', '/') + ".class")) {
			if (in == null) {
				throw new ClassNotFoundException(name);
			}
			return in.readAllBytes();
		}
	}

	public String getName() {
		return "Launcher";
	}

	public boolean isValid() {
		return true;
	}

	public IClassProvider getClassProvider() {
		return null;
	}

	public IClassBytecodeProvider getBytecodeProvider() {
		return this;
	}

	public ITransformerProvider getTransformerProvider() {
		return null;
	}

	public IClassTracker getClassTracker() {
		return null;
	}

	public IMixinAuditTrail getAuditTrail() {
		return null;
	}

	public Collection<String> getPlatformAgents() {
		return List.of();
	}

	public IContainerHandle getPrimaryContainer() {
		return new ContainerHandleVirtual(getName());
	}

	public InputStream getResourceAsStream(String name) {
		return CLASS_PATH.getResourceAsStream(name);
	}

	public ClassNode getClassNode(String name) throws ClassNotFoundException, IOException {
		return getClassNode(name, true, 0);
	}

	public ClassNode getClassNode(String name, boolean runTransformers) throws ClassNotFoundException, IOException {
		return getClassNode(name, runTransformers, 0);
	}

	/**
	 * runTransformers is ignored in this stub, so the node always comes from the untransformed
	 * class file, unlike Fabric Loader's Mixin service, which returns transformed bytes when it is
	 * true.
	 */
	public ClassNode getClassNode(String name, boolean runTransformers, int readerFlags) throws ClassNotFoundException, IOException {
		ClassNode node = new ClassNode();
		new ClassReader(getClassBytes(name)).accept(node, readerFlags);
		return node;
	}

	public IPropertyKey resolveKey(String name) {
		return new Key(name);
	}

	public <T> T getProperty(IPropertyKey key) {
		return getProperty(key, null);
	}

	public void setProperty(IPropertyKey key, Object value) {
		PROPERTIES.put(key, value);
	}

	@SuppressWarnings("unchecked")
	public <T> T getProperty(IPropertyKey key, T defaultValue) {
		return (T) PROPERTIES.getOrDefault(key, defaultValue);
	}

	public String getPropertyString(IPropertyKey key, String defaultValue) {
		Object value = PROPERTIES.get(key);
		return value != null ? value.toString() : defaultValue;
	}
}
